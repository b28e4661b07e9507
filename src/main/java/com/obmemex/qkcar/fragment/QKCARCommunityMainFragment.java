/*
 * Shows four screens behind four tab buttons and switches among them. onCreateView injects the
 * buttons, initview fills the tab and fragment arrays and opens tab 0, and solve wires each button
 * to initbtn with its index. initbtn keeps one fragment shown at a time: it adds each fragment on
 * first use and later only hides and shows it.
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
import com.obmemex.base.BaseFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 类描述 团队主界面 控制四个Fragment
 */
public class QKCARCommunityMainFragment extends BaseFragment {

	@ViewInject(R.id.com_main_LA_btna)
	private Button mBtna;
	@ViewInject(R.id.com_main_LA_btnb)
	private Button mBtnb;
	@ViewInject(R.id.com_main_LA_btnc)
	private Button mBtnc;
	@ViewInject(R.id.com_main_LA_btnd)
	private Button mBtnd;

	private View myview;

	/**
	 * Starts at 3 rather than 0 so the first initbtn(0) call passes the guard; with 0 it would be
	 * skipped and no fragment added. That first call also paints tab 3 white and unselected.
	 */
	private int currentbtn = 3;
	/**
	 * mTabs[i] and mFragments[i] belong to the same tab, since initbtn indexes both with one
	 * number.
	 */
	private Button[] mTabs;
	private Fragment[] mFragments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_maincom, container, false);

		ViewUtils.inject(this, v);
		myview = v;
		initview();
		solve();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 
	 * 方法描述: 初始化控件.设置默认显示Fragment
	 */
	private void initview() {
		this.mTabs = new Button[4];
		mTabs[0] = mBtna;
		mTabs[1] = mBtnb;
		mTabs[2] = mBtnc;
		mTabs[3] = mBtnd;
		mFragments = new Fragment[4];
		mFragments[0] = new CommunityFragment();
		mFragments[1] = new RankingFragment();
		mFragments[2] = new QKactiFragment();
		mFragments[3] = new ClubFragment();

		initbtn(0);// 设置默认Fragment为第一个“Community”
	}

	/**
	 * Pressing the tab already shown does nothing, because initbtn ignores a num equal to
	 * currentbtn.
	 */
	private void solve() {
		// 点击Button切换Fragment代码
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

		mBtnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initbtn(3);
			}
		});

	}

	/**
	 * 
	 * 方法描述: 控制Fragment切换代码
	 * 
	 * @param num
	 *            要启动的
	 */
	@SuppressWarnings("deprecation")
	private void initbtn(int num) {
		// 判断点击的button不一样时才触发代码
		if(currentbtn != num){
		mTabs[currentbtn].setTextColor(getResources().getColor(R.color.white));// 上个Tab的字体颜色
		mTabs[currentbtn].setSelected(false);// 取消上一个Tab的选中状态
		mTabs[num].setSelected(true);// 选中当前的tab
		mTabs[num].setTextColor(getResources().getColor(R.color.yellow_normal));// 选中的字体颜色

		// Fragments are looked up by the tag "QK_" plus the tab index, e.g. "QK_2" for tab 2. The
		// previous fragment is hidden, not removed, so it keeps its state. The target is shown if
		// it was already added, otherwise its mFragments instance is added to main_fragment under
		// that tag.
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		Fragment mLastFragment = manager.findFragmentByTag("QK_" + currentbtn);
		Fragment cur = manager.findFragmentByTag("QK_" + num);
		// 隐藏上个Fragment显示当前Fragment
		if (mLastFragment != null)
			transaction.hide(mLastFragment);
		if (cur != null) {
			transaction.show(cur);
		} else {
			transaction.add(R.id.main_fragment, mFragments[num], "QK_" + num);
		}

		// 提交修改过后的Fragment
		transaction.commit();
		// Set only after commit, so the next switch hides this tab's fragment.
		currentbtn = num;
		}
	}

}
