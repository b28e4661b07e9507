/*
 * Shows the current user's clubs in a pull-to-refresh list and loads them from the server one page
 * at a time. onCreateView reads the token and user id from shared preferences, starts the first
 * request, then sets up the adapter, refresh labels and row clicks. httpmyclub posts the user id,
 * token, page size and the shared page index. Its callback fills MyClubList and sends message 1 or
 * 2 to handler, which refreshes the adapter and ends the refresh indicator. Pulling down resets
 * the index so the list is replaced; pulling up advances it so rows are appended.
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
import com.obmemex.qkcar.model.MyClubitem;
import com.obmemex.qkcar.util.LogUtils;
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

public class ClubFragmentDetailB extends BaseFragment {
	/**
	 * Set by ViewUtils.inject in onCreateView and null before that call.
	 */
	@ViewInject(R.id.action_pulllist)
	private PullToRefreshListView mListView;								//下拉布局

	private MyListAdapter ClubAdapter;

	/**
	 * Backing list read directly by the adapter; httpmyclub clears it only when index is 1 and
	 * appends otherwise.
	 */
	private ArrayList<MyClubitem> MyClubList = new ArrayList<MyClubitem>();
	private String userid;
	/**
	 * Holds the last item parsed by httpmyclub's loop.
	 */
	private MyClubitem item;
	/**
	 * Sent as pageModel.pageSize; for example, index 3 with size 10 posts pageIndex "3" and
	 * pageSize "10".
	 */
	private int size = 10;       
	/**
	 * One-based page index shared by both refresh directions and read when a response arrives.
	 */
	private int index = 1;       
	private String token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_action_detail, container,
				false);
		// Must run before initview, which dereferences the injected mListView.
		ViewUtils.inject(this, v);
		
		token = SharedPreferencesUtils.getString(getActivity(), "token", "");
		userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
		// initdata only starts the request; initview then creates ClubAdapter, which the handler
		// uses on message 1.
		initdata();
		initview();
		solve();
		return v;
	}

	private void initdata() {
		httpmyclub();
	}

	private void initview() {
		ClubAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(ClubAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {  
			//下拉刷新  
			@Override  
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {  
				// Index 1 makes httpmyclub clear the list before adding the first page.
				index = 1;
				httpmyclub();
			}  

			//上拉刷新  
			@Override  
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {  
				// The next page's rows are appended after those already shown.
				index++;
				httpmyclub();
			}  
		});  
	}

	private void initindicator() {
		// (true, false) selects the pull-down header labels; the (false, true) proxy below selects
		// the pull-up footer.
		ILoadingLayout startLabels = mListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.to_refresh));// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		endLabels.setReleaseLabel(getString(R.string.to_refresh));// 上拉达到一定距离时，显示的提示

	}

	/**
	 * Posts "userId" with paging to GetClubAddress and replaces the whole list on result "0",
	 * whatever the index.
	 */
	private void httpall() {
		HttpUtils ahttp = new HttpUtils();  
		RequestParams aParams = new RequestParams();  
		aParams.addBodyParameter("userId", userid);
		aParams.addBodyParameter("appToken", token);             
		aParams.addBodyParameter("pageModel.pageSize", size+"");    
		aParams.addBodyParameter("pageModel.pageIndex", index+"");  
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetClubAddress ,aParams,new RequestCallBack<String>() {  
			@Override  
			public void onSuccess(ResponseInfo<String> responseInfo) {  
				try {  
					JSONObject regJo=new JSONObject(responseInfo.result);  
					LogUtils.i("浏览="+responseInfo.result);
					String JSResult = regJo.getString("result");    //获取键值  
					if ("0".equals(JSResult)) {     
						if(null != MyClubList){
							MyClubList.clear();
						}
						JSONArray regJa = regJo.getJSONArray("list");  
						for (int i = 0; i < regJa.length(); i++) {  
							Gson gson = new Gson();  
							MyClubitem item = gson.fromJson(regJa.get(i).toString(), MyClubitem.class);  
							MyClubList.add(item);
						}  
						handler.sendEmptyMessage(1);
					} 
					// Reached after any parsed response; a JSONException skips it and sends no
					// message.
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

	private void httpmyclub() {
		HttpUtils ahttp = new HttpUtils();  
		RequestParams aParams = new RequestParams();  
		// This endpoint takes the user id under "club.user.id" rather than "userId".
		aParams.addBodyParameter("club.user.id", userid);
		aParams.addBodyParameter("appToken", token);             
		aParams.addBodyParameter("pageModel.pageSize", size+"");    
		aParams.addBodyParameter("pageModel.pageIndex", index+"");  
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetMyClubAddress ,aParams,new RequestCallBack<String>() {  
			@Override  
			public void onSuccess(ResponseInfo<String> responseInfo) {  
				try {  
					JSONObject regJo=new JSONObject(responseInfo.result);  
					LogUtils.i("我的="+responseInfo.result);
					String JSResult = regJo.getString("result");    //获取键值  
					// Result "0" means success; any other value sends message 2, which stops the
					// indicator and leaves the list unchanged.
					if ("0".equals(JSResult)) {     
						// Page 1 replaces the rows; page 2 or later, for example after one
						// pull-up, appends up to size more.
						if(1 == index){
							MyClubList.clear();
						}
						JSONArray regJa = regJo.getJSONArray("list");  
						for (int i = 0; i < regJa.length(); i++) {  
							Gson gson = new Gson();  
							item = gson.fromJson(regJa.get(i).toString(), MyClubitem.class);  
							MyClubList.add(item);
						}  
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
					canclePD();
				} catch (JSONException e) {  
					e.printStackTrace();  
					// A malformed response still sends message 2 so the refresh indicator does not
					// keep spinning.
					handler.sendEmptyMessage(2);
				}  
			}  
			@Override  
			public void onFailure(HttpException error, String msg) {  
				handler.sendEmptyMessage(2);
			}  
		});
	}

	/**
	 * Message 1 notifies the adapter and then ends the refresh; message 2 only ends it; other
	 * codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 更新adapter
				ClubAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reads MyClubList live, so every change to the list is followed by message 1 to notify it.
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

			// A new row is inflated only when there is none to recycle; its views are cached in a
			// MyHolder tag.
			if (convertView == null) {
				holder = new MyHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_club, null);
				holder.username = (TextView) convertView.findViewById(R.id.item_club_texttv);
				holder.info = (TextView) convertView.findViewById(R.id.item_club_typetv);
				holder.img = (CircleImageView) convertView.findViewById(R.id.item_club_facecv);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			
			// Status "0", "1" and "2" map to three audit strings; any other status leaves a
			// recycled row's earlier text.
			if("0".equals(MyClubList.get(position).getStatus())){
				holder.info.setText(getString(R.string.audit));
			}else if("1".equals(MyClubList.get(position).getStatus())){
				holder.info.setText(getString(R.string.audit_through));
			}else if("2".equals(MyClubList.get(position).getStatus())){
				holder.info.setText(getString(R.string.audit_not));
			}
			
			holder.username.setText(MyClubList.get(position).getName());

			// The avatar is loaded by the ImageLoader singleton using the shared options from
			// MyCarApp.
			ImageLoader.getInstance().displayImage(MyClubList.get(position).getUrl(),holder.img,MyCarApp.getInstance().options);

			return convertView;
		}

		class MyHolder {
			TextView username;
			TextView info;
			CircleImageView img;

		}
	}
	
	private void solve() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped club's id, join flag and image URL to ClubDetailActivity.
				Intent intent = new Intent(getActivity(), ClubDetailActivity.class);// 社团详情
				
				// position 含下拉头部，故减一
				intent.putExtra("club.id", MyClubList.get(position -1).getId());
				intent.putExtra("isjoin", MyClubList.get(position -1).getIsJoin());
				intent.putExtra("club.img", MyClubList.get(position -1).getUrl());
				// Always "0" from this list.
				intent.putExtra("isSelf", "0");
				startActivity(intent);
			}
		});
	}
}
