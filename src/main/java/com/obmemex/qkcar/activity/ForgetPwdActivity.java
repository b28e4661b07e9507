/*
 * Lets a user reset a forgotten password in two steps. The code button posts the phone or email to
 * QKUrl.ForgetAddress so the server sends a verification code. The submit button then posts the
 * contact, the code and the new password to QKUrl.ForgetSure. onCreate builds the TimeCount before
 * initView, because the click handler starts it. initView attaches four text watchers that enable
 * submit only when every field is filled and both password entries match, and TimeCount locks the
 * code button for sixty seconds.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.model.Code;
import com.obmemex.qkcar.util.LogUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import com.obmemex.qkcar.util.QKUrl;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

	private ImageView title_iv_back;
	private EditText forget_phone;
	private Button mCodeButton;
	private EditText forget_mypassword;
	private EditText forget_pwdagin;
	private EditText forget_code;
	private Button forget_button;
	/**
	 * Countdown shared between the click handler and its own callbacks; built once in onCreate and
	 * started on each code request that has a non-empty contact.
	 */
	private TimeCount time;
	protected static final String TAG = "ForgetPwdActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);

		// 60000 ms in total with 1000 ms ticks gives a sixty-second lockout of the code button,
		// counted down one second at a time.
		time = new TimeCount(60000, 1000);

		initView();

		initData();

	}

	/**
	 * Registers the activity itself for all three clicks, so onClick must dispatch on the view id.
	 */
	private void initData() {
		title_iv_back.setOnClickListener(this);
		mCodeButton.setOnClickListener(this);
		forget_button.setOnClickListener(this);
	}

	private void initView() {
		title_iv_back = (ImageView) findViewById(R.id.title_iv_back);
		forget_phone = (EditText) findViewById(R.id.forget_phone);
		mCodeButton = (Button) findViewById(R.id.forget_code_button);
		forget_mypassword = (EditText) findViewById(R.id.forget_mypassword);
		forget_pwdagin = (EditText) findViewById(R.id.forget_pwdagin);
		forget_button = (Button) findViewById(R.id.forget_button);
		forget_code = (EditText) findViewById(R.id.forget_code);
		// Chinese-language devices get a phone hint and a phone keypad; any other language gets an
		// email hint and keeps the layout's input type, so the one field is prompted as either
		// phone or email.
		Locale loc = getResources().getConfiguration().locale;
		String language = loc.getLanguage();
		if ("zh".equals(language)) {
			forget_phone.setText("");
			forget_phone.setHint(getString(R.string.hint_phone));
			forget_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			forget_phone.setText("");
            forget_phone.setHint(getString(R.string.hint_email));

		}
		// Watchers are attached only after every view is found, since each watcher reads all four
		// fields.
		changebutton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_back:
			finish();
			break;
		case R.id.forget_code_button:
			// An empty contact shows a hint toast and neither starts the timer nor sends a
			// request.
			if (!TextUtils.isEmpty(forget_phone.getText())) {
				time.start();
				httpgetcode(forget_phone.getText().toString());
			} else {
				showToast(getString(R.string.hint_contact));
			}
			break;
		case R.id.forget_button:
			String phonenum = forget_phone.getText().toString();
			String code = forget_code.getText().toString();
			String pwd = forget_mypassword.getText().toString();
			// Only the first password is sent; its match with the confirmation is enforced solely
			// by the watchers enabling this button.
			httpresetpwd(phonenum, code, pwd);
			break;
		default:
			break;
		}
	}

	private void httpgetcode(final String phonenum) {
		String url = QKUrl.ForgetAddress;
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		// The contact goes under the key user.name, whereas the reset request sends it as plain
		// name.
		aParams.addBodyParameter("user.name", phonenum);
		ahttp.send(HttpRequest.HttpMethod.POST, url, aParams,

		new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson agson = new Gson();
				Code acode = agson.fromJson(responseInfo.result, Code.class);
				// Gson maps the reply onto Code; "0" and "1" pick the success or failure toast,
				// and any other codemessage shows nothing.
				if ("0".equals(acode.getCodemessage())) {
					showToast(getString(R.string.send_suc));
				} else if ("1".equals(acode.getCodemessage())) {
					showToast(getString(R.string.send_failure));
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure only toasts, and the countdown that already started keeps
				// running.
				showToast(getString(R.string.web_failure));
			}
		}

		);
	}

	private void httpresetpwd(final String phonenum, String code, String pwd) {
		String url = QKUrl.ForgetSure;
		HttpUtils bhttp = new HttpUtils();
		RequestParams bParams = new RequestParams();
		bParams.addBodyParameter("name", phonenum);
		bParams.addBodyParameter("code", code);
		bParams.addBodyParameter("password", pwd);
		bhttp.send(HttpRequest.HttpMethod.POST, url, bParams,

		new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsontext = new JSONObject(responseInfo.result);
					String JSResult = jsontext.getString("result");
					LogUtils.i("-change-" + responseInfo.result);
					Log.d(TAG, "=====" + JSResult);
					// "0" closes the screen. Any other result toasts a failure. A body that is not
					// JSON or lacks result is only printed via printStackTrace, with nothing shown
					// to the user.
					if ("0".equals(JSResult)) {
						finish();
					} else {
						showToast(getString(R.string.OperationFailed));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Calls canclePD from the base class to dismiss its progress dialog before
				// toasting the network error.
				canclePD(ForgetPwdActivity.this);
				showToast(getString(R.string.web_failure));
			}

		}

		);
	}

	/**
	 * 监听输入内容改变，所有内容已填写且两次密码一致时才启用提交按钮
	 */
	private void changebutton() {
		forget_phone.addTextChangedListener(new TextWatcher() {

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
				// All four watchers run the same check. For example, with phone and code filled
				// and the passwords "abc" and "abc", the button is enabled; changing the
				// confirmation to "ab" disables it again.
				if (!TextUtils.isEmpty(forget_phone.getText())

						&& !TextUtils.isEmpty(forget_mypassword.getText())
						&& forget_mypassword.getText().toString()
								.equals(forget_pwdagin.getText().toString())
						&& !TextUtils.isEmpty(forget_code.getText())) {
					forget_button.setEnabled(true);
				} else {
					forget_button.setEnabled(false);
				}
			}
		});

		forget_mypassword.addTextChangedListener(new TextWatcher() {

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
				if (!TextUtils.isEmpty(forget_phone.getText())
						&& !TextUtils.isEmpty(forget_mypassword.getText())
						&& forget_mypassword.getText().toString()
								.equals(forget_pwdagin.getText().toString())
						&& !TextUtils.isEmpty(forget_code.getText())) {
					forget_button.setEnabled(true);
				} else {
					forget_button.setEnabled(false);
				}
			}
		});

		forget_code.addTextChangedListener(new TextWatcher() {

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
				if (!TextUtils.isEmpty(forget_phone.getText())
						&& !TextUtils.isEmpty(forget_mypassword.getText())
						&& forget_mypassword.getText().toString()
								.equals(forget_pwdagin.getText().toString())
						&& !TextUtils.isEmpty(forget_code.getText())) {
					forget_button.setEnabled(true);
				} else {
					forget_button.setEnabled(false);
				}
			}
		});

		forget_pwdagin.addTextChangedListener(new TextWatcher() {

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
				// Watching the confirmation field as well means the match is rechecked when only
				// the second entry changes.
				if (!TextUtils.isEmpty(forget_phone.getText())
						&& !TextUtils.isEmpty(forget_mypassword.getText())
						&& forget_mypassword.getText().toString()
								.equals(forget_pwdagin.getText().toString())
						&& !TextUtils.isEmpty(forget_code.getText())) {
					forget_button.setEnabled(true);
				} else {
					forget_button.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Drives the code button's lockout: each tick keeps it unclickable and shows the remaining
	 * seconds, and finishing restores the label, the background and clickability.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 计时完毕
			mCodeButton.setText(R.string.getcode);
			mCodeButton.setClickable(true);
			mCodeButton.setBackgroundResource(R.drawable.normal_button);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 计时过程显示
			mCodeButton.setClickable(false);
			mCodeButton.setBackgroundResource(R.drawable.pressed_button);

			String oldtext = getResources().getString(R.string.recode);
			// Integer division truncates the remaining time, so 59999 ms left is shown as 59 and
			// 1500 ms as 1 in the recode string.
			String nowtext = String.format(oldtext, millisUntilFinished / 1000);

			mCodeButton.setText(nowtext);
		}
	}

}
