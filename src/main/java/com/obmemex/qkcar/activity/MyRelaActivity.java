/*
 * Shows the signed-in user's own community posts in a paged pull-to-refresh list, where each row
 * can be liked, unliked, deleted or opened in a detail screen. onCreate reads the token and user
 * id from shared preferences, starts fetching page 1, then builds the list and click handlers.
 * httpcircle posts the paging parameters and parses the JSON reply into Communityitem objects in
 * ComList, which MyListAdapter renders. Network callbacks change ComList and then post numbered
 * messages to the handler, which refreshes the adapter, ends the pull animation, refetches, or
 * shows and hides the progress dialog. The isTop flag lets only one like or unlike request run at
 * a time.
 */
package com.obmemex.qkcar.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.BaseBack;
import com.obmemex.qkcar.model.Communityimagelist;
import com.obmemex.qkcar.model.Communityitem;
import com.obmemex.qkcar.util.GridViewUtils;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.RelativeDateFormat;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.obmemex.qkcar.view.MyGridView;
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

public class MyRelaActivity extends BaseActivity
{
// -----------------------------------------------------------------------------
    @ViewInject(R.id.title_backRL)
    private RelativeLayout mBackRL;

    @ViewInject(R.id.title_text)
    private TextView mTitleTv;

    @ViewInject(R.id.title_threebt)
    private ImageButton mRelaBtn;

    @ViewInject(R.id.my_act_pulllist)
    private PullToRefreshListView mListView;

