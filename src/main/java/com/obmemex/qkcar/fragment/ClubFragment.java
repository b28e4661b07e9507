/*
 * Shows a paged list of clubs fetched by POST and lets the user open a club, create one, or search
 * clubs in two modes. Pull-down and pull-up set the shared page counter index and call
 * httpgetclub. Its callback either clears ClubList for page 1 or appends to it, then messages
 * handler so the adapter redraws and the refresh spinner stops. onResume reloads page 1 and
 * rereads the isprefect flag from shared preferences. Each click handler checks that flag first
 * and shows a tip dialog instead of navigating when it is false.
 */
package com.obmemex.qkcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.ClubDetailActivity;
import com.obmemex.qkcar.activity.CreateClubActivity;
import com.obmemex.qkcar.activity.SearchClubActivity;
import com.obmemex.qkcar.model.Clubitem;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

/**
 * 俱乐部
 */
public class ClubFragment extends BaseFragment {

    /**
     * Tapping this opens the club search with search.type "1". ViewUtils.inject fills this field
     * and the other three in onCreateView.
     */
    @ViewInject(R.id.club_info)
    private TextView mInfo;
    /**
     * Tapping this opens the club search with search.type "2".
     */
    @ViewInject(R.id.club_address)
    private TextView mAddress;
    @ViewInject(R.id.club_creat)
    private TextView mCreate;
    /**
     * The pull-to-refresh list counts its own header row at position 0, so item positions are one
     * ahead of ClubList indexes.
     */
    @ViewInject(R.id.club_pulllist)
    private PullToRefreshListView mListView;

