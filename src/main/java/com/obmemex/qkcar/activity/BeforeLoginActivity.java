/*
 * Decides where the app goes at startup. onCreate registers for push messages and reads the saved
 * account and password. onStart then waits on a background thread for a splash time of about 2000
 * ms. If the chat SDK is already logged in, the thread loads groups and conversations, sleeps for
 * the rest of the time and posts message 1 to the main-thread handler; otherwise it opens
 * LoginActivity. The handler either fetches a token and opens the login screen, or logs in with
 * the saved credentials, caches profile fields and opens QKMainActivity; on any failure it falls
 * back to LoginActivity.
 */
package com.obmemex.qkcar.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.model.AppToken;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

/**
 * 在进入登陆界面之前，判断是否已登陆,已登陆则进入QKMainActivity，没有则进入LoginActivity
 * 同时进入登陆界面之前需要对环信sdk进行判断
 *
 */
public class BeforeLoginActivity extends BaseActivity {
	//登陆
	private String phonenum,pwd;
	/**
	 * Minimum splash duration in milliseconds; time spent loading chat data is subtracted from it.
	 */
	private static final int sleepTime = 2000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beforelogin);
		//注册信鸽推送
		Context context = getApplicationContext();
		// The registration result is only logged; startup does not wait for it.
		XGPushManager.registerPush(context, new XGIOperateCallback() {

			@Override
			public void onFail(Object data, int errCode, String msg) {
				LogUtils.i("注册失败，错误码："+ errCode +",错误信息："+msg);
			}

			@Override
			public void onSuccess(Object data, int flag) {
				 LogUtils.i("注册成功，设备token为："+data);
			}
		});													
		//get local info
		phonenum = SharedPreferencesUtils.getString(this, "account", "");
		// An empty default marks the value as absent, which the handler's isEmpty check relies on.
		pwd = SharedPreferencesUtils.getString(this, "password", "");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs off the main thread so that loading data and sleeping do not block the UI.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (DemoHXSDKHelper.getInstance().isLogined()) {
					LogUtils.i("启动---------------------------------------");
					//群组列表与会话列表
			        long start = System.currentTimeMillis();
			        EMGroupManager.getInstance().loadAllGroups();
			        EMChatManager.getInstance().loadAllConversations();
			        long costTime = System.currentTimeMillis() - start;
					//等待sleeptime时长
					if (sleepTime - costTime > 0) {
						try {
							Thread.sleep(sleepTime - costTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Passes control to the main thread, where the network requests and toasts
					// start.
					handler.sendEmptyMessage(1);
				} else {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
					Intent intent = new Intent(BeforeLoginActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
					
			}
		}).start();
	}
	/**
	 * Created during field initialization on the main thread, so it handles messages on that
	 * thread's looper; only what == 1 is handled.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// If either saved value is empty, the token path runs; only when both are present
				// does the network login run.
				if(TextUtils.isEmpty(phonenum) || TextUtils.isEmpty(pwd)){
					//没有本地信息，获取token
					httpgettoken();
				}else{
					//联网登陆
					httplogin(phonenum, pwd);
				}
				break;

			default:
				break;
			}
		};
	};
	
	
	
	/*
	 * 联网获取token
	 */
	private void httpgettoken(){
		// A POST with no parameters; the JSON reply is parsed into AppToken and its token is saved
		// under "token". Success and failure both end on LoginActivity.
		HttpUtils httpUtils = new HttpUtils();
		String url = QKUrl.GetTokenAddress;
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Gson gson = new Gson();
				AppToken atoken = gson.fromJson(responseInfo.result, AppToken.class);
				SharedPreferencesUtils.putString(BeforeLoginActivity.this, "token", atoken.getToken());
				Intent intent = new Intent(BeforeLoginActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}			
			@Override
			public void onFailure(HttpException error, String msg) {
				showToast(getString(R.string.web_failure));
				Intent intent = new Intent(BeforeLoginActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	

	/*
	 * 联网登陆
	 */
	private void httplogin(final String phonenum,final String pwd){
		HttpUtils loginHttp = new HttpUtils();
		RequestParams bParams = new RequestParams();
		// Sends the saved phone number and password as the form fields name and password.
		bParams.addBodyParameter("name", phonenum);
		bParams.addBodyParameter("password", pwd);
		loginHttp.send(HttpRequest.HttpMethod.POST, QKUrl.LoginAddress, bParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					// Result codes: "0" means success, "1" means wrong password or unknown
					// account, "2" means empty credentials.
					if("0".equals(JSResult)){//0 登陆成功
						//本地缓存用户信息
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "account", phonenum);
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "password", pwd);
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "address", regJo.getString("address"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "phone", regJo.getString("phone"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "myinfo", regJo.getString("myInfo"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "sex", regJo.getString("sex"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "clubcount", regJo.getString("clubCount"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "name", regJo.getString("name"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "userName", regJo.getString("userName"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "userId", regJo.getString("userId"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "url", regJo.getString("url"));
						SharedPreferencesUtils.putString(BeforeLoginActivity.this, "myActionCount", regJo.getString("myActionCount"));
						//是否完善信息
						if(TextUtils.isEmpty(regJo.getString("myInfo"))
								|| TextUtils.isEmpty(regJo.getString("sex"))
								|| TextUtils.isEmpty(regJo.getString("userName").replaceAll(" ", ""))
								|| TextUtils.isEmpty(regJo.getString("name").replaceAll(" ", ""))
								|| TextUtils.isEmpty(regJo.getString("url").replaceAll(" ", ""))
								){
							SharedPreferencesUtils.putBoolean(BeforeLoginActivity.this, "isprefect", false);
						}else{
							SharedPreferencesUtils.putBoolean(BeforeLoginActivity.this, "isprefect", true);
						}
						//跳转进入主activity
						Intent tomain = new Intent(BeforeLoginActivity.this, QKMainActivity.class);
						startActivity(tomain);
						finish();
					}else if("1".equals(JSResult)){//1 密码错误 /账号不存在
						showToast(getString(R.string.login_isfailure));
						Intent tologin = new Intent(BeforeLoginActivity.this, LoginActivity.class);
						startActivity(tologin);
						finish();
					}else if("2".equals(JSResult)){//2 用户名密码为空
						showToast(getString(R.string.login_isempty));
						Intent tologin = new Intent(BeforeLoginActivity.this, LoginActivity.class);
						startActivity(tologin);
						finish();
					}
				} catch (JSONException e) {
					// A malformed reply is treated like a failed login and opens the login screen.
					e.printStackTrace();
					Intent tologin = new Intent(BeforeLoginActivity.this, LoginActivity.class);
					startActivity(tologin);
					finish();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network error a toast is shown, then the user is sent to the login screen.
				showToast(getString(R.string.web_failure));
				Intent tologin = new Intent(BeforeLoginActivity.this, LoginActivity.class);
				startActivity(tologin);
				finish();
			}
		});

	
	}

	
}