    /**
     * Created in initview. The handler's message 1 uses it, and that message cannot be handled
     * until onCreate returns on the main thread, so the adapter exists by then even though
     * initdata starts the request first.
     */
    private MyListAdapter ComAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_act);
        // Must run after setContentView and before initview and solve, because those use the
        // fields bound by @ViewInject.
        ViewUtils.inject(this);
        initdata();
        initview();
        solve();
    }

    // -----------------------------------------------------------------------------
    private String token;
    private String myid;
    /**
     * Missing preferences fall back to empty strings, which are still sent to the server as they
     * are. The progress dialog shown here is dismissed in httpcircle's callbacks.
     */
    private void initdata(){
        token = SharedPreferencesUtils.getString(this, "token", "");
        myid = SharedPreferencesUtils.getString(this, "userId", "");
        showPD(getString(R.string.getdata),this);
        httpcircle();
    }

    // -----------------------------------------------------------------------------
    private void initview(){
        mTitleTv.setText(getString(R.string.my_fabu));
        mRelaBtn.setBackgroundResource(R.drawable.relacamera);
        ComAdapter = new MyListAdapter();
        initindicator();
        // The divider height is in pixels and leaves a 10-pixel gap between posts.
        mListView.getRefreshableView().setDividerHeight(10);
        mListView.setAdapter(ComAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                showPD(getString(R.string.getdata),MyRelaActivity.this);
                // Resetting to page 1 makes onSuccess clear ComList before adding items, so
                // pulling down replaces the list instead of extending it.
                index = 1;
                httpcircle();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                showPD(getString(R.string.getdata),MyRelaActivity.this);
                // Pulling up asks for the next page, and its items are appended. For example,
                // after two pull-ups the request sends pageIndex 3 with pageSize 10.
                index++;
                httpcircle();
            }
        });
    }

    // -----------------------------------------------------------------------------
    private ArrayList<Communityitem> ComList = new ArrayList<Communityitem>();
    /**
     * size is sent as pageModel.pageSize and index as pageModel.pageIndex. index starts at 1 and
     * only changes through the pull listeners.
     */
    private int size = 10;
    private int index = 1;

    /**
     * Message codes: 1 redraws the list and ends the pull animation, 2 only ends the animation, 3
     * refetches the current page, 4 shows the progress dialog, and 5 dismisses it.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                ComAdapter.notifyDataSetChanged();
                mListView.onRefreshComplete();
                break;
            case 2:
                mListView.onRefreshComplete();
                break;
            case 3:
                httpcircle();
                break;
            case 4:
                showPD(MyRelaActivity.this);
                break;
            case 5:
                canclePD(MyRelaActivity.this);
            }
        }
    };

    // -----------------------------------------------------------------------------
    private void httpcircle()
    {
        HttpUtils ahttp = new HttpUtils();
        final RequestParams aParams = new RequestParams();
        // userId and beuserId both carry the signed-in user's id.
        aParams.addBodyParameter("userId", myid);
        aParams.addBodyParameter("beuserId", myid);
        aParams.addBodyParameter("appToken", token);
        aParams.addBodyParameter("pageModel.pageSize", size + "");
        aParams.addBodyParameter("pageModel.pageIndex", index + "");
        ahttp.send(HttpRequest.HttpMethod.POST,
                QKUrl.ToGetMyPostAddress,
                aParams, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        try
                        {
                            JSONObject regJo = new JSONObject(responseInfo.result);
                            String JSResult = regJo.getString("result");
                            // A result of "0" counts as success. Any other value leaves ComList
                            // unchanged and only stops the refresh animation.
                            if ("0".equals(JSResult))
                            {
                                if (ComList != null)
                                {
                                    // The list is cleared only for page 1, and only after the
                                    // reply arrives, so the old rows stay visible while the
                                    // request is pending.
                                    if (1 == index)
                                    {
                                        ComList.clear();
                                    }
                                }
                                JSONArray regJa = regJo.getJSONArray("List");
                                for (int i = 0; i < regJa.length(); i++)
                                {
                                    // Each array element is turned back into a JSON string and
                                    // mapped by Gson onto Communityitem. The element's fields must
                                    // match that class.
                                    Gson gson = new Gson();
                                    Communityitem item = gson.fromJson(regJa.get(i).toString(),
                                            Communityitem.class);
                                    ComList.add(item);
                                }
                                handler.sendEmptyMessage(1);
                            }
                            else
                            {
                                handler.sendEmptyMessage(2);
                            }
                            // The progress dialog is dismissed directly here, while messages 1 and
                            // 2 handle the list redraw and the pull animation.
                            canclePD(MyRelaActivity.this);
                        }
                        catch (JSONException e)
                        {
                            // This runs on malformed JSON or a missing "result" or "List" key. It
                            // dismisses the progress dialog and ends the pull animation.
                            e.printStackTrace();
                            canclePD(MyRelaActivity.this);
                            handler.sendEmptyMessage(2);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        showToast(getString(R.string.web_failure));
                        canclePD(MyRelaActivity.this);
                        handler.sendEmptyMessage(2);
                    }
                });
    }

    // -----------------------------------------------------------------------------
    private void httpdel(String id, int position)
    {
        // Deletes one post by its friendId. position is the adapter index captured when the delete
        // label was tapped.
        HttpUtils bhttp = new HttpUtils();
        final RequestParams bParams = new RequestParams();
        bParams.addBodyParameter("friendId", id);
        LogUtils.i("删除id" + id);
        bParams.addBodyParameter("appToken", token);
        bhttp.send(HttpRequest.HttpMethod.POST,
                QKUrl.DeletePostAddress,
                bParams, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        LogUtils.i("- -"+responseInfo.result);
                        Gson agson = new Gson();
                        // The reply is mapped onto BaseBack, and only its result field is checked.
                        BaseBack aBaseBack = agson.fromJson(responseInfo.result, BaseBack.class);
                        if ("0".equals(aBaseBack.getResult()))
                        {
                            // On success the row at the captured index is removed locally, so the
                            // list updates without a refetch.
                            ComList.remove(position);
                            handler.sendEmptyMessage(1);
                        }
                        // Sent on every successful reply, whatever the result, to dismiss the
                        // dialog that message 4 opened when delete was tapped.
                        handler.sendEmptyMessage(5);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        showToast(getString(R.string.web_failure));
                        handler.sendEmptyMessage(5);
                    }
                });
    }

    // -----------------------------------------------------------------------------
    private boolean isaction;

    private void httpcancleaction(String id, int position)
    {
        // Sends the user's id and the given id as friend.user.id and friend.beuser.id.
        HttpUtils chttp = new HttpUtils();
        final RequestParams cParams = new RequestParams();
        cParams.addBodyParameter("friend.user.id", myid);
        cParams.addBodyParameter("friend.beuser.id", id);
        cParams.addBodyParameter("appToken", token);
        chttp.send(HttpRequest.HttpMethod.POST,
                QKUrl.CancleFocusAddress,
                cParams, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        isaction = true;
                        // On success message 3 refetches the current page through httpcircle, so
                        // the list reflects the change.
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        isaction = true;
                        showToast(getString(R.string.web_failure));
                    }
                });
    }

    // -----------------------------------------------------------------------------
    // true while no like request is pending
    private boolean isTop = true;

    private void httpaddtop(String id, int position)
    {
        // Marks the post at position as liked. The click handler must clear isTop before calling
        // this, and both callbacks set it back to true.
        HttpUtils dhttp = new HttpUtils();
        final RequestParams dParams = new RequestParams();
        dParams.addBodyParameter("userId", myid);
        dParams.addBodyParameter("friendId", id);
        dParams.addBodyParameter("appToken", token);
        dhttp.send(HttpRequest.HttpMethod.POST,
                QKUrl.AddTopAddress,
                dParams, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        // The change is applied locally instead of refetching. topCount must be a
                        // decimal string; for example, "5" becomes "6".
                        ComList.get(position).setIsTop("1");
                        String topcount = ComList.get(position).getTopCount();
                        ComList.get(position).setTopCount(
                                String.valueOf(Integer.valueOf(topcount) + 1));
                        isTop = true;
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        isTop = true;
                        showToast(getString(R.string.web_failure));
                    }
                });
    }

    // -----------------------------------------------------------------------------
    private void httpcancletop(String id, int position)
    {
        HttpUtils ehttp = new HttpUtils();
        final RequestParams eParams = new RequestParams();
        eParams.addBodyParameter("userId", myid);
        eParams.addBodyParameter("friendId", id);
        eParams.addBodyParameter("appToken", token);
        ehttp.send(HttpRequest.HttpMethod.POST,
                QKUrl.CancleTopAddress,
                eParams, new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        // Same as the like path but in reverse: isTop becomes "0" and the count
                        // drops by one, for example from "6" to "5".
                        ComList.get(position).setIsTop("0");
                        String topcount = ComList.get(position).getTopCount();
                        ComList.get(position).setTopCount(
                                String.valueOf(Integer.valueOf(topcount) - 1));
                        isTop = true;
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        isTop = true;
                        showToast(getString(R.string.web_failure));
                    }
                });
    }

    // -----------------------------------------------------------------------------
    private void initindicator(){
        // The proxy for (true, false) styles the pull-down header, and the proxy for (false, true)
        // styles the pull-up footer.
        ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.down_pullrefresh));// 刚下拉时显示的提示
        startLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
        startLabels.setReleaseLabel(getString(R.string.to_refresh));// 下来达到一定距离时

        // 设置上拉刷新文本
        ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getString(R.string.up_pullrefresh));// 刚上拉时显示的提示
        endLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
        endLabels.setReleaseLabel(getString(R.string.to_refresh));// 上拉达到一定距离时
    }    
    
    // ----------------------------------------------------------------------------- 
    private void solve(){
        mBackRL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent tocom = new Intent(MyRelaActivity.this, ComDetailActivity.class);
                // PullToRefreshListView adds its loading header as row 0 of the inner ListView, so
                // list positions are one ahead of ComList. Tapping the first post gives position
                // 1, which maps to index 0.
                comitem = ComList.get(position - 1);
                Bundle bundle = new Bundle();
                // Passes the whole post to the detail screen under the key "ComDeatil", spelled as
                // written. Communityitem must be Serializable for this call.
                bundle.putSerializable("ComDeatil", comitem);
                tocom.putExtras(bundle);
                startActivity(tocom);
            }
        });
        mRelaBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent topost = new Intent(MyRelaActivity.this, MyPostActivity.class);
                startActivity(topost);
            }
        });
    }    
    
    /**
     * 定义一个listview适配器
     */
    private class MyListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return ComList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return ComList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Kept so the photo grid's click listener below can use the row position, because that
            // listener's own position parameter refers to the tapped photo instead.
            final int theposition = position;
            MyHolder holder = null;
            // Standard view holder pattern: a row is inflated and its views are looked up only
            // once, then cached in the row's tag for reuse.
            if (convertView == null)
            {
                holder = new MyHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_community, null);
                holder.avater = (CircleImageView) convertView
                        .findViewById(R.id.item_community_RLA_head_fc);
                holder.username = (TextView) convertView
                        .findViewById(R.id.item_community_RLA_name);
                holder.time = (TextView) convertView.findViewById(R.id.item_community_RLA_time);
                holder.info = (TextView) convertView.findViewById(R.id.item_community_info);
                holder.likenum = (TextView) convertView
                        .findViewById(R.id.item_community_RLB_liketv);
                holder.comnum = (TextView) convertView
                        .findViewById(R.id.item_community_RLB_commenttv);
                holder.isattention = (TextView) convertView
                        .findViewById(R.id.item_community_attention);
                holder.likepic = (ImageView) convertView
                        .findViewById(R.id.item_community_RLB_likeiv);
                holder.compic = (ImageView) convertView
                        .findViewById(R.id.item_community_RLB_commentiv);
                holder.pic = (MyGridView) convertView.findViewById(R.id.item_community_pic);
                convertView.setTag(holder);
            }
            else
            {
                holder = (MyHolder) convertView.getTag();
            }
            // Every bind rewrites all of the row's fields, because a recycled convertView may
            // still show another post's data.
            ImageLoader.getInstance().displayImage(ComList.get(position).getImgUrl(),
                    holder.avater, MyCarApp.getInstance().options);
            holder.username.setText(ComList.get(position).getUserName());
            holder.time.setText(RelativeDateFormat.format(ComList.get(position).getCreateDate(),
                    getResources().getConfiguration().locale.getLanguage()));
            holder.info.setText(ComList.get(position).getMsg());
            holder.likenum.setText(ComList.get(position).getTopCount());
            holder.comnum.setText(ComList.get(position).getDiscussCount());
            // Only "1" shows the liked icon. Any other value shows the plain icon.
            if ("1".equals(ComList.get(position).getIsTop()))
            {
                holder.likepic.setBackgroundResource(R.drawable.liked);
            }
            else
            {
                holder.likepic.setBackgroundResource(R.drawable.like);
            }
            holder.likepic.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // "0" sends a like and "1" sends an unlike. A tap is ignored while another
                    // like request is pending, or if isTop holds any other value. Clearing isTop
                    // before the request blocks double taps until the callback resets it.
                    if ("0".equals(ComList.get(position).getIsTop()) && isTop)
                    {
                        isTop = false;
                        httpaddtop(ComList.get(position).getFriendId(), position);
                    }
                    else if ("1".equals(ComList.get(position).getIsTop()) && isTop)
                    {
                        isTop = false;
                        httpcancletop(ComList.get(position).getFriendId(), position);
                    }
                }
            });
            // On this screen the attention label is reused as a delete button. The padding is in
            // pixels.
            holder.isattention.setText(R.string.delete);
            holder.isattention.setTextColor(getResources().getColor(R.color.yellow_normal));
            holder.isattention.setPadding(20, 10, 20, 10);
            holder.isattention.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Message 4 shows the progress dialog before the request starts, and httpdel's
                    // callbacks dismiss it with message 5.
                    handler.sendEmptyMessage(4);
                    httpdel(ComList.get(position).getFriendId(), position);
                }
            });
            // getPhotoList must not be null. An empty list hides the grid, which also clears a
            // grid left over from a recycled row.
            if (ComList.get(position).getPhotoList().size() != 0)
            {
                holder.pic.setVisibility(View.VISIBLE);
                // A new grid adapter is built on every bind, so the grid always shows this row's
                // photos. Its layout is updated after the adapter is set.
                MyGridAdapter ga = new MyGridAdapter(ComList.get(position).getPhotoList());
                holder.pic.setAdapter(ga);
                GridViewUtils.updateGridViewLayoutParams(holder.pic, 3);
                // Tapping any photo opens the same detail screen as tapping the row. It uses
                // theposition directly because the grid has no header offset.
                holder.pic.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        Intent tocom = new Intent(MyRelaActivity.this, ComDetailActivity.class);
                        comitem = ComList.get(theposition);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ComDeatil", comitem);
                        tocom.putExtras(bundle);
                        startActivity(tocom);
                    }
                });
            }
            else
            {
                holder.pic.setVisibility(View.GONE);
            }
            return convertView;
        }

        class MyHolder
        {
            CircleImageView avater;
            TextView username;
            TextView time;
            TextView info;
            TextView likenum;
            TextView comnum;
            ImageView likepic;
            ImageView compic;
            TextView isattention;
            MyGridView pic;
        }
    }    
    
    /**
     * 九宫格适配器
     */
    private class MyGridAdapter extends BaseAdapter
    {
        /**
         * Holds the photo list of one post. getItem returns the image URL string, not the
         * Communityimagelist object.
         */
        private ArrayList<Communityimagelist> myphotolist;

        public MyGridAdapter(ArrayList<Communityimagelist> list)
        {
            this.myphotolist = list;
        }

        @Override
        public int getCount()
        {
            return myphotolist.size();
        }

        @Override
        public Object getItem(int position)
        {
            return myphotolist.get(position).getImgUrl();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MyGridHolder h;
            if (convertView == null)
            {
                h = new MyGridHolder();
                convertView = getLayoutInflater().inflate(R.layout.gd_photo, null);
                h.mypic = (ImageView) convertView.findViewById(R.id.gd_photo);
                convertView.setTag(h);
            }
            else
            {
                h = (MyGridHolder) convertView.getTag();
            }
            // The ImageView's tag stores the URL last loaded into it. A recycled cell that already
            // shows this URL is not reloaded.
            if (h.mypic.getTag() == null
                    || !myphotolist.get(position).getImgUrl().equals(h.mypic.getTag()))
            {
                ImageLoader.getInstance().displayImage(myphotolist.get(position).getImgUrl(),
                        h.mypic, MyCarApp.getInstance().options);
                h.mypic.setTag(myphotolist.get(position).getImgUrl());
            }
            // The cast requires gd_photo's parent in gd_photo.xml to be a LinearLayout. Setting
            // the same width and height makes every photo cell square.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) h.mypic
                    .getLayoutParams();
            params.width = MyCarApp.getInstance().getW();
            params.height = MyCarApp.getInstance().getW();
            h.mypic.setLayoutParams(params);
            return convertView;
        }
    }

    /**
     * Caches a grid cell's single ImageView in the cell's tag, so recycled cells skip the
     * findViewById lookup.
     */
    class MyGridHolder
    {
        ImageView mypic;
    }
    /**
     * Holds the last tapped post just long enough to put it into the detail screen's Intent.
     */
    private Communityitem comitem;
}
