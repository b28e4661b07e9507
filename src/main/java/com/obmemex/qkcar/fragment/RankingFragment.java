/*
 * Shows three ranking lists behind a row of three tab buttons, each with an underline view.
 * onCreateView injects the annotated views, reads the stored user id, builds one
 * RankingFragmentDetail per tab, wires the click listeners and opens tab 0. Every tab switch goes
 * through initbtn. It recolors the buttons, swaps the underline, and hides or shows child
 * fragments found by the tag "Rank_" plus the tab index. A tab's fragment is added only when none
 * with its tag is found. currentbtn is the single record of which tab is active.
 */
package com.obmemex.qkcar.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obmemex.balanceqkcar.R;
import com.obmemex.qkcar.util.QKUrl;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class RankingFragment extends Fragment {
	@ViewInject(R.id.ranking_LA_btna)
	private Button mBtna;
	@ViewInject(R.id.ranking_LA_btnb)
	private Button mBtnb;
	@ViewInject(R.id.ranking_LA_btnc)
	private Button mBtnc;
	private Button[] mTabs;
	@ViewInject(R.id.ranking_LA_viewa)
	private View mLinea;
	@ViewInject(R.id.ranking_LA_viewb)
	private View mLineb;
	@ViewInject(R.id.ranking_LA_viewc)
	private View mLinec;
	private View[] mLines;

	/**
	 * Starts at 2, not 0, so the first initbtn(0) is not skipped by the same-tab check; that call
	 * clears tab 2's colour and underline and adds the first list.
	 */
	private int currentbtn=2;
	private Fragment[] mFragments;
	private String myid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ranking, container, false);
		// Must run before initview, which copies the injected buttons and underline views into the
		// arrays; before injection those fields are null.
		ViewUtils.inject(this, v);
		// Empty string when no user id has been stored; it is handed to every detail fragment as
		// is.
		myid=SharedPreferencesUtils.getString(getActivity(), QKUrl.MyUserId, "");
		initview();
		solve();
		return v;
	}

	private void initview() {
		mTabs = new Button[4];
		mTabs[0] = mBtna;
		mTabs[1] = mBtnb;
		mTabs[2] = mBtnc;
		
		mFragments = new Fragment[3];
		// The three lists differ only in the first argument, "1" to "3"; initbtn later tags them
		// "Rank_0" to "Rank_2" by array index.
		Fragment firstFragment = new RankingFragmentDetail().newInstance("1", myid);
		Fragment secondFragment = new RankingFragmentDetail().newInstance("2", myid);
		Fragment thirdFragment = new RankingFragmentDetail().newInstance("3", myid);
		mFragments[0] = firstFragment;
		mFragments[1] = secondFragment;
		mFragments[2] = thirdFragment;
		mLines=new View[3];
		mLines[0]=mLinea;
		mLines[1]=mLineb;
		mLines[2]=mLinec;

		initbtn(0);
		
	}

	private void solve() {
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
		mBtnc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initbtn(2);

			}
		});
		

	}

	/**
	 * 点击tab时，更改按钮颜色，同时显示相应页面
	 */
	private void initbtn(int num) {

		// Re-clicking the active tab does nothing, so no transaction is made.
		if (currentbtn == num) {
			return;
		}

		mTabs[currentbtn].setTextColor(getResources().getColor(R.color.white));
		mTabs[currentbtn].setSelected(false);
		// 把当前tab设为选中状态
		mTabs[num].setSelected(true);
		mTabs[num].setTextColor(getResources().getColor(
				R.color.yellow_normal));
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// Tags tie each tab index to its fragment. Example: going from tab 0 to tab 1 the first
		// time, "Rank_0" is hidden and "Rank_1" is not found, so mFragments[1] is added. Going
		// back to tab 0 then hides "Rank_1" and shows the existing "Rank_0" instead of adding it
		// again.
		Fragment from = fm.findFragmentByTag("Rank_" + currentbtn);
		Fragment to = fm.findFragmentByTag("Rank_" + num);

		if (from != null) {
			transaction.hide(from);
		}

		if (to != null) {
			transaction.show(to);
		} else {

			transaction.add(R.id.ranking_fragment, mFragments[num], "Rank_" + num);
		}

		// commit schedules the transaction; the underline views below change right away.
		transaction.commit();
		mLines[currentbtn].setVisibility(View.GONE);
		mLines[num].setVisibility(View.VISIBLE);

		// Updated last, because the lines above still need the old value to clear the previous
		// tab.
		currentbtn = num;

	}

}
