/*
 * Hosts four tab fragments in one content container and switches between them by hiding the
 * current one and then either showing or adding the chosen one. On create it makes sure the shared
 * Bluetooth helper on the application singleton exists and is bound. It then wires each tab button
 * to initbtn with that button's index and opens tab 0. Each resume pushes the chat unread count
 * and the chat flag into the application singleton, and refreshes the info fragment once it has a
 * view.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragmentActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.fragment.CarFragment;
import com.obmemex.qkcar.fragment.InfoFragment;
import com.obmemex.qkcar.fragment.MeFragment;
import com.obmemex.qkcar.fragment.QKCARCommunityMainFragment;
import com.obmemex.qkcar.util.ConnectBlueUtil;

/**
 * 主界面: 车辆, 社区, 消息, 我 四个标签页
 */
public class QKMainActivity extends BaseFragmentActivity {
	@ViewInject(R.id.qkmain_tab_car)
	private Button mTabCar;
	@ViewInject(R.id.qkmain_tab_community)
	private Button mTabCommunity;
	@ViewInject(R.id.qkmain_tab_info)
	private Button mTabInfo;
	@ViewInject(R.id.qkmain_tab_me)
	private Button mTabMe;

	/**
	 * Parallel to mFragments: the button at index i selects the fragment at index i, and that
	 * fragment is added under the tag "QKMain_" + i.
	 */
	private Button mTabs[];
	private InfoFragment mInfo = new InfoFragment();
	private MeFragment mMe = new MeFragment();
	private Fragment mFragments[] = { new CarFragment(), new QKCARCommunityMainFragment(), mInfo, mMe };
	/**
	 * -1 means no tab is shown yet, so the first initbtn call has nothing to hide.
	 */
	private int currentbtn = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qkmain);
		ViewUtils.inject(this);
		// 蓝牙服务: 车辆页面与蓝牙登录页面共用
		MyCarApp app = MyCarApp.getInstance();
		if (app.bluedemo == null) {
			app.bluedemo = new ConnectBlueUtil(getApplicationContext());
			app.bluedemo.bindblue();
		}
		// Built after ViewUtils.inject, because the injected button fields are null before it
		// runs.
		mTabs = new Button[] { mTabCar, mTabCommunity, mTabInfo, mTabMe };
		for (int i = 0; i < mTabs.length; i++) {
			final int num = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initbtn(num);
				}
			});
		}
		initbtn(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 环信未读消息数
		int unread = EMChatManager.getInstance().getUnreadMsgsCount();
		// Zero unread gives an empty string rather than "0", and 3 unread gives "3".
		MyCarApp.getInstance().setUnreadnum(unread > 0 ? String.valueOf(unread) : "");
		MyCarApp.getInstance().setIschat(true);
		// The info fragment has no view until its tab has first been added, so the refresh runs
		// only after that.
		if (mInfo.getView() != null) {
			mInfo.torefesh();
		}
	}

	private void initbtn(int num) {
		// Tapping the tab that is already shown does nothing, so no empty transaction is
		// committed.
		if (currentbtn == num) {
			return;
		}
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (currentbtn >= 0) {
			mTabs[currentbtn].setTextColor(getResources().getColor(R.color.white));
			mTabs[currentbtn].setSelected(false);
			transaction.hide(mFragments[currentbtn]);
		}
		mTabs[num].setTextColor(getResources().getColor(R.color.yellow_normal));
		mTabs[num].setSelected(true);
		// The tag lookup decides between adding and showing. The first visit to a tab adds its
		// fragment, later visits show the same instance, and the Me tab also refreshes its UI on
		// each later visit.
		if (manager.findFragmentByTag("QKMain_" + num) != null) {
			transaction.show(mFragments[num]);
			if (mFragments[num] == mMe) {
				mMe.refreshUI();
			}
		} else {
			transaction.add(R.id.qkmain_content, mFragments[num], "QKMain_" + num);
		}
		transaction.commit();
		// Stored after the commit so that the next switch hides this tab.
		currentbtn = num;
	}

	@Override
	public void onBackPressed() {
		// 两秒内连按两次返回键退出程序
		if (System.currentTimeMillis() - lastTime > 2000) {
			lastTime = System.currentTimeMillis();
			showToast(getString(R.string.press_again_exit));
		} else {
			MyCarApp.getInstance().exit();
		}
	}
}
