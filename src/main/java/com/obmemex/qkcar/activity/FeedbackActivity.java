/*
 * Sends user feedback text and a contact entry, along with the stored user id, to the feedback
 * address. The send button checks the feedback and then the contact for emptiness, shows a
 * progress dialog and calls feedback. The request callbacks report through the handler, where
 * message 51 dismisses the dialog and message 1 shows the success notice. On success 51 is sent
 * before 1, so the dialog closes before the notice appears.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

/**
 * 反馈页面
 * 
 *返回，发送
 * 
 */
public class FeedbackActivity extends BaseActivity {
	@ViewInject(R.id.title_onebt)
	private ImageView BackButton;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout BackRL;
	@ViewInject(R.id.title_text)
	private TextView TitleText;
	@ViewInject(R.id.feedback_fankui)
	private EditText Fankui;
	@ViewInject(R.id.feedback_button)
	private Button NextButton;
	@ViewInject(R.id.feedback_lianxi)
	private EditText Lianxi;
	/**
	 * Read from shared preferences, with an empty string when nothing is stored.
	 */
	private String myid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ViewUtils.inject(this);
		TitleText.setText(getString(R.string.feedback));
		myid=SharedPreferencesUtils.getString(this, "userId", "");
		solve();
	}
	private void solve() {
		BackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		NextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Feedback is checked first, so when both fields are empty only the feedback toast
				// appears.
				if(TextUtils.isEmpty(Fankui.getText().toString())){
					showToast(getString(R.string.feedback_empty));
				}else if(TextUtils.isEmpty(Lianxi.getText().toString())){
					showToast(getString(R.string.feedback_phoneempty));
				}else{
					// The dialog shown here is closed by message 51 from the request callbacks.
					showPD(FeedbackActivity.this);
					feedback(Fankui.getText().toString(),myid,Lianxi.getText().toString());
				}
			}
		});
	}
	private void feedback(String info, String id, String phone) {
		//申请反馈
		HttpUtils feedbackhttp=new HttpUtils();  
		RequestParams feedbackparams=new RequestParams();  
		// Form fields for the feedback post: the text, the user id and the contact entry.
		feedbackparams.addBodyParameter("feedBack.info", info);
		feedbackparams.addBodyParameter("feedBack.user.id", id);
		feedbackparams.addBodyParameter("feedBack.phone", phone);
		feedbackhttp.send(HttpRequest.HttpMethod.POST, QKUrl.FeedBackAddress, feedbackparams, new RequestCallBack<String>(){  
            @Override  
            public void onSuccess(ResponseInfo<String> responseInfo) {  
               try {
				JSONObject jsonobject=new JSONObject(responseInfo.result);
				String Result=jsonobject.getString("result");
				LogUtils.i("..."+responseInfo.result);
				// "0" in the result field means the feedback was accepted; any other value only
				// closes the dialog.
				if("0".equals(Result)){
					handler.sendEmptyMessage(51);
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(51);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            }  
            @Override  
            public void onFailure(HttpException error, String msg) {  
            	// A network failure shows the web_failure toast and then closes the dialog.
            	showToast(getString(R.string.web_failure));
            	handler.sendEmptyMessage(51);
            }  
        }); 
	}
	/**
	 * Created while the activity is constructed, so its messages are handled on that thread's
	 * looper; 1 shows success and 51 closes the loading dialog.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://申请成功
				showSuc(FeedbackActivity.this, getString(R.string.feedback_ok));
				break;
			case 51://关闭加载
				canclePD(FeedbackActivity.this);
				break;
			default:
				break;
			}
		};
	};
}
