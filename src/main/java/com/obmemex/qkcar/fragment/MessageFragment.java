/*
 * Shows the user's messages in a pull-to-refresh list that pages through a server endpoint twenty
 * items at a time. The index field holds the 1-based page to fetch. Pulling down or resuming
 * resets it to 1, so the next successful response replaces the list; pulling up increments it, so
 * the response is appended. Network callbacks post to a Handler, which refreshes the adapter and
 * ends the pull animation. Tapping an item opens a detail screen, with the item's fields passed as
 * extras.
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
import com.obmemex.qkcar.activity.MessageDelActivity;
import com.obmemex.qkcar.model.Messageitem;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.RelativeDateFormat;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

public class MessageFragment extends BaseFragment {
    @ViewInject(R.id.message_pulllist)
    private PullToRefreshListView mListView;
    private MyListAdapter MessageAdapter;
    private ArrayList<Messageitem> MessageList = new ArrayList<Messageitem>();
    /**
     * Page number sent as pageModel.pageIndex; it is rolled back when a request for a later page
     * fails.
     */
    private int index;
    /**
     * Page size, sent with every request.
     */
    private int size = 20;
    private String token;
    private String userid;
    private String language;
    private View myview;
    private boolean isprefect;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        ViewUtils.inject(this, v);
        myview = v;
        initdata();
        initview();
        solve();
        return v;
    }

    public void onResume() {
        super.onResume();
        // Resetting to 1 makes the response replace the list instead of being appended to it.
        index = 1;
        httpgetmessage();
    }

    /**
     * Token, user id and language must be set before the request below, because httpgetmessage
     * reads them from these fields. This first request is sent while index still holds its default
     * 0, before onResume sets it to 1.
     */
    private void initdata() {
        token = SharedPreferencesUtils.getString(getActivity(), "token", "");
        userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
        // The locale's language code is sent as the la parameter.
        language = getResources().getConfiguration().locale.getLanguage();
        httpgetmessage();
    }

    private void initview() {
        MessageAdapter = new MyListAdapter();
        initindicator();
        mListView.setAdapter(MessageAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                index = 1;
                httpgetmessage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Moves to the next page; onFailure moves it back if that page fails.
                index++;
                httpgetmessage();
            }
        });
    }

    private void solve() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent todel = new Intent(getActivity(), MessageDelActivity.class);
                // The list reports positions offset by one header row, so position 1 is the first
                // entry of MessageList.
                todel.putExtra("message.status", MessageList.get(position - 1).getStatus());
                todel.putExtra("message.type", MessageList.get(position - 1).getType());
                todel.putExtra("message.info", MessageList.get(position - 1).getInfo());
                todel.putExtra("message.title", MessageList.get(position - 1).getTitle());
                todel.putExtra("message.msgid", MessageList.get(position - 1).getMsgId());
                todel.putExtra("message.clubid", MessageList.get(position - 1).getClubId());
                todel.putExtra("message.userid", MessageList.get(position - 1).getUserId());
                startActivity(todel);
            }
        });
    }

    /**
     * 刷新
     */
    private void httpgetmessage() {
        HttpUtils ahttp = new HttpUtils();
        RequestParams aParams = new RequestParams();
        aParams.addBodyParameter("user.id", userid);
        aParams.addBodyParameter("pageModel.pageSize", size + "");
        aParams.addBodyParameter("pageModel.pageIndex", index + "");
        aParams.addBodyParameter("appToken", token);
        aParams.addBodyParameter("la", language);
        ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetMessageAddress, aParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtils.i("消息---" + responseInfo.result);
                try {
                    JSONObject regJo = new JSONObject(responseInfo.result);
                    String JSResult = regJo.getString("result");
                    // A result of "0" means success. Any other value only ends the refresh
                    // animation and leaves the list unchanged.
                    if ("0".equals(JSResult)) {
                        // Page 1 replaces the list and later pages append to it. Example: after
                        // pages 1 and 2 the list holds up to 40 items, and a pull-down clears it
                        // before adding the new first page.
                        if (index == 1) {
                            MessageList.clear();
                        }
                        JSONArray regJa = regJo.getJSONArray("list");
                        for (int i = 0; i < regJa.length(); i++) {
                            Gson gson = new Gson();
                            // Each array element is turned back into a JSON string and mapped to a
                            // Messageitem by Gson.
                            Messageitem item = gson.fromJson(regJa.get(i).toString(), Messageitem.class);
                            MessageList.add(item);
                        }
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                    // Not reached when JSON parsing throws, because the catch below skips it.
                    canclePD();
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Undoes the increment from a pull-up. A failed page 3 leaves index at 2, so the
                // next pull-up asks for page 3 again. Page 1 is never moved below 1.
                if (index > 1) {
                    index--;
                }
                // getString needs an attached context. A failure that arrives after the fragment
                // has left its activity therefore returns here, with no toast and no
                // refresh-complete message.
                if (getActivity() == null) {
                    return;
                }
                showToast(getString(R.string.web_failure));
                handler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * Message 1 redraws the list and ends the pull animation; message 2 only ends the animation.
     * Both run on the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MessageAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete();
                    break;
                case 2:
                    mListView.onRefreshComplete();
                    break;
            }
        }
    };

    /**
     * 控件化刷新控制器
     */
    private void initindicator() {
        // The first proxy covers only the pull-down header and the second only the pull-up footer,
        // so each can carry its own pull label.
        ILoadingLayout startLabels = mListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.down_pullrefresh));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
        startLabels.setReleaseLabel(getString(R.string.to_refresh));// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel(getString(R.string.up_pullrefresh));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
        endLabels.setReleaseLabel(getString(R.string.to_refresh));// 上拉达到一定距离时，显示的提示
    }

    /**
     * 适配器
     */
    private class MyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return MessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a holder kept in the view's tag, so a reused row keeps the
         * previous item's state for anything not set again below.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHolder h;
            if (convertView == null) {
                h = new MyHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_message, null);
                h.name = (TextView) convertView.findViewById(R.id.item_message_RLA_name);
                h.info = (TextView) convertView.findViewById(R.id.item_message_RLA_desc);
                h.time = (TextView) convertView.findViewById(R.id.item_message_RLB_time);
                h.type = (TextView) convertView.findViewById(R.id.item_message_RLB_type);
                h.img = (CircleImageView) convertView.findViewById(R.id.item_message_RLA_head_fc);
                convertView.setTag(h);
            } else {
                h = (MyHolder) convertView.getTag();
            }
            h.name.setText(MessageList.get(position).getTitle());
            // Type "1" shows a status label for status "0", "1" or "2". Type "0" hides the label
            // but keeps its space. Any other type, or a type "1" item with any other status,
            // leaves the label as the recycled row had it.
            if ("1".equals(MessageList.get(position).getType())) {
                if ("0".equals(MessageList.get(position).getStatus()))
                {
                    h.type.setVisibility(View.VISIBLE);
                    h.type.setText(getString(R.string.message_tip_untreated));}
                else if ("1".equals(MessageList.get(position).getStatus()))
                {
                    h.type.setVisibility(View.VISIBLE);
                    h.type.setText(getString(R.string.message_tip_passed));}
                else if ("2".equals(MessageList.get(position).getStatus()))
                {
                    h.type.setVisibility(View.VISIBLE);
                    h.type.setText(getString(R.string.message_tip_refused));
                }
            } else if ("0".equals(MessageList.get(position).getType())) {
                h.type.setVisibility(View.INVISIBLE);
            }
            h.info.setText(MessageList.get(position).getInfo());
            // The creation date is formatted by RelativeDateFormat using the current locale's
            // language.
            h.time.setText(RelativeDateFormat.format(MessageList.get(position).getCreateDate(), getResources().getConfiguration().locale.getLanguage()));
            return convertView;
        }

        class MyHolder {
            TextView name;
            TextView info;
            TextView type;
            TextView time;
            CircleImageView img;
        }

    }
}
