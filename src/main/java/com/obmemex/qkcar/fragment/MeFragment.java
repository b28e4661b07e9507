/*
 * Shows the signed-in user's profile summary and links to the profile's sub-screens. Each time the
 * fragment resumes, it posts the stored user id and token to the profile endpoint and parses the
 * JSON into a UserInfo. It then caches several fields in shared preferences and copies the name
 * and avatar into the chat SDK's current user. A Handler then fills the header views. The
 * isrefresh flag is set in onResume and cleared in onPause, so refreshUI reloads only while the
 * fragment is in the foreground.
 */
package com.obmemex.qkcar.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.domain.User;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.MyClubActivity;
import com.obmemex.qkcar.activity.MyCollectionActivity;
import com.obmemex.qkcar.activity.MyDetailActivity;
import com.obmemex.qkcar.activity.MyFocusActivity;
import com.obmemex.qkcar.activity.MyLocationActivity;
import com.obmemex.qkcar.activity.MyQKactActivity;
import com.obmemex.qkcar.activity.MyRelaActivity;
import com.obmemex.qkcar.activity.SettingActivity;
import com.obmemex.qkcar.activity.UnBlockActivity;
import com.obmemex.qkcar.model.UserInfo;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmemex.qkcar.util.QKUrl;

public class MeFragment extends BaseFragment {
    @ViewInject(R.id.my_RLA)
    private RelativeLayout mRLA;
    @ViewInject(R.id.title_onebt)
    private ImageView mTitleBack;
    @ViewInject(R.id.title_text)
    private TextView mTitleText;
    @ViewInject(R.id.title_threebt)
    private ImageButton mTitleSet;
    @ViewInject(R.id.my_mylocation_RL)
    private RelativeLayout mLocationRL;
    @ViewInject(R.id.my_myactivity_RL)
    private RelativeLayout mActRL;
    /**
     * Read once in onCreateView from shared preferences; a missing value becomes an empty string
     * and is still sent.
     */
    private String token;
    private String userid;
    /**
     * Latest parsed profile; null until the first successful fetch and replaced by each later one.
     */
    private UserInfo Myinfo;
    @ViewInject(R.id.my_action)
    private LinearLayout mActionLL;
    @ViewInject(R.id.my_club)
    private LinearLayout mClubLL;
    @ViewInject(R.id.my_mycollection_RL)
    private RelativeLayout mCollectionRL;
    @ViewInject(R.id.my_myrela_RL)
    private RelativeLayout mRelRL;
    @ViewInject(R.id.my_myblock_RL)
    private RelativeLayout mBlockRL;
    @ViewInject(R.id.my_head_fc)
    private CircleImageView mImg;
    @ViewInject(R.id.my_clubcount)
    private TextView mClubcount;
    @ViewInject(R.id.my_actioncount)
    private TextView mActioncount;
    @ViewInject(R.id.my_LLA_name)
    private TextView mName;
    @ViewInject(R.id.my_LLA_desc)
    private TextView mInfo;
    /**
     * True only between onResume and onPause.
     */
    private boolean isrefresh;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my, container, false);
        ViewUtils.inject(this, v);
        token = SharedPreferencesUtils.getString(getActivity(), "token", "");
        userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
        initdata();
        initview();
        solve();
        return v;
    }

    /**
     * Reloads on every resume, not just the first; the progress dialog opened here is closed by
     * either callback of httpgetuser.
     */
    public void onResume() {
        super.onResume();
        showPD(getString(R.string.getdata));
        httpgetuser();
        isrefresh = true;
    }

    /**
     * Ignored while paused, so a call made while the screen is in the background sends no request.
     */
    public void refreshUI() {
        if (isrefresh) {
            showPD(getString(R.string.getdata));
            httpgetuser();
        }
    }

    public void onPause() {
        super.onPause();
        isrefresh = false;
    }


    private void initdata() {
    }

    private void initview() {
        mTitleText.setText(getString(R.string.my));
        mTitleBack.setVisibility(View.GONE);
        mTitleSet.setBackgroundResource(R.drawable.set);

    }

    private void solve() {
        mRLA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current profile as a Serializable extra; before the first successful
                // fetch, that extra is null.
                Intent tomydetail = new Intent(getActivity(), MyDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("userinfo", Myinfo);
                tomydetail.putExtras(bundle);
                startActivity(tomydetail);
            }
        });
        mTitleSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toset = new Intent(getActivity(), SettingActivity.class);
                startActivity(toset);
            }
        });
        mActionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tofocus = new Intent(getActivity(), MyFocusActivity.class);
                startActivity(tofocus);
            }
        });
        mLocationRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tolocation = new Intent(getActivity(), MyLocationActivity.class);
                startActivity(tolocation);
            }
        });
        mActRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toact = new Intent(getActivity(), MyQKactActivity.class);
                startActivity(toact);
            }
        });
        mClubLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toclub = new Intent(getActivity(), MyClubActivity.class);
                startActivity(toclub);
            }
        });
        mCollectionRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tocol = new Intent(getActivity(), MyCollectionActivity.class);
                startActivity(tocol);
            }
        });
        mRelRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent torel = new Intent(getActivity(), MyRelaActivity.class);
                startActivity(torel);
            }
        });
        mBlockRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toblock = new Intent(getActivity(), UnBlockActivity.class);
                startActivity(toblock);
            }
        });
    }

    /**
     * Sends userId and appToken as POST form fields to the profile address and reacts in the two
     * callbacks below.
     */
    private void httpgetuser() {
        HttpUtils ahttp = new HttpUtils();
        RequestParams aParams = new RequestParams();
        aParams.addBodyParameter("userId", userid);
        aParams.addBodyParameter("appToken", token);
        ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetInfoAddress, aParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Gson gson = new Gson();
                UserInfo info = null;
                try {
                    // A body that is not valid JSON is logged and leaves info null. An empty body
                    // also yields null from Gson, so both cases land in the failure branch below.
                    info = gson.fromJson(responseInfo.result, UserInfo.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (info == null) {
                    canclePD();
                    showToast(getString(R.string.web_failure));
                    return;
                }
                Myinfo = info;
                // The name, avatar URL, self description and sex are cached under these four keys;
                // nothing in this file reads them back.
                SharedPreferencesUtils.putString(getActivity(), "userName", Myinfo.getUserName());
                SharedPreferencesUtils.putString(getActivity(), "url", Myinfo.getUrl());
                SharedPreferencesUtils.putString(getActivity(), "myinfo", Myinfo.getMyInfo());
                SharedPreferencesUtils.putString(getActivity(), "sex", Myinfo.getSex());
                // Casts the global SDK helper to DemoHXSDKHelper to reach its profile manager,
                // then updates the chat user's nickname and avatar in place.
                User user = ((DemoHXSDKHelper) HXSDKHelper.getInstance()).getUserProfileManager().getCurrentUserInfo();
                user.setNick(Myinfo.getUserName());
                user.setAvatar(Myinfo.getUrl());
                canclePD();
                // The views are filled through handler message 1 rather than directly here.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                canclePD();
                showToast(getString(R.string.web_failure));
            }
        });
    }

    /**
     * Created in a field initializer with no Looper argument, so it posts to the looper of the
     * thread that constructs the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The null check covers a message handled before any profile has loaded.
                    if (Myinfo != null) {
                        mName.setText(Myinfo.getUserName());
                        mInfo.setText(Myinfo.getMyInfo());
                        mClubcount.setText(Myinfo.getClubCount());
                        mActioncount.setText(Myinfo.getMyActionCount());
                        ImageLoader.getInstance().displayImage(Myinfo.getUrl(), mImg, MyCarApp.getInstance().options);
                        Drawable male = getResources().getDrawable(R.drawable.male);
                        Drawable female = getResources().getDrawable(R.drawable.female);
                        // The sex field is matched against two fixed strings, and a match draws
                        // the male or female icon at the right end of the name. setBounds is
                        // required because setCompoundDrawables, unlike its intrinsic-bounds
                        // variant, draws a drawable only at the bounds already set on it. Any
                        // other value leaves the name's compound drawables as they were.
                        if ("男".equals(Myinfo.getSex())) {
                            male.setBounds(0, 0, male.getMinimumWidth(), male.getMinimumHeight());
                            mName.setCompoundDrawables(null, null, male, null);
                        } else if ("女".equals(Myinfo.getSex())) {
                            female.setBounds(0, 0, female.getMinimumWidth(), female.getMinimumHeight());
                            mName.setCompoundDrawables(null, null, female, null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
