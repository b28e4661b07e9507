/*
 * Hosts two tabs of FocusFragmentDetail, built with the arguments "0" and "1", in one container.
 * It switches between them by hiding and showing fragments tagged "Action_0" and "Action_1".
 * Buttons, underline views and fragments sit in parallel arrays indexed by tab number, and
 * currentbtn records the active index so initbtn can undo its styling.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragmentActivity;
import com.obmemex.qkcar.fragment.FocusFragmentDetail;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * @describe:我的关注
 */
public class MyFocusActivity extends BaseFragmentActivity {

	@ViewInject(R.id.title_text)
	private TextView mTitleTv;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	
	@ViewInject(R.id.action_LA_btna)
	private Button mBtna;
	@ViewInject(R.id.action_LA_btnb)
	private Button mBtnb;
	private Button[]mTabs;
	
	@ViewInject(R.id.action_LA_viewa)
	private View mLinea;
	@ViewInject(R.id.action_LA_viewb)
	private View mLineb;
	private View[]mLines;
	
	/**
	 * Starts at 1 so that the first initbtn(0) from initview passes the change check and adds tab
	 * 0; no "Action_1" fragment exists yet, so nothing is hidden.
	 */
	private int currentbtn = 1;
	private Fragment[]mFragments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_action);
		ViewUtils.inject(this);
		initview();
		solve();
	}

	private void initview() {
		mTitleTv.setText(R.string.my_focus);
		mTabs = new Button[2];
		mTabs[0] = mBtna;
		mTabs[1] = mBtnb;
		mLines = new View[2];
		mLines[0] = mLinea;
		mLines[1] = mLineb;
		mFragments = new Fragment[2];
		// Both fragments are created up front, but each is added to the manager only the first
		// time its tab is selected.
		mFragments[0] = new FocusFragmentDetail().newInstance("0");
		mFragments[1] = new FocusFragmentDetail().newInstance("1");
		initbtn(0);
	}
	private void solve() {
		mBtna.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initbtn(0);
			}
		});
		mBtnb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initbtn(1);
			}
		});
		mBackRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initbtn(int num) {
		// Tapping the tab that is already active does nothing.
		if (currentbtn != num) {
			mTabs[currentbtn].setTextColor(getResources().getColor(
					R.color.white));
			mTabs[currentbtn].setSelected(false);
			mTabs[num].setSelected(true);
			mTabs[num].setTextColor(getResources().getColor(
					R.color.yellow_normal));
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// Looks up by tag rather than through mFragments, so a fragment the manager already
			// holds is reused instead of being added twice.
			Fragment lastFragment = manager.findFragmentByTag("Action_" + currentbtn);
			Fragment currentFragment = manager.findFragmentByTag("Action_" + num);
			if (lastFragment != null) {
				transaction.hide(lastFragment);
			}
			if (currentFragment != null) {
				transaction.show(currentFragment);
			} else {
				transaction.add(R.id.action_fragment, mFragments[num], "Action_" + num);
			}
			transaction.commit();
			mLines[currentbtn].setVisibility(View.GONE);
			mLines[num].setVisibility(View.VISIBLE);
			// Updated last because the lines above still need the previous index to unstyle and
			// hide the old tab.
			currentbtn = num;
		}
	}
}
