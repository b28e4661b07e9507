/*
 * Sign-up screen: takes a phone number or email, a password typed twice and a verification code,
 * then registers the user with the app server and, on success, with the EaseMob chat server. The
 * code button starts a 60-second countdown and asks the server to send a code. The register button
 * posts the form; a result of "0" hands the returned userId and the same password to registerchat,
 * which creates the chat account on a worker thread and reports back on the UI thread. Text
 * watchers on all four inputs keep the register button enabled only while the form is complete and
 * both passwords match.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.model.Code;
import com.google.gson.Gson;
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

/***
 * 注册
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * ViewUtils.inject fills these fields in onCreate from the layout ids; they are null before
	 * that.
	 */
	@ViewInject(R.id.title_onebt)
	private ImageView mBackBtn;
	@ViewInject(R.id.register_button)
	private Button mRegisterButton;
	@ViewInject(R.id.register_eula)
	private TextView mEula;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.register_mypassword)
	private EditText mUserPassword;
	@ViewInject(R.id.register_mypasswordb)
	private EditText mUserPwdTwo;
	@ViewInject(R.id.register_phone)
	private EditText mUserPhone;
	@ViewInject(R.id.register_code_button)
	private Button mCodeButton;
	@ViewInject(R.id.register_code)
	private EditText mCode;

	/**
	 * Countdown that drives the code button's label and clickability; it is created in onCreate
	 * and started when a code is requested with a non-empty phone field.
	 */
	private TimeCount time;

	/**
	 * 收到消息1时提交注册
	 */
	Handler handler = new Handler() {

		// Message 1 submits sign-up with the current phone and first password fields; other
		// messages are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				httpsignup(mUserPhone.getText().toString(), mUserPassword
						.getText().toString());
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must follow setContentView, since injection looks up the ids in the inflated layout.
		ViewUtils.inject(this); // view注入
		// 60000 ms in total with a 1000 ms tick, so the label counts down for about 60 seconds.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		initview();
		solve();
	}

	private void solve() {

		mRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog opened here is closed by canclePD on each failure path of
				// httpsignup and registerchat.
				closekey();
				showPD(RegisterActivity.this);
				httpsignup(mUserPhone.getText().toString(), mUserPassword
						.getText().toString());
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty field the countdown does not start and no request is sent; only a
				// hint toast shows.
				if (!TextUtils.isEmpty(mUserPhone.getText())) {
					// The countdown starts before the request is sent, so the button stays locked
					// even if the request fails.
					time.start();
					httpgetcode(mUserPhone.getText().toString());
				} else {
					showToast(getString(R.string.hint_contact));
					return ;
				}
			}

		});
		mEula.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toeula = new Intent(RegisterActivity.this,
						EulaActivity.class);
				startActivity(toeula);
			}
		});

	}

	private void initview() {
		mTitle.setText(R.string.signup);
		changebutton();
		String la = getResources().getConfiguration().locale.getLanguage();
		// Chinese locales sign up with a phone number and get a phone keypad; all others see an
		// email hint and keep the default input type.
		if ("zh".equals(la)) {
			mUserPhone.setText("");
			mUserPhone.setHint(getString(R.string.hint_phone));
			mUserPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			mUserPhone.setText("");
			mUserPhone.setHint(getString(R.string.hint_email));
		}
	}

	/***
	 * 注册
	 * 
	 * @param phonenum
	 * @param pwd
	 */
	private void httpsignup(final String phonenum, final String pwd) {
		HttpUtils bhttp = new HttpUtils();
		RequestParams bParams = new RequestParams();
		bParams.addBodyParameter("user.name", phonenum);
		bParams.addBodyParameter("user.passWord", pwd);
		// The code is read from its field at send time rather than passed in, so it is whatever
		// the field holds when this runs.
		bParams.addBodyParameter("code", mCode.getText().toString());
		bhttp.send(HttpRequest.HttpMethod.POST, QKUrl.SignupAddress,
				bParams, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						canclePD(RegisterActivity.this);
						showToast(getString(R.string.web_failure));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject regJo;
						try {
							regJo = new JSONObject(responseInfo.result);
							String JSResult = regJo.getString("result");
							// "0" is success and moves on to chat registration with the dialog
							// still open; "1" shows the user-exists message, and any other value
							// shows the generic failure.
							if ("0".equals(JSResult)) {
								// 注册成功后用返回的用户ID注册环信账号
								String JSId = regJo.getString("userId");
								// The server's userId, not the phone number, becomes the chat user
								// name, with the same password.
								registerchat(JSId, pwd);
							} else {
								canclePD(RegisterActivity.this);
								showToast(getString("1".equals(JSResult) ? R.string.User_already_exists : R.string.Registration_failed));
							}
						} catch (JSONException e) {
							// A malformed reply only closes the dialog; no toast is shown.
							e.printStackTrace();
							canclePD(RegisterActivity.this);
						}
					}

				});
	}

	/****
	 * 获取验证码
	 * 
	 * @param phonenum
	 */
	private void httpgetcode(String phonenum) {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("user.name", phonenum);
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetCodeAddress,
				aParams, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						showToast(getString(R.string.web_failure));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Gson agson = new Gson();
						// The reply is parsed with Gson into Code; a codemessage other than "0" or
						// "1" shows nothing.
						Code acode = agson.fromJson(responseInfo.result, Code.class);
						if ("0".equals(acode.getCodemessage())) {
							showToast(getString(R.string.send_suc));
						} else if ("1".equals(acode.getCodemessage())) {
							showToast(getString(R.string.send_failure));
						}
					}
				});
	}

	/***
	 * 按钮显示状态切换
	 */
	private void changebutton() {
		mUserPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enabled only if phone, password and code are non-empty and both passwords are
				// equal. The same test is repeated in each of the four watchers, so editing any of
				// those fields re-evaluates it.
				if (!TextUtils.isEmpty(mUserPhone.getText())
						&& !TextUtils.isEmpty(mUserPassword.getText())
						&& (mUserPassword.getText().toString().equals(
								mUserPwdTwo.getText().toString()))
						&& !TextUtils.isEmpty(mCode.getText())) {
					mRegisterButton.setEnabled(true);
				} else {
					mRegisterButton.setEnabled(false);
				}
			}

		});
		mUserPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (!TextUtils.isEmpty(mUserPhone.getText())
						&& !TextUtils.isEmpty(mUserPassword.getText())
						&& (mUserPassword.getText().toString().equals(
								mUserPwdTwo.getText().toString()))
						&& !TextUtils.isEmpty(mCode.getText())) {
					mRegisterButton.setEnabled(true);
				} else {
					mRegisterButton.setEnabled(false);
				}
			}

		});

		mCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (!TextUtils.isEmpty(mUserPhone.getText())
						&& !TextUtils.isEmpty(mUserPassword.getText())
						&& (mUserPassword.getText().toString().equals(
								mUserPwdTwo.getText().toString()))
						&& !TextUtils.isEmpty(mCode.getText())) {
					mRegisterButton.setEnabled(true);
				} else {
					mRegisterButton.setEnabled(false);
				}
			}

		});
		mUserPwdTwo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (!TextUtils.isEmpty(mUserPhone.getText())
						&& !TextUtils.isEmpty(mUserPassword.getText())
						&& (mUserPassword.getText().toString().equals(
								mUserPwdTwo.getText().toString()))
						&& !TextUtils.isEmpty(mCode.getText())) {
					mRegisterButton.setEnabled(true);
				} else {
					mRegisterButton.setEnabled(false);
				}
			}

		});
	}

	/****
	 * 注册至环信，成功后关闭页面
	 * 
	 * @param username
	 * @param pwd
	 */
	private void registerchat(final String username, final String pwd) {
		// createAccountOnServer does network work, so it runs off the UI thread; every UI update
		// goes back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 调用sdk注册方法
					EMChatManager.getInstance().createAccountOnServer(username,
							pwd);
					runOnUiThread(new Runnable() {
						public void run() {
							showToast(getString(R.string.Registered_successfully));
							// On success the activity finishes straight after the toast.
							finish();
						}
					});
				} catch (final EaseMobException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							canclePD(RegisterActivity.this);
							int errorCode = e.getErrorCode();
							// Known error codes map to specific messages: -1001 network, -1015
							// user exists, -1021 no permission, -1025 illegal user name. Any other
							// code shows the generic failure text followed by the exception
							// message.
							if (errorCode == -1001) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.network_anomalies),
										Toast.LENGTH_SHORT).show();
							} else if (errorCode == -1015) {
								Toast.makeText(
										getApplicationContext(),
										getResources()
												.getString(
														R.string.User_already_exists),
										Toast.LENGTH_SHORT).show();
							} else if (errorCode == -1021) {
								Toast.makeText(
										getApplicationContext(),
										getResources()
												.getString(
														R.string.registration_failed_without_permission),
										Toast.LENGTH_SHORT).show();
							} else if (errorCode == -1025) {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.illegal_user_name),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), getResources()
												.getString(
														R.string.Registration_failed)
												+ e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/****
	 * 验证码倒计时
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Passes the total duration and tick interval straight to CountDownTimer.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends, the button gets back its original label, its normal
			// background and its clicks.
			mCodeButton.setText(R.string.getcode);
			mCodeButton.setClickable(true);
			mCodeButton.setBackgroundResource(R.drawable.normal_button);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the button unclickable with the pressed background while time
			// remains.
			mCodeButton.setClickable(false);
			mCodeButton.setBackgroundResource(R.drawable.pressed_button);
			String oldtext = getResources().getString(R.string.recode);
			// Integer division gives whole seconds, so 59999 ms left is shown as 59 in the recode
			// text.
			String nowtext = String.format(oldtext, millisUntilFinished / 1000);
			mCodeButton.setText(nowtext);
		}
	}
}
