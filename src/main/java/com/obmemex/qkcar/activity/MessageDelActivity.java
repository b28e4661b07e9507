/*
 * Shows one message passed in through intent extras and, for an unanswered join request, lets the
 * user accept or reject it. The title, text, type and status come from "message.*" extras; the
 * accept and reject buttons appear only when status is "0" and type is "1". Either button asks for
 * confirmation, shows the progress dialog and calls httppass with "1" or "2". httppass posts the
 * message, user and club ids with the stored token. The reply's result picks the handler messages:
 * success finishes the activity, while "8" and every other code show an error.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.util.Dialog;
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
 * 消息详情Activity
 */
public class MessageDelActivity extends BaseActivity {
	@ViewInject(R.id.messagedel_info)
	private TextView mInfo;
	@ViewInject(R.id.messagedel_pass)
	private TextView mPass;
	@ViewInject(R.id.messagedel_refuse)
	private TextView mRefuse;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	/**
	 * Holds the launching intent, because httppass reads the id extras from it at request time.
	 */
	private Intent mIntent;
	/**
	 * The app token is read once in onCreate, defaulting to "" when none is stored.
	 */
	private String token;
	/**
	 * Message 1 closes the progress dialog, 2 shows success, and 3 and 4 show errors. The
	 * callbacks send 1 before the result code, so the dialog is gone before the outcome is
	 * displayed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 1:
				canclePD(MessageDelActivity.this);
				break;
			case 2:
				showSuc(MessageDelActivity.this, getString(R.string.OperationSuccessful));
				break;
			case 3:
				showError(MessageDelActivity.this, getString(R.string.messagedel_false));
				break;
			case 4:
				showError(MessageDelActivity.this, getString(R.string.OperationFailed));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedel);
		ViewUtils.inject(this);
		token = SharedPreferencesUtils.getString(MessageDelActivity.this, "token", "");
		mIntent = getIntent();
		initview();
		solve();
	}

	private void initview() {

		mTitle.setText(mIntent.getStringExtra("message.title"));
		mInfo.setText(mIntent.getStringExtra("message.info"));
		String type = mIntent.getStringExtra("message.type");
		String status = mIntent.getStringExtra("message.status");
		// Any status other than "0", including a missing extra (null), hides both buttons. Status
		// "0" with a type other than "1", e.g. "2", hides them too.
		if ("0".equals(status)) {
			if ("1".equals(type)) {
				mPass.setVisibility(View.VISIBLE);
				mRefuse.setVisibility(View.VISIBLE);
			}else {
				mPass.setVisibility(View.GONE);
				mRefuse.setVisibility(View.GONE);
			}
		}else {
			mPass.setVisibility(View.GONE);
			mRefuse.setVisibility(View.GONE);
		}
	}

	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 同意按钮
		mPass.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request starts only from confirm; cancel does nothing and leaves the message
				// unanswered.
				Dialog.showSelectDialog(MessageDelActivity.this, getString(R.string.AgreeClub), new Dialog.DialogClickListener() {
					
					@Override
					public void confirm() {
						showPD(MessageDelActivity.this);
						httppass("1");
					}
					
					@Override
					public void cancel() {
					}
				});
			}
		});
		// 拒绝
		mRefuse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Dialog.showSelectDialog(MessageDelActivity.this, getString(R.string.RejectClub), new Dialog.DialogClickListener() {
					
					@Override
					public void confirm() {
						showPD(MessageDelActivity.this);
						httppass("2");
					}
					
					@Override
					public void cancel() {

					}
				});				
			}
		});
	}
	/**
	 * 同意拒绝
	 * @param result "1代表同意，2代表拒绝"
	 */
	private void httppass(final String result) {
		// msgId, userJoinClub.user.id and userJoinClub.club.id are copied from the extras, and the
		// decision goes out as userJoinClub.status together with appToken.
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("msgId", mIntent.getStringExtra("message.msgid"));
		aParams.addBodyParameter("userJoinClub.user.id", mIntent.getStringExtra("message.userid"));
		aParams.addBodyParameter("userJoinClub.club.id", mIntent.getStringExtra("message.clubid"));
		aParams.addBodyParameter("userJoinClub.status", result);
		aParams.addBodyParameter("appToken", token);
		
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.IsJoinClubAddress, aParams, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("messagedel---"+responseInfo.result);
				try {
					JSONObject resjo = new JSONObject(responseInfo.result);
					String JSResult = resjo.getString("result");
					
					// Result "0" closes the dialog, shows success and finishes. "8" shows
					// messagedel_false, and every other code shows OperationFailed with the
					// activity left open.
					if ("0".equals(JSResult)) {
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(2);
						finish();
					}else if ("8".equals(JSResult)) {
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(3);
					}else {
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(4);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure closes the dialog and toasts web_failure; the buttons stay
				// visible, so the user can try again.
				handler.sendEmptyMessage(1);
				showToast(getString(R.string.web_failure));
			}
		});
	}
}
