/*
 * Lets the signed-in user write a text report about another user and post it to the server. The
 * reported user's id arrives as the "bereport" intent extra. onCreate injects the views, reads the
 * stored user id and token, and wires the click handlers. A submit click checks for text, shows a
 * progress dialog and sends the POST. The network callback reaches the UI through the handler with
 * message codes: 51 dismisses the progress dialog, and 1 shows the success notice, sent only when
 * the server's "result" field is "0".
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

public class ReportActivity extends BaseActivity {
	@ViewInject(R.id.report_info)
	private EditText mJuBao;
	@ViewInject(R.id.report_button)
	private Button NextButton;
	@ViewInject(R.id.title_onebt)
	private ImageView BackButton;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout BackRL;
	@ViewInject(R.id.title_text)
	private TextView TitleText;

	/**
	 * Both values are read once in onCreate from shared preferences; a missing key gives an empty
	 * string, which is still sent in the request.
	 */
	private String myid, token;
	private String bereport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		ViewUtils.inject(this);
		TitleText.setText(getString(R.string.community_report));
		myid = SharedPreferencesUtils.getString(ReportActivity.this, "userId",
				"");
		token = SharedPreferencesUtils.getString(ReportActivity.this, "token",
				"");
		// getStringExtra returns null when the starting intent carries no "bereport" extra.
		bereport = getIntent().getStringExtra("bereport");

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
			public void onClick(View v) {
				closekey();
				// Only an empty string is refused, so text made only of spaces passes and is
				// submitted.
				if (TextUtils.isEmpty(mJuBao.getText().toString())) {
					showToast(getString(R.string.feedback_empty));
				} else {
					showPD(ReportActivity.this);
					httpreport(mJuBao.getText().toString(), bereport);
				}
			}
		});
	}

	private void httpreport(String info, String id) {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aparams = new RequestParams();
		aparams.addBodyParameter("appToken", token);
		aparams.addBodyParameter("userId", myid);
		aparams.addBodyParameter("beUserId", id);
		aparams.addBodyParameter("info", info);
		ahttp.send(HttpRequest.HttpMethod.POST,
				QKUrl.ReportUserAddress,
				aparams, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String JSresult = "";
						try {
							JSONObject JO = new JSONObject(responseInfo.result);
							JSresult = JO.getString("result");
							// On "0", message 51 is queued before 1, so the progress dialog closes
							// before the success notice appears; any other result only closes the
							// dialog.
							if ("0".equals(JSresult)) {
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
						// A network failure shows an error toast and still closes the progress
						// dialog opened by the submit click.
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(51);
					}
				});
	}

	/**
	 * Message codes: 1 shows the success notice, 51 dismisses the progress dialog opened by
	 * showPD.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showSuc(ReportActivity.this,
						getString(R.string.feedback_ok));
				break;
			case 51:
				canclePD(ReportActivity.this);
				break;
			}
		};
	};
}