    private View myview;
    /**
     * Read once in initdata from the "token" and "userId" preferences and sent with every request
     * as appToken and userId.
     */
    private String token, userid;
    private MyListAdapter ClubAdapter;
    /**
     * Shared by the adapter, the row click handler and the request callback; a page-1 response
     * replaces its contents and later pages append.
     */
    private ArrayList<Clubitem> ClubList = new ArrayList<Clubitem>();
    /**
     * index is the page number sent as pageModel.pageIndex and size is the page size of 20. For
     * example, after onResume and two pull-ups, index is 3.
     */
    private int index, size = 20;
    /**
     * Stays false until onResume reads it; all four click actions are gated on it.
     */
    private boolean isprefect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_club, container, false);
        // Fills the @ViewInject fields, so it must run before initview and solve, which use them.
        ViewUtils.inject(this, v);
        myview = v;
        initdata();
        initview();
        solve();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to page 1 makes the response replace the whole list instead of appending to
        // it.
        index = 1;
        httpgetclub();
        // Reread on every resume, so a value stored by another screen applies from the next click
        // on.
        isprefect = SharedPreferencesUtils.getBoolean(getActivity(), "isprefect", false);
    }

    private void initdata() {
        token = SharedPreferencesUtils.getString(getActivity(), "token", "");
        userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
        // Starts the first request as soon as the credentials are loaded.
        httpgetclub();
    }

    private void initview() {
        ClubAdapter = new MyListAdapter();
        initindicator();
        mListView.setAdapter(ClubAdapter);
        // OnRefreshListener2 gives separate callbacks for the header pull and the footer pull.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                index = 1;
                httpgetclub();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Moves to the next page before the request; because index is no longer 1, the
                // callback appends rows.
                index++;
                httpgetclub();
            }
        });
    }

    private void solve() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //沒有完善信息則跳出提示
                if (isprefect) {
                    Intent todel = new Intent(getActivity(), ClubDetailActivity.class);
                    // The row id, image URL and join state are passed to the detail screen under
                    // the keys it reads; position - 1 skips the list's header row.
                    todel.putExtra("club.id", ClubList.get(position - 1).getId());
                    todel.putExtra("club.img", ClubList.get(position - 1).getUrl());
                    todel.putExtra("isjoin", ClubList.get(position - 1).getIsJoin());
                    startActivity(todel);
                } else {
                    // Both dialog callbacks are empty, so the dialog only informs the user and
                    // nothing else happens on either button.
                    Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {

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
        mCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isprefect) {
                    Intent todel = new Intent(getActivity(), CreateClubActivity.class);
                    startActivity(todel);
                } else {
                    Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {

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
        mAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isprefect) {
                    Intent tosearch = new Intent(getActivity(), SearchClubActivity.class);
                    tosearch.putExtra("search.type", "2");
                    startActivity(tosearch);
                } else {
                    Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {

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
        mInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isprefect) {
                    Intent tosearch = new Intent(getActivity(), SearchClubActivity.class);
                    tosearch.putExtra("search.type", "1");
                    startActivity(tosearch);
                } else {
                    Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {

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

    /**
     * Reads ClubList directly, so any change to the list must be followed by notifyDataSetChanged,
     * which handler does on message 1.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ClubList.size();
        }

        @Override
        public Object getItem(int position) {
            return ClubList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder h;
            // A new row view is inflated only when none is recycled; the holder caches its three
            // child views in the view's tag.
            if (convertView == null) {
                h = new MyHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_club, null);
                h.name = (TextView) convertView.findViewById(R.id.item_club_texttv);
                h.isjoin = (TextView) convertView.findViewById(R.id.item_club_typetv);
                h.img = (CircleImageView) convertView.findViewById(R.id.item_club_facecv);
                convertView.setTag(h);
            } else {
                h = (MyHolder) convertView.getTag();
            }
            // Uses the shared ImageLoader with the display options held by the application
            // instance.
            ImageLoader.getInstance().displayImage(ClubList.get(position).getUrl(), h.img,
                    MyCarApp.getInstance().options);
            h.name.setText(ClubList.get(position).getName());
            // isJoin is a string code: "0" shows the join label in yellow, "1" shows the exit
            // label, and "2" shows the audit label; the last two are grey.
            if ("0".equals(ClubList.get(position).getIsJoin())) {
                h.isjoin.setText(getString(R.string.club_join));
                h.isjoin.setTextColor(getResources().getColor(R.color.yellow_normal));
                h.isjoin.setBackgroundResource(R.drawable.btn_follow_shape);
            } else if ("1".equals(ClubList.get(position).getIsJoin())) {
                h.isjoin.setText(getString(R.string.club_exit));
                h.isjoin.setTextColor(getResources().getColor(R.color.white_text));
                h.isjoin.setBackgroundResource(R.drawable.btn_follow_gray_shape);
            } else if ("2".equals(ClubList.get(position).getIsJoin())) {
                h.isjoin.setText(getString(R.string.audit));
                h.isjoin.setTextColor(getResources().getColor(R.color.white_text));
                h.isjoin.setBackgroundResource(R.drawable.btn_follow_gray_shape);
            }
            // Set after the background because setBackgroundResource can replace the padding with
            // the drawable's own.
            h.isjoin.setPadding(20, 10, 20, 10);
            return convertView;
        }

        class MyHolder {
            TextView name, isjoin;
            CircleImageView img;
        }

    }

    /**
     * Posts the user id, page size, page index and token to the club list endpoint. It expects a
     * JSON object with a "result" code and a "list" array of club objects.
     */
    private void httpgetclub() {
        HttpUtils ahttp = new HttpUtils();
        RequestParams aParams = new RequestParams();
        aParams.addBodyParameter("userId", userid);
        aParams.addBodyParameter("pageModel.pageSize", String.valueOf(size));
        aParams.addBodyParameter("pageModel.pageIndex", String.valueOf(index));
        aParams.addBodyParameter("appToken", token);
        ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetClubAddress, aParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject regJo;
                        JSONArray regJa;
                        try {
                            regJo = new JSONObject(responseInfo.result);
                            String JSResult = regJo.getString("result");
                            // Only "0" counts as success. Any other code sends message 2, which
                            // stops the spinner and leaves the list unchanged.
                            if ("0".equals(JSResult)) {
                                // For example, page 1 clears the 20 rows shown before, while page
                                // 2 adds up to 20 rows after them.
                                if (index == 1) {
                                    ClubList.clear();
                                }
                                regJa = regJo.getJSONArray("list");
                                for (int i = 0; i < regJa.length(); i++) {
                                    Gson gson = new Gson();
                                    // Each array element is turned back into its JSON text and
                                    // mapped to a Clubitem by Gson.
                                    Clubitem item = gson.fromJson(regJa.get(i).toString(),
                                            Clubitem.class);
                                    ClubList.add(item);
                                }
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                            // Runs after both result branches but is skipped when parsing throws.
                            canclePD();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // getString needs an attached fragment, so a detached fragment returns
                        // here and sends no message.
                        if (getActivity() == null) {
                            return;
                        }
                        showToast(getString(R.string.web_failure));
                        handler.sendEmptyMessage(2);
                    }
                });

    }

    /**
     * Message 1 means ClubList changed: it redraws the rows and ends the refresh. Message 2 only
     * ends the refresh.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ClubAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete();
                    break;
                case 2:
                    mListView.onRefreshComplete();
                    break;
            }
        }

        ;
    };

    /**列表刷新状态设置*/
    private void initindicator() {
        // ======Set properties for OnRefreshListener Label
        ILoadingLayout startLabels = mListView
                .getLoadingLayoutProxy(/* includeStart = */true, /* includeEnd = */false);
        // Labels for the header, shown when the list is pulled down to reload page 1.
        startLabels.setPullLabel(getString(R.string.down_pullrefresh));
        startLabels.setRefreshingLabel(getString(R.string.refreshing));
        startLabels.setReleaseLabel(getString(R.string.to_refresh));

        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(/* includeStart = */false,
                /* includeEnd = */true);
        // Labels for the footer, shown when the list is pulled up to load the next page.
        endLabels.setPullLabel(getString(R.string.up_pullrefresh));
        endLabels.setRefreshingLabel(getString(R.string.refreshing));
        endLabels.setReleaseLabel(getString(R.string.to_refresh));
    }
}
