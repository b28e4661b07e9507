/*
 * Shows two values. The first is the "address" preference, read once in onCreate with a fallback
 * text when it is empty. The second is the newest cached fix across enabled location providers,
 * read again on every onResume. No location updates are requested, so the position only reflects
 * what the system already holds.
 */
package com.obmemex.qkcar.activity;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.util.SharedPreferencesUtils;

import java.util.Locale;

/**
 * 我的位置: 手机最近一次定位的经纬度, 以及登录时保存的地址
 */
public class MyLocationActivity extends BaseActivity {
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.mylocation_position)
	private TextView mPosition;
	@ViewInject(R.id.mylocation_address)
	private TextView mAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylocation);
		ViewUtils.inject(this);
		mTitle.setText(R.string.lay_my_location);
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Read only here, so a change to the stored address appears only when the screen is
		// created again.
		String address = SharedPreferencesUtils.getString(this, "address", "");
		mAddress.setText(TextUtils.isEmpty(address) ? getString(R.string.mylocation_noaddress) : address);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up a fix or provider that became available while the screen
		// was hidden.
		showposition();
	}

	/** 取所有可用定位方式中最新的一次位置 */
	private void showposition() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location last = null;
		try {
			// getProviders(true) lists only enabled providers. The newest fix is chosen by
			// comparing getTime.
			for (String provider : manager.getProviders(true)) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
		} catch (SecurityException e) {
			// 未授予定位权限
		}
		// With no permission, or no provider holding a fix, last stays null and the unknown text
		// shows. Locale.US keeps a dot as the decimal separator, so 31.230416 becomes "31.23042".
		mPosition.setText(last == null ? getString(R.string.mylocation_unknown)
				: String.format(Locale.US, "%.5f, %.5f", last.getLatitude(), last.getLongitude()));
	}
}
