/*
 * Shows either the people the current user follows or the people following them in a
 * pull-to-refresh list, chosen by a "Type" argument of "0" or "1". initdata reads that argument
 * and, for a non-empty type, calls showPD and fires httpfocus or httpfans. Both requests post the
 * user id and token, parse the "Firends" array into Focusitem objects that replace FocusList, and
 * send message 1 or 2 to handler. Each outcome path of both requests calls canclePD. Both refresh
 * directions repeat the same request because no paging is sent. Tapping a row opens
 * PersonalHomeActivity for that user.
 */
package com.obmemex.qkcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.obmemex.qkcar.activity.PersonalHomeActivity;
import com.obmemex.qkcar.model.Focusitem;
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

public class FocusFragmentDetail extends BaseFragment {
	/**
	 * Bundle key written by newInstance and read by initdata.
	 */
	private static final String DataType = "Type";
	@ViewInject(R.id.action_pulllist)
	private PullToRefreshListView mListView;								//下拉布局

	private MyListAdapter FocusAdapter;

	private ArrayList<Focusitem> FocusList = new ArrayList<Focusitem>();
	private String userid;
	/**
	 * Stays null when the fragment has no arguments; then no request runs, either initially or on
	 * refresh.
	 */
	private String type;	// 0我关注的人  1关注我的人
	private String token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_action_detail, container,
				false);
		ViewUtils.inject(this, v);
		
		token = SharedPreferencesUtils.getString(getActivity(), "token", "");
		userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
		initdata();
		initview();
		solve();
		return v;
	}

	private void initdata() {
		Bundle arguments = getArguments();
		if(null != arguments){
			type = arguments.getString(DataType);
		}
		// An empty or missing type skips both showPD and the request.
		if(!TextUtils.isEmpty(type)){
			showPD(getString(R.string.getdata));
			if("0".equals(type)){
				httpfocus();
			}else if("1".equals(type)){
				httpfans();
			}
		}
	}

	private void initview() {
		FocusAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(FocusAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {  
			//下拉刷新  
			@Override  
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {  
				// Pull-down and pull-up make identical calls; each response replaces the whole
				// list.
				if("0".equals(type)){
					httpfocus();
				}else if("1".equals(type)){
					httpfans();
				}
			}  

			//上拉刷新  
			@Override  
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {  
				if("0".equals(type)){
					httpfocus();
				}else if("1".equals(type)){
					httpfans();
				}
			}  
		});  
	}

	private void initindicator() {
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
	 * Used for type "1"; posts to GetFocusedAddress.
	 */
	private void httpfans() {
		HttpUtils ahttp = new HttpUtils();  
		RequestParams aParams = new RequestParams();  
		aParams.addBodyParameter("userId", userid);
		aParams.addBodyParameter("appToken", token);             
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetFocusedAddress ,aParams,new RequestCallBack<String>() {  
			@Override  
			public void onSuccess(ResponseInfo<String> responseInfo) {  
				try {  
					JSONObject regJo=new JSONObject(responseInfo.result);  
					LogUtils.i("数据==="+responseInfo.result);
					String JSResult = regJo.getString("result");    //获取键值  
					// The array is read before the result is checked, so a reply without "Firends"
					// throws and goes to the catch even when result is not "0".
					JSONArray regJa = regJo.getJSONArray("Firends");  
					if ("0".equals(JSResult)) {     
						if(null != FocusList){
							FocusList.clear();
						}
						for (int i = 0; i < regJa.length(); i++) {  
							Gson gson = new Gson();  
							Focusitem item = gson.fromJson(regJa.get(i).toString(), Focusitem.class);  
							FocusList.add(item);
						}  
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
					// Reached on both result branches; the catch and onFailure call canclePD too,
					// pairing it with the showPD in initdata.
					canclePD();
				} catch (JSONException e) {  
					e.printStackTrace();  
					canclePD();
					// Ends the refresh indicator after a parse failure.
					handler.sendEmptyMessage(2);
				}  
			}  
			@Override  
			public void onFailure(HttpException error, String msg) {  
				canclePD();
				handler.sendEmptyMessage(2);
			}  
		});
	}

	/**
	 * Used for type "0"; same body and parsing as httpfans but posts to GetFocusAddress.
	 */
	private void httpfocus() {
		HttpUtils ahttp = new HttpUtils();  
		RequestParams aParams = new RequestParams();  
		aParams.addBodyParameter("userId", userid);
		aParams.addBodyParameter("appToken", token);             
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetFocusAddress ,aParams,new RequestCallBack<String>() {  
			@Override  
			public void onSuccess(ResponseInfo<String> responseInfo) {  
				try {  
					JSONObject regJo=new JSONObject(responseInfo.result);  
					LogUtils.i("数据==="+responseInfo.result);
					String JSResult = regJo.getString("result");    //获取键值  
					JSONArray regJa = regJo.getJSONArray("Firends");  
					if ("0".equals(JSResult)) {     
						if(null != FocusList){
							FocusList.clear();
						}
						for (int i = 0; i < regJa.length(); i++) {  
							Gson gson = new Gson();  
							Focusitem item = gson.fromJson(regJa.get(i).toString(), Focusitem.class);  
							FocusList.add(item);
						}  
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
					canclePD();
				} catch (JSONException e) {  
					e.printStackTrace();  
					canclePD();
					handler.sendEmptyMessage(2);
				}  
			}  
			@Override  
			public void onFailure(HttpException error, String msg) {  
				canclePD();
				handler.sendEmptyMessage(2);
			}  
		});
	}

	/**
	 * Message 1 notifies the adapter and ends the refresh; message 2 only ends it; other codes are
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 更新adapter
				FocusAdapter.notifyDataSetChanged();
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
	 * Reads FocusList live, so rows change only after the handler's notifyDataSetChanged.
	 */
	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return FocusList.size();
		}

		@Override
		public Object getItem(int position) {
			return FocusList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyHolder holder;

			// A new row is inflated only when there is none to recycle; its three views are cached
			// in the tag.
			if (convertView == null) {
				holder = new MyHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_actiondetail, null);
				holder.username = (TextView) convertView.findViewById(R.id.item_actiondetail_RLA_name);
				holder.info = (TextView) convertView.findViewById(R.id.item_actiondetail_RLA_desc);
				holder.img = (CircleImageView) convertView.findViewById(R.id.item_actiondetail_RLA_head_fc);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			
			// Both text fields and the avatar are set on every call, so recycled rows never keep
			// stale values.
			holder.info.setText(FocusList.get(position).getInfo());
			
			holder.username.setText(FocusList.get(position).getUserName());

			// The avatar is loaded through the shared ImageLoader singleton with MyCarApp's
			// display options.
			ImageLoader.getInstance().displayImage(FocusList.get(position).getUrl(),holder.img,MyCarApp.getInstance().options);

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
				// position 含下拉头部，故减一
				String personId = FocusList.get(position -1).getUserId();
				// The tapped row's user id is passed as the "personId" extra.
				Intent intent = new Intent(getActivity(), PersonalHomeActivity.class);
				intent.putExtra("personId", personId);
				startActivity(intent);
			}
		});
	}
	/**
	 * Called on an existing instance, it returns a separate fragment whose arguments carry type
	 * under "Type", which initdata reads later.
	 */
	public FocusFragmentDetail newInstance(String type){
        Bundle bundle = new Bundle();
        bundle.putString(DataType, type);
        FocusFragmentDetail f = new FocusFragmentDetail();
        f.setArguments(bundle);
        return f;
    }
}
