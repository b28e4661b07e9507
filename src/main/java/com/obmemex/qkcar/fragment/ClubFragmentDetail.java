/*
 * Shows a paged pull-to-refresh list of clubs from the same club endpoint as ClubFragment, 10 rows
 * per page, and opens ClubDetailActivity for a tapped row. token and userid are read in
 * onCreateView before the first call to httpall, which posts them with the page fields. The
 * httpall callback clears MyClubList on page 1 and appends otherwise, then messages handler to
 * redraw and stop the spinner. A second loader, httpmyclub, posts to the my-club endpoint and
 * replaces the list on every success. Row taps here are not gated by any profile flag, and the
 * list loads when the view is created.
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
import com.obmemex.qkcar.model.Clubitem;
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
 * 俱乐部列表
 */
public class ClubFragmentDetail extends BaseFragment {

    /**
     * The pull-to-refresh list reports its header row as position 0, so taps are shifted by one
     * against MyClubList.
     */
    @ViewInject(R.id.action_pulllist)
    private PullToRefreshListView mListView;

    private MyListAdapter ClubAdapter;
    private String token, userid;
    /**
     * Backing list for the adapter. httpall appends to it or replaces it depending on index;
     * httpmyclub always replaces it.
     */
    private ArrayList<Clubitem> MyClubList = new ArrayList<Clubitem>();
    /**
     * index starts at 1, so the first httpall response clears the list before filling it. size
     * gives 10 rows per page.
     */
    private int size = 10, index = 1;
    /**
     * Holds the last row parsed by httpall; httpmyclub uses its own local variable of the same
     * name instead.
     */
    private Clubitem item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_action_detail, container, false);
        ViewUtils.inject(this, v);
        // The preferences are read before initdata because httpall sends both values with its
        // first request.
        token = SharedPreferencesUtils.getString(getActivity(), "token", "");
        userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
        initdata();
        initview();
        solve();
        return v;
    }

    private void initdata() {
        httpall();
    }

    private void initview() {
        ClubAdapter = new MyListAdapter();
        initindicator();
        mListView.setAdapter(ClubAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down goes back to page 1 so the next response replaces the list.
                index = 1;
                httpall();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up asks for the next page, which the callback appends.
                index++;
                httpall();
            }
        });
    }

    /**列表刷新状态设置*/
    private void initindicator() {
        ILoadingLayout startLabels = mListView
                .getLoadingLayoutProxy(/* includeStart = */true, /* includeEnd = */false);
        startLabels.setPullLabel(getString(R.string.down_pullrefresh));
        startLabels.setRefreshingLabel(getString(R.string.refreshing));
        startLabels.setReleaseLabel(getString(R.string.to_refresh));

        // Footer labels shown when the list is pulled up to load more.
        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getString(R.string.up_pullrefresh));
        endLabels.setRefreshingLabel(getString(R.string.refreshing));
        endLabels.setReleaseLabel(getString(R.string.to_refresh));
    }

    /**
     * Posts the user id, token, page size and page index to the club list endpoint. It expects a
     * JSON object with a "result" code and a "list" array.
     */
    private void httpall() {
        HttpUtils ahttp = new HttpUtils();
        RequestParams aParams = new RequestParams();
        aParams.addBodyParameter("userId", userid);
        aParams.addBodyParameter("appToken", token);
        aParams.addBodyParameter("pageModel.pageSize", String.valueOf(size));
        aParams.addBodyParameter("pageModel.pageIndex", String.valueOf(index));
        ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetClubAddress, aParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject regJo;
                        JSONArray regJa;
                        try {
                            regJo = new JSONObject(responseInfo.result);
                            String JSResult = regJo.getString("result");
                            if ("0".equals(JSResult)) {
                                // For example, after one pull-up index is 2, so the response's
                                // rows are added after the 10 already shown instead of replacing
                                // them.
                                if (index == 1) {
                                    MyClubList.clear();
                                }
                                regJa = regJo.getJSONArray("list");
                                for (int i = 0; i < regJa.length(); i++) {
                                    Gson gson = new Gson();
                                    // Each element is reparsed from its JSON text by Gson and kept
                                    // in the item field before being added.
                                    item = gson.fromJson(regJa.get(i).toString(),
                                            Clubitem.class);
                                    MyClubList.add(item);
                                }
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                            // Runs for both result codes but not when parsing throws.
                            canclePD();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure only ends the refresh; the list and index stay as they
                        // were.
                        handler.sendEmptyMessage(2);
                    }
                });
    }

    /**
     * Same request shape as httpall, but the user id is sent as club.user.id to the my-club
     * endpoint.
     */
    private void httpmyclub() {
        HttpUtils ahttp = new HttpUtils();
        RequestParams aParams = new RequestParams();
        aParams.addBodyParameter("club.user.id", userid);
        aParams.addBodyParameter("appToken", token);
        aParams.addBodyParameter("pageModel.pageSize", String.valueOf(size));
        aParams.addBodyParameter("pageModel.pageIndex", String.valueOf(index));
        ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetMyClubAddress, aParams,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject regJo;
                        JSONArray regJa;
                        try {
                            regJo = new JSONObject(responseInfo.result);
                            String JSResult = regJo.getString("result");
                            if ("0".equals(JSResult)) {
                                // MyClubList is created at its declaration, so this clears it on
                                // every successful response whatever index is; each page replaces
                                // the one before.
                                if (MyClubList != null) {
                                    MyClubList.clear();
                                }
                                regJa = regJo.getJSONArray("list");
                                for (int i = 0; i < regJa.length(); i++) {
                                    Gson gson = new Gson();
                                    Clubitem item = gson.fromJson(regJa.get(i).toString(),
                                            Clubitem.class);
                                    MyClubList.add(item);
                                }
                                // Only a "0" result sends a message. A different code or a parse
                                // error sends none from this method.
                                handler.sendEmptyMessage(1);
                            }
                            canclePD();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        handler.sendEmptyMessage(2);
                    }
                });
    }

    private void solve() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ClubDetailActivity.class);
                // position - 1 maps the tapped row past the header to its MyClubList entry. Id,
                // join state and image URL go to the detail screen under its keys.
                intent.putExtra("club.id", MyClubList.get(position - 1).getId());
                intent.putExtra("isjoin", MyClubList.get(position - 1).getIsJoin());
                intent.putExtra("club.img", MyClubList.get(position - 1).getUrl());
                startActivity(intent);

            }
        });

    }

    /**
     * Reads MyClubList directly, so rows change only after handler calls notifyDataSetChanged.
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MyClubList.size();
        }

        @Override
        public Object getItem(int position) {
            return MyClubList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder holder;
            // Inflates a row only when no recycled view is given; the holder saved in the tag
            // caches the three child views.
            if (convertView == null) {
                holder = new MyHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_club, null);
                holder.username = (TextView) convertView
                        .findViewById(R.id.item_club_texttv);
                holder.info = (TextView) convertView
                        .findViewById(R.id.item_club_typetv);
                holder.img = (CircleImageView) convertView
                        .findViewById(R.id.item_club_facecv);
                convertView.setTag(holder);
            } else {
                holder = (MyHolder) convertView.getTag();
            }
            // Maps the isJoin codes "0", "1" and "2" to the join, exit and audit labels. Only the
            // text changes, not the colour or background.
            if ("0".equals(MyClubList.get(position).getIsJoin())) {
                holder.info.setText(getString(R.string.club_join));
            } else if ("1".equals(MyClubList.get(position).getIsJoin())) {
                holder.info.setText(getString(R.string.club_exit));
            } else if ("2".equals(MyClubList.get(position).getIsJoin())) {
                holder.info.setText(getString(R.string.audit));
            }
            holder.username.setText(MyClubList.get(position).getName());
            // Loaded with the shared ImageLoader and the application's display options.
            ImageLoader.getInstance().displayImage(
                    MyClubList.get(position).getUrl(), holder.img,
                    MyCarApp.getInstance().options);
            return convertView;
        }

        class MyHolder {
            TextView username, info;
            CircleImageView img;
        }
    }

    /**
     * Message 1 means MyClubList changed: it redraws the rows and ends the refresh. Message 2 only
     * ends the pull-to-refresh animation.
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
        };
    };
}
