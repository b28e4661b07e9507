/*
 * Collects a text feedback message and posts it with the stored user id to QKUrl.LeaveWordAddress.
 * onCreate injects the annotated views, sets the title, reads the user id and wires the back and
 * send buttons. The send button refuses empty text and otherwise shows a progress dialog before
 * posting. The network callback then routes its outcome through the handler, which dismisses the
 * dialog and, on a result of "0", shows the success message.
 */
package com.obmemex.qkcar.activity;

import android.annotation.SuppressLint;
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

public class LeaveWordActivity extends BaseActivity {
	@ViewInject(R.id.title_backRL)
	private RelativeLayout BackRL;
	@ViewInject(R.id.title_text)
	private TextView TitleText;
	@ViewInject(R.id.leaveword_fankui)
	private EditText Fankui;
	@ViewInject(R.id.leaveword_button)
	private Button NextButton;
	@ViewInject(R.id.title_onebt)
	private ImageView BackButton;

	private String myid;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaveword);
		// Must run after setContentView so the @ViewInject fields find their views, and before
		// TitleText is used below.
		ViewUtils.inject(this);
		TitleText.setText(getString(R.string.after_leave));
		// Read once here, so each feedback sent from this screen carries the id stored when the
		// screen opened.
		myid = SharedPreferencesUtils.getString(this, "userId", "");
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
				// Empty text toasts a hint and sends nothing, so the progress dialog is shown only
				// when a request actually goes out.
				if (TextUtils.isEmpty(Fankui.getText().toString())) {
					showToast(getString(R.string.feedback_empty));
				} else {
					showPD(LeaveWordActivity.this);
					leaveword(Fankui.getText().toString(), myid);
				}
			}

		});
	}

	private void leaveword(String info, String id) {
		HttpUtils feedbackhttp = new HttpUtils();
		RequestParams feedbackparams = new RequestParams();
		// The form keys yijian.info and yijian.user.id carry the message and the user id.
		feedbackparams.addBodyParameter("yijian.info", info);
		feedbackparams.addBodyParameter("yijian.user.id", id);

		feedbackhttp.send(HttpRequest.HttpMethod.POST, QKUrl.LeaveWordAddress,
				feedbackparams, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsontext = new JSONObject(
									responseInfo.result);
							String JSresult = jsontext.getString("result");
							if ("0".equals(JSresult)) {
								// 51 is queued before 1, so the dialog is dismissed before the
								// success message appears; any other result only dismisses it.
								handler.sendEmptyMessage(51);
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(51);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showToast(getString(R.string.web_failure));
						// A network failure toasts and still dismisses the dialog.
						handler.sendEmptyMessage(51);
					}

				});

	}

	// 1: show success, 51: dismiss progress dialog
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		// Built as a field while the activity is constructed, so the no-argument Handler binds to
		// that thread's Looper and handles messages there.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showSuc(LeaveWordActivity.this, getString(R.string.feedback_ok));
				break;
			case 51:
				canclePD(LeaveWordActivity.this);
				break;
			}
		};
	};
}
