/*
 * Shows the current user's own activity list, page by page, in a pull-to-refresh list, and opens a
 * detail screen when a row is tapped. httpmyact posts the user id, token and paging values, parses
 * the "list" array with Gson into MyQkactList, and then signals the main-thread handler. The
 * handler redraws the adapter and closes the refresh indicator. Pulling down reloads page 1 and
 * replaces the list. Pulling up asks for the next page and appends it. MyQkactList is the one
 * store shared by the network callback, the adapter and the click listener.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.QKActiDelActivity;
import com.obmemex.qkcar.model.MyQkactivityitem;
import com.obmemex.qkcar.model.Qkactivityitem;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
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

public class QKactFragmentDetailB extends BaseFragment {

	/**
	 * Filled by ViewUtils.inject in onCreateView, so it is null until then and every method that
	 * touches it runs after injection.
	 */
	@ViewInject(R.id.action_pulllist)
	private PullToRefreshListView mListView;
	private MyListAdapter ClubAdapter;
	/**
	 * Adapter position p shows element p, but the ListView reports the same row as p + 1 because
	 * of the refresh header.
	 */
	private ArrayList<MyQkactivityitem> MyQkactList = new ArrayList<MyQkactivityitem>();
	private String token;
	private String userid;
	/**
	 * Page size sent with every request: page 1 asks for up to 10 items, page 2 for the next 10,
	 * and so on.
	 */
	private int size = 10;
	/**
	 * One-based page number. It is reset to 1 on pull-down and raised on pull-up, and the success
	 * callback tests it to decide between replacing and appending.
	 */
	private int index = 1;
	/**
	 * Default false when the preference was never written. It is re-read on every resume, so a
	 * value saved by another screen is seen on return.
	 */
	private boolean isprefect;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_action_detail,
				container, false);
		// Must run before initview and solve, because both dereference the injected mListView.
		ViewUtils.inject(this, v);
		// Read before initdata because httpmyact sends token and userid as request parameters.
		token = SharedPreferencesUtils.getString(getActivity(), "token", "");
		userid = SharedPreferencesUtils.getString(getActivity(), "userId", "");
		initdata();
		initview();
		solve();
		return v;
	}

	private void initdata() {
		httpmyact();
	}

	@Override
	public void onResume() {
		super.onResume();
		isprefect = SharedPreferencesUtils.getBoolean(getActivity(),
				"isprefect", false);
	}

	private void initview() {

		ClubAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(ClubAdapter);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Restarting at page 1 makes the success callback clear MyQkactList, so a
						// pull-down replaces the list instead of adding duplicates.
						index = 1;
						httpmyact();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// After two pull-ups index is 3, and the request asks for the third page
						// of 10, which is appended to the rows already shown.
						index++;
						httpmyact();
					}
				});
	}

	/**
	 * getLoadingLayoutProxy(true, false) addresses only the top header and (false, true) only the
	 * bottom footer, so each end gets its own pull label.
	 */
	private void initindicator() {
		ILoadingLayout startLabels = mListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));
		startLabels.setRefreshingLabel(getString(R.string.refreshing));
		startLabels.setReleaseLabel(getString(R.string.to_refresh));
		ILoadingLayout endLabels = mListView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));
		endLabels.setRefreshingLabel(getString(R.string.refreshing));
		endLabels.setReleaseLabel(getString(R.string.to_refresh));
	}

	/**
	 * Message 1 means the list changed: redraw and stop refreshing. Message 2 means nothing new:
	 * just stop refreshing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ClubAdapter.notifyDataSetChanged();
				// Without this the pull indicator keeps spinning and further pulls are not
				// delivered.
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
			}
		}
	};

	/*****
	 * http service
	 ********/

	private void httpall() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("appToken", token);
		aParams.addBodyParameter("pageModel.pageSize", size + "");
		aParams.addBodyParameter("pageModel.pageIndex", index + "");
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetActAddress, aParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							LogUtils.i("我的活动=" + responseInfo.result);
							if ("0".equals(JSResult)) {
								if (MyQkactList != null) {
									MyQkactList.clear();
								}
								JSONArray regJa = regJo.getJSONArray("list");
								for (int i = 0; i < regJa.length(); i++) {
									Gson gson = new Gson();
									MyQkactivityitem item = gson.fromJson(
											regJa.get(i).toString(),
											MyQkactivityitem.class);
									MyQkactList.add(item);
								}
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

	/**
	 * Each call builds a new HttpUtils. The callback is the only place that changes MyQkactList,
	 * and every outcome sends message 1 or 2 so the refresh indicator is closed.
	 */
	private void httpmyact() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("part.user.id", userid);
		aParams.addBodyParameter("appToken", token);
		aParams.addBodyParameter("pageModel.pageSize", size + "");
		aParams.addBodyParameter("pageModel.pageIndex", index + "");
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetMyActivityAddress, aParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							// The server marks success with result "0". Any other value leaves the
							// list untouched and only ends the refresh.
							if ("0".equals(JSResult)) {
								// Only the first page replaces the data. Later pages are added
								// after the existing items.
								if (index == 1) {
									MyQkactList.clear();
								}
								JSONArray regJa = regJo.getJSONArray("list");
								for (int i = 0; i < regJa.length(); i++) {
									Gson gson = new Gson();
									MyQkactivityitem item = gson.fromJson(
											regJa.get(i).toString(),
											MyQkactivityitem.class);
									MyQkactList.add(item);
								}
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(2);
							}
							canclePD();

						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed body still sends message 2, so the indicator does not
							// stay open.
							handler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendEmptyMessage(2);
					}
				});
	}

	/*****
	 * 事件
	 ********/

	private void solve() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent todel = new Intent(getActivity(), QKActiDelActivity.class);
				Bundle b = new Bundle();

				// position is offset by the list's refresh header
				Qkactivityitem act = new Qkactivityitem();
				// Subtracting 1 maps the clicked row back to its list index, because the header
				// takes ListView position 0.
				MyQkactivityitem myAct = MyQkactList.get(position - 1);
				// The detail screen receives a Qkactivityitem, so five fields of the user's item
				// are copied into a new one.
				act.setCreateDate(myAct.getCreateDate());
				act.setId(myAct.getId());
				act.setJoinCount(myAct.getJoinCount());
				act.setTitle(myAct.getTitle());
				act.setUrl(myAct.getUrl());

				// Sent under the "QKAct" key, the same key QKactiFragment uses when it opens
				// QKActiDelActivity.
				b.putSerializable("QKAct", act);
				todel.putExtras(b);
				startActivity(todel);
			}
		});
	}

	/*****
	 * Adapter
	 ********/
	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return MyQkactList.size();
		}

		@Override
		public Object getItem(int position) {
			return MyQkactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids because the list items carry no separate id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder h;
			// A recycled row already holds its child views in the tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				h = new MyHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_qkactivity, null);
				h.backimg = (ImageView) convertView
						.findViewById(R.id.item_qk_backiv);
				h.title = (TextView) convertView
						.findViewById(R.id.qkacti_club);
				h.joinnum = (TextView) convertView
						.findViewById(R.id.qkacti_people);

				convertView.setTag(h);
			} else {
				h = (MyHolder) convertView.getTag();
			}

			// A join count of 12 is shown as "12 " followed by the localized join string.
			h.joinnum.setText(MyQkactList.get(position).getJoinCount() + " "+getString(R.string.join));
			h.title.setText(MyQkactList.get(position).getTitle());
			// Loads the cover image from the item's url into the recycled ImageView, using the
			// shared display options held by MyCarApp.
			ImageLoader.getInstance().displayImage(
					MyQkactList.get(position).getUrl(), h.backimg,
					MyCarApp.getInstance().options);

			return convertView;
		}

		class MyHolder {
			ImageView backimg;
			TextView title, joinnum;
		}
	}

}
