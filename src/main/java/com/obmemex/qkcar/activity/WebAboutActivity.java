/*
 * Displays the about page in a WebView with JavaScript, wide viewport and zoom enabled, choosing
 * the page variant from the device language. Links followed inside the page load in the same
 * WebView instead of leaving the app, and the title bar's back area closes the activity.
 */
package com.obmemex.qkcar.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.obmemex.qkcar.util.QKUrl;

public class WebAboutActivity extends BaseActivity {

	@ViewInject(R.id.title_backRL)
	private RelativeLayout BackRL;
	@ViewInject(R.id.title_onebt)
	private ImageView BackButton;
	@ViewInject(R.id.title_text)
	private TextView TitleText;
	@ViewInject(R.id.webabout_view)
	private WebView AboutWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webabout);
		ViewUtils.inject(this);
		TitleText.setText(getString(R.string.about));
		initview();
		solve();
	}

	@SuppressLint("ResourceAsColor")
	private void initview() {
		WebSettings settings =AboutWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		AboutWebView.getSettings().setSupportZoom(true); 
		AboutWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR); 
		AboutWebView.getSettings().setBuiltInZoomControls(true); 
		// A device language of "zh" requests type=1; every other language, for example English,
		// gets type=2.
		if ("zh".equals(getResources().getConfiguration().locale.getLanguage())){
			AboutWebView.loadUrl(QKUrl.BaseAddress + "usergetAboutByLanguage?type=1");
		}else {
			AboutWebView.loadUrl(QKUrl.BaseAddress + "usergetAboutByLanguage?type=2");
		}
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		//支持内容重新布局
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true); 
		// Loading the URL here and returning true keeps navigation inside this WebView rather than
		// handing the link to another app.
		AboutWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				view.loadUrl(url); 
				return true; }
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void solve() {
		BackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
