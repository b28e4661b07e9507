/*
 * Shows a screen with two tabs, each backed by a fragment, under a title bar whose back area
 * closes the activity. onCreate injects the annotated views, builds parallel arrays of buttons,
 * underline views and fragments indexed 0 and 1, selects tab 0, then wires the click handlers.
 * initbtn is the single path for switching: it restyles the buttons, hides the old fragment and
 * shows or adds the new one, toggles the underlines and records the index in currentbtn.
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
import com.obmemex.qkcar.fragment.ClubFragmentDetail;
import com.obmemex.qkcar.fragment.ClubFragmentDetailB;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MyClubActivity extends BaseFragmentActivity {
	@ViewInject(R.id.title_text)
	private TextView mTitleTv;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;

	@ViewInject(R.id.my_club_LA_btna)
	private Button mBtna;
	@ViewInject(R.id.my_club_LA_btnb)
	private Button mBtnb;
	/**
	 * Index 0 maps to mBtna and 1 to mBtnb; mLines and mFragments use the same indices.
	 */
	private Button[] mTabs;

	@ViewInject(R.id.my_club_LA_viewa)
	private View mLinea;
	@ViewInject(R.id.my_club_LA_viewb)
	private View mLineb;
	private View[] mLines;

	private Fragment mFragments[];
	// Starts on the other tab so that the first initbtn(0) call takes effect
	private int currentbtn = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_club);
		// Injection must run before initview, since the annotated fields are null until then.
		ViewUtils.inject(this);
		initview();
		solve();
	}

	private void initview() {
		mTitleTv.setText(R.string.my_club);
		mTabs = new Button[2];
		mTabs[0] = mBtna;
		mTabs[1] = mBtnb;

		mLines = new View[2];
		mLines[0] = mLinea;
		mLines[1] = mLineb;

		mFragments = new Fragment[2];
		mFragments[0] = new ClubFragmentDetail();
		mFragments[1]= new ClubFragmentDetailB();

		initbtn(0);

	}

	private void solve() {
		mBackRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyClubActivity.this.finish();
			}
		});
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
	}

	/**
	 * Does nothing when num is already the current tab, so repeated clicks on one tab start no
	 * transactions.
	 */
	private void initbtn(int num) {
		if (currentbtn != num) {
			mTabs[currentbtn].setTextColor(getResources().getColor(R.color.white));
			mTabs[currentbtn].setSelected(false);
			mTabs[num].setSelected(true);
			mTabs[num].setTextColor(getResources().getColor(R.color.yellow_normal));

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Fragments are found by the tags "MyClub_0" and "MyClub_1"; on the first switch to a
			// tab none is found, so the array's instance is added under that tag, and later
			// switches only show and hide.
			Fragment lastF = fm.findFragmentByTag("MyClub_" + currentbtn);
			Fragment currentF = fm.findFragmentByTag("MyClub_" + num);
			if (lastF != null) {
				ft.hide(lastF);
			}
			if (currentF != null) {
				ft.show(currentF);
			} else {
				ft.add(R.id.my_club_fragment, mFragments[num], "MyClub_" + num);
			}
			ft.commit();

			mLines[currentbtn].setVisibility(View.GONE);
			mLines[num].setVisibility(View.VISIBLE);

			// Updated last, because every earlier step uses the old value to undo the previous
			// tab.
			currentbtn = num;
		}
	}

}
