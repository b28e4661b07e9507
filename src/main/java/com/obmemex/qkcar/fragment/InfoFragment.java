/*
 * Hosts two tabs, a chat history list and a message list, in one container, and switches between
 * them with a pair of buttons by hiding the old fragment and showing or adding the new one by tag.
 * It also keeps an unread-count badge in step with the count held by the application object, both
 * on resume and on request. The view is inflated and injected before the tab array is filled and
 * the listeners are set, because both read the injected buttons.
 */
package com.obmemex.qkcar.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatAllHistoryFragment;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MyCarApp;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class InfoFragment extends BaseFragment {
    @ViewInject(R.id.info_LA_btna)
    private Button mBtna;
    @ViewInject(R.id.info_LA_btnb)
    private Button mBtnb;



    @ViewInject(R.id.unread_msg_number)
    private TextView mChatNum;


    private Button mTabs[];
    private Fragment mFragments[];

    /**
     * Index of the selected tab. It starts at 1, not 0, so that the initbtn(0) call in initview
     * passes the inequality check and adds the chat fragment; starting at 0 would show nothing at
     * first.
     */
    private int currentbtn = 1;
    private MessageFragment mMessage = new MessageFragment();

    private ChatAllHistoryFragment mChat = new ChatAllHistoryFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        ViewUtils.inject(this, v);
        initview();
        solve();
        return v;
    }

    public void onResume() {
        super.onResume();
        setChatNum();
    }

    /**
     * A null or empty count hides the badge; any other string is shown as given.
     */
    public void setChatNum() {
        String chatnum = MyCarApp.getInstance().getUnreadnum();
        if (!TextUtils.isEmpty(chatnum)) {
            mChatNum.setVisibility(View.VISIBLE);
            mChatNum.setText(chatnum);
        } else {
            mChatNum.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the application object reports chat as active.
     */
    public void torefesh() {
        if (MyCarApp.getInstance().isIschat()) {
            mChat.refresh();
            setChatNum();
        }
    }


    private void initview() {
        mTabs = new Button[2];
        mTabs[0] = mBtna;
        mTabs[1] = mBtnb;
        mFragments = new Fragment[3];
        mFragments[0] = mChat;
        mFragments[1] = mMessage;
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

    }

    /**
     * Clicking the selected tab does nothing. Example: on the first call with num 0, tag "Info_1"
     * is absent, so nothing is hidden; "Info_0" is absent too, so mChat is added under that tag.
     */
    private void initbtn(int num) {
        if (currentbtn != num) {
            mTabs[currentbtn].setTextColor(getResources().getColor(R.color.white));
            mTabs[currentbtn].setSelected(false);
            mTabs[num].setSelected(true);
            mTabs[num].setTextColor(getResources().getColor(R.color.yellow_normal));
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment lastFragment = manager.findFragmentByTag("Info_" + currentbtn);
            Fragment currentFragment = manager.findFragmentByTag("Info_" + num);
            if (lastFragment != null) {
                transaction.hide(lastFragment);
            }
            if (currentFragment != null) {
                transaction.show(currentFragment);
            } else {
                transaction.add(R.id.info_fragment, mFragments[num], "Info_" + num);
            }
            transaction.commit();
            // Updated only after the commit, so the next switch hides this tab's fragment.
            currentbtn = num;
        }
    }

}
