/*
 * Signs a user in with a phone number (Chinese locale) or an email, then logs the same user into
 * the chat SDK before opening the main screen. The login button is enabled only while both fields
 * hold text. A click hides the keyboard, shows the progress dialog and posts the name and password
 * to the login address. On result "0" the reply's profile fields are copied into shared
 * preferences and loginchat is called with the returned userId and huanxinPass. The progress
 * dialog then stays up until that chat login either succeeds and the activity finishes, or fails
 * and closes it; results "1" and "2" and any network or JSON error close the dialog and show a
 * toast.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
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

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;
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
 * 登录Activity
 */
public class LoginActivity extends BaseActivity {

	/**
	 * These views are bound by ViewUtils.inject in onCreate, so none of these fields may be used
	 * before that call.
	 */
	@ViewInject(R.id.login_phone)
	private EditText mUserPhone;
	@ViewInject(R.id.login_mypassword)
	private EditText mUserPassword;
	@ViewInject(R.id.login_code)
	private EditText mCode;
	@ViewInject(R.id.login_code_button)
	private Button mCodeButton;
	@ViewInject(R.id.login_button)
	private Button mLoginButton;
	@ViewInject(R.id.login_tosignup)
	private TextView mToSignup;
	@ViewInject(R.id.login_toforget)
	private TextView mForgetpwd;
	@ViewInject(R.id.title_onebt)
	private ImageView mBackBtn;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	private SharedPreferencesUtils sp;
	/**
	 * Lets the HTTP callback close the progress dialog by message: what 51 calls canclePD.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 51:
				// 关闭进度框
				canclePD(LoginActivity.this);
			break;
			case 1:				
				httplogin(mUserPhone.getText().toString(), mUserPassword.getText().toString());
			break;
			default:
			break;
			}
		}
	};

	/**
	 * The order matters: the layout must be set before inject binds the fields, and initview and
	 * solve both dereference those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		initview();
		solve();
	}

	/**
	 * Wires the three click handlers. Login reads both fields at click time, so the text as it
	 * stands at the click is what gets sent.
	 */
	private void solve() {
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// 关闭软键盘
				closekey();
				showPD(LoginActivity.this);
				httplogin(mUserPhone.getText().toString(), mUserPassword.getText().toString());
				
			}
		});
		mToSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 关闭软键盘
				closekey();
				Intent tosignup = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(tosignup);
			}
		});
		// 忘记密码
		mForgetpwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 关闭软键盘
				closekey();
				Intent forget = new Intent(LoginActivity.this, ForgetPwdActivity.class);
				startActivity(forget);
			}
		});
	}

	/**
	 * Empties the account field and picks its hint by language. A "zh" locale asks for a phone
	 * number and switches to the phone keypad; any other locale asks for an email and keeps the
	 * layout's input type. changebutton is called last to attach the watchers that keep the login
	 * button in step with both fields.
	 */
	private void initview() {
		mTitle.setText(R.string.login);
		mBackBtn.setVisibility(View.GONE);

		// 判断语言 切换文字
		if ("zh".equals(getResources().getConfiguration().locale.getLanguage())) {
			mUserPhone.setText("");
			mUserPhone.setHint(getString(R.string.hint_phone));
			mUserPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else {
			mUserPhone.setText("");
			mUserPhone.setHint(getString(R.string.hint_email));
		}
		changebutton();
	}

	/**
	 * Posts the credentials as the form fields name and password; the reply must be a JSON object
	 * whose result string decides the outcome. Both parameters are final so that the callback can
	 * store them after a successful login.
	 */
	private void httplogin(final String phonenum, final String pwd) {
		
		HttpUtils bhttp = new HttpUtils();
		RequestParams bParams = new RequestParams();
		bParams.addBodyParameter("name", phonenum);
		bParams.addBodyParameter("password", pwd);

		bhttp.send(HttpRequest.HttpMethod.POST, QKUrl.LoginAddress, bParams, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					// getString throws JSONException when a key is absent, so a missing result, or
					// any profile key missing from a "0" reply, lands in the catch block. Keys
					// already written before the failing lookup remain in preferences.
					String JSResult = regJo.getString("result");
					
					LogUtils.i("状态" + JSResult);
					// Result "0" is success. The progress dialog is not closed here but in
					// loginchat's callbacks, or by the main screen taking over.
					if ("0".equals(JSResult)) {
						// 登录成功 进行SharePref存储
						SharedPreferencesUtils.putString(LoginActivity.this, "account", phonenum);
						SharedPreferencesUtils.putString(LoginActivity.this, "password", pwd);
						SharedPreferencesUtils.putString(LoginActivity.this, "address", regJo.getString("address"));
						SharedPreferencesUtils.putString(LoginActivity.this, "phone", regJo.getString("phone"));
						SharedPreferencesUtils.putString(LoginActivity.this, "myinfo", regJo.getString("myInfo"));
						SharedPreferencesUtils.putString(LoginActivity.this, "sex", regJo.getString("sex"));
						SharedPreferencesUtils.putString(LoginActivity.this, "clubcount", regJo.getString("clubCount"));
						SharedPreferencesUtils.putString(LoginActivity.this, "name", regJo.getString("name"));
						SharedPreferencesUtils.putString(LoginActivity.this, "userName", regJo.getString("userName"));
						SharedPreferencesUtils.putString(LoginActivity.this, "userId", regJo.getString("userId"));
						SharedPreferencesUtils.putString(LoginActivity.this, "url", regJo.getString("url"));
						SharedPreferencesUtils.putString(LoginActivity.this, "myActionCount", regJo.getString("myActionCount"));
						SharedPreferencesUtils.putString(LoginActivity.this, "huanxinPass", regJo.getString("huanxinPass"));
						
						// 判断用户信息是否完善
						if (TextUtils.isEmpty(regJo.getString("myInfo")) || TextUtils.isEmpty(regJo.getString("sex")) || TextUtils.isEmpty(regJo.getString("userName").replaceAll(" ", "")) || TextUtils.isEmpty(regJo.getString("name").replaceAll(" ", "")) || TextUtils.isEmpty(regJo.getString("url").replaceAll(" ", ""))) {							
							// The profile counts as incomplete when myInfo or sex is empty, or
							// when userName, name or url is empty after spaces are removed. For
							// example, a userName of "  " becomes "" and sets isprefect to false.
							SharedPreferencesUtils.putBoolean(LoginActivity.this, "isprefect", false);						
						}else {
							SharedPreferencesUtils.putBoolean(LoginActivity.this, "isprefect", true);
						}
						
						/* 登录到环信 */
						loginchat(regJo.getString("userId"), regJo.getString("huanxinPass"));
					}else if ("1".equals(JSResult)) {
						// Results "1" and "2" each show their own message and close the dialog
						// through handler message 51.
						showToast(getString(R.string.login_isfailure));
						handler.sendEmptyMessage(51);
					}else if ("2".equals(JSResult)) {
						showToast(getString(R.string.login_isempty));
						handler.sendEmptyMessage(51);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not JSON, or lacks a required key, is handled like a network
					// failure: the dialog is closed and web_failure is shown.
					canclePD(LoginActivity.this);
					showToast(getString(R.string.web_failure));
				}

			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure closes the dialog and shows the same web_failure toast.
				canclePD(LoginActivity.this);
				showToast(getString(R.string.web_failure));
			}
		});

	}
	/* 判断按钮是否可用 */
	private void changebutton() {
		// Both watchers run the same test on both fields, so editing either one re-evaluates the
		// pair. For example, clearing the password disables the button even though the phone field
		// still has text.
		mUserPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

				if (TextUtils.isEmpty(mUserPhone.getText()) || TextUtils.isEmpty(mUserPassword.getText())) {
					mLoginButton.setEnabled(false);
				}else {
					mLoginButton.setEnabled(true);
				}
			}
		});
		// Mirrors the phone watcher; it is needed because afterTextChanged fires only for the
		// field that changed.
		mUserPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (TextUtils.isEmpty(mUserPhone.getText()) || TextUtils.isEmpty(mUserPassword.getText())) {
					mLoginButton.setEnabled(false);
				}else {
					mLoginButton.setEnabled(true);
				}
			}
		});
	}
	/* 环信登录 */
	private void loginchat(final String name, final String pwd) {
		// Uses the app's userId as the chat user name and huanxinPass as the chat password, both
		// taken from the login reply.
		EMChatManager.getInstance().login(name, pwd, new EMCallBack() {
			
			@Override
			public void onSuccess() {

				// Groups and conversations must load before the main screen opens. If loading
				// throws, DemoHXSDKHelper.logout(true, null) is called, the dialog is closed and a
				// long toast is shown, and the activity stays on the login screen. That UI work is
				// posted with runOnUiThread so the dialog and toast are handled on the main
				// thread.
				try {
		                    // 加载群组和会话
		                    EMGroupManager.getInstance().loadAllGroups();
		                    EMChatManager.getInstance().loadAllConversations();
		                } catch (Exception e) {
		                    e.printStackTrace();
		                    runOnUiThread(new Runnable() {
		                        public void run() {
		                            canclePD(LoginActivity.this);
		                            DemoHXSDKHelper.getInstance().logout(true,null);
		                            Toast.makeText(getApplicationContext(), R.string.login_failure_failed, Toast.LENGTH_LONG).show();
		                        }
		                    });
		                    return;
		                }
		                // 更新当前用户的nickname
		                EMChatManager.getInstance().updateCurrentUserNick(
		                		TextUtils.isEmpty(SharedPreferencesUtils.getString(LoginActivity.this, "userName", "")) ? SharedPreferencesUtils.getString(LoginActivity.this, "userId", "") : SharedPreferencesUtils.getString(LoginActivity.this, "userName", ""));
		                
		                // The nickname just set is the stored userName, falling back to userId
		                // when that is empty; e.g. userName "" and userId "42" gives the nick
		                // "42". finish removes the login screen, so Back from the main screen does
		                // not return here.
		                Intent tomain = new Intent(LoginActivity.this, QKMainActivity.class);
						startActivity(tomain);
						finish();
			}
			
			@Override
			public void onProgress(int progress, String status) {


			}
			
			// A chat login failure closes the dialog and shows the web_failure toast, leaving the
			// user on this screen. The preferences written from the login reply stay in place.
			@Override
			public void onError(int code, String message) {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						canclePD(LoginActivity.this);
						showToast(getString(R.string.web_failure));
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
