/*
 * Shows the end-user agreement layout under the register_texttwo title, with the title bar's back
 * area closing the screen.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class EulaActivity extends BaseActivity {
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);
		// Injection must run before the title is set and the listener attached, since both use the
		// injected views.
		ViewUtils.inject(this);
		mTitle.setText(getString(R.string.register_texttwo));
		solve();
	}
	//业务逻辑
	private void solve() {
		//返回
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
