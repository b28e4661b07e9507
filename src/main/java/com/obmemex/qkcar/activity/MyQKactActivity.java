/*
 * Shows two tabs, each backed by its own fragment in one container, plus two entries that open a
 * search screen. initbtn switches tabs by hiding the previous tab's fragment and showing the next
 * one, or adding it on its first visit under the tag "MyQkAct_" plus its index, so each fragment
 * keeps its state. The search entries open SearchActActivity with search.type "1" or "2" only when
 * the isprefect flag, reloaded from preferences on every resume, is set; otherwise a tip dialog is
 * shown.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragmentActivity;
import com.obmemex.qkcar.fragment.QKactFragmentDetail;
import com.obmemex.qkcar.fragment.QKactFragmentDetailB;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MyQKactActivity extends BaseFragmentActivity {
	@ViewInject(R.id.title_text)
	private TextView mTitleTv;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.my_club_LA_btna)
	private Button mBtna;
	@ViewInject(R.id.my_club_LA_btnb)
	private Button mBtnb;
	@ViewInject(R.id.my_club_LA_viewa)
	private View mLinea;
	@ViewInject(R.id.my_club_LA_viewb)
	private View mLineb;
	@ViewInject(R.id.my_club_address)
	private TextView mAddress;
	@ViewInject(R.id.my_club_info)
	private TextView mSearch;
	/**
	 * The same index in these three arrays belongs to the same tab.
	 */
	private Button[] mTabs;
	private View[] mLines;
	private Fragment[] mFragments;
	/**
	 * Re-read in onResume so a value saved on another screen takes effect on return.
	 */
	private boolean isprefect;
	/**
	 * Starts at 1 so that initbtn(0) in initview passes the guard and shows the first fragment;
	 * starting at 0 would leave the container empty.
	 */
	private int currentbtn = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_club);
		ViewUtils.inject(this);
		initview();
		solve();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isprefect=SharedPreferencesUtils.getBoolean(this, "isprefect", false);
	}
	
	private void initview() {
		mTitleTv.setText(R.string.myactivity);
		mTabs = new Button[2];
		mTabs[0] = mBtna;
		mTabs[1] = mBtnb;
		mLines = new View[2];
		mLines[0] = mLinea;
		mLines[1] = mLineb;
		mFragments = new Fragment[2];
		mFragments[0] = new QKactFragmentDetail();
		mFragments[1] = new QKactFragmentDetailB();
		initbtn(0);
	}

	private void solve() {
		// 标题栏
		mBackRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtna.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initbtn(0);
			}
		});

		mBtnb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initbtn(1);
			}
		});

		mAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With the flag unset, the dialog only informs; its handlers do nothing.
				if (isprefect) {
					Intent tosearch=new Intent(MyQKactActivity.this,SearchActActivity.class);
					tosearch.putExtra("search.type", "1");
					startActivity(tosearch);
				}else {
					Dialog.showRadioDialog(MyQKactActivity.this, getString(R.string.tip_perfect), new Dialog.DialogClickListener() {
						
						@Override
						public void confirm() {
							
						}
						
						@Override
						public void cancel() {
							
						}
					});
				}
				
			}
		});
		mSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The info entry opens the same screen as the address entry, but with search.type
				// "2" instead of "1".
				if (isprefect) {
					Intent tosearch=new Intent(MyQKactActivity.this,SearchActActivity.class);
					tosearch.putExtra("search.type", "2");
					startActivity(tosearch);
				}else {
					Dialog.showRadioDialog(MyQKactActivity.this, getString(R.string.tip_perfect), new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							
						}
						
						@Override
						public void cancel() {
							
						}
					});
				}
			}
		});
	}

	// 按钮状态随之改变
	private void initbtn(int num) {
		// Reselecting the current tab does nothing. Fragments are looked up by tag rather than
		// taken from mFragments, so one already in the manager is shown instead of a second copy
		// being added. For example, on the first switch from tab 1 to 0, no MyQkAct_1 exists yet
		// and mFragments[0] is added as MyQkAct_0; later switches only hide and show.
		if (currentbtn != num) {
			mTabs[currentbtn].setTextColor(getResources().getColor(
					R.color.white));
			mTabs[currentbtn].setSelected(false);
			mTabs[num].setSelected(true);
			mTabs[num].setTextColor(getResources().getColor(
					R.color.yellow_normal));
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment lastfragment = fm.findFragmentByTag("MyQkAct_"
					+ currentbtn);
			Fragment currentfragment = fm.findFragmentByTag("MyQkAct_" + num);
			if (lastfragment != null) {
				transaction.hide(lastfragment);
			}
			if (currentfragment != null) {
				transaction.show(currentfragment);
			} else {
				transaction.add(R.id.my_club_fragment, mFragments[num],
						"MyQkAct_" + num);
			}
			transaction.commit();
			// The underline follows the fragment, and currentbtn is updated last because the
			// lookups above need the old value.
			mLines[currentbtn].setVisibility(View.GONE);
			mLines[num].setVisibility(View.VISIBLE);
			currentbtn = num;
		}
	}
}
