/*
 * Searches clubs by name or by city, as chosen by the "search.type" extra, and shows the results
 * in a pull-to-refresh list that loads 20 rows a page. Typing switches the right-hand button
 * between a search label and a cancel label. A click on that button either starts a search from
 * page 1 or closes the screen. Every search, pull-down and pull-up goes through httpgetclub, which
 * posts the page index, page size, stored token and query text. It then fills the shared ClubList
 * and reports back through the handler's message codes. Tapping a row opens the club detail screen
 * with that club's id, image and join state.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.Clubitem;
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

/**
 * 搜索俱乐部
 */
public class SearchClubActivity extends BaseActivity {

	@ViewInject(R.id.search_RL) private RelativeLayout mBackRL;// 返回按钮
	@ViewInject(R.id.search_info) private EditText mInfo;// 信息
	@ViewInject(R.id.search_change) private TextView mChange;// 切换按钮
	@ViewInject(R.id.search_pulllist) private PullToRefreshListView mListView;// 可刷新listview
	private String type;// 搜索类型
	private MyListAdapter ClubAdapter;
	/**
	 * Rows of every page loaded so far, shared by the adapter, the row click handler and the
	 * request callback; they are cleared only when page 1 comes back.
	 */
	private ArrayList<Clubitem> ClubList = new ArrayList<Clubitem>();
	private String token;
	private boolean isSearch;// 是否搜索
	/**
	 * 1-based page number sent as pageModel.pageIndex; it is reset to 1 for a new search or a
	 * pull-down and raised by one on each pull-up.
	 */
	private int index;// 页码
	private int size = 20;// 每页数量

	/**
	 * Created on the thread that builds the activity, so the request callbacks hand list and
	 * dialog updates to it by code: 34 shows the progress dialog, 51 closes it, 1 redraws the list
	 * and ends the refresh animation, and 2 only ends the animation.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 34:// 开始加载
				showPD(getString(R.string.getdata), SearchClubActivity.this);
				break;
			case 51:// 加载结束
				canclePD(SearchClubActivity.this);
				break;
			case 1:// 刷新列表
				ClubAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:// 加载出错
				mListView.onRefreshComplete();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ViewUtils.inject(this);
		initdata();
		initview();
		solve();
	}

	@Override
	public void onResume() {
		super.onResume();
		// shown rows keep their page, so a pull-up after coming back adds the page after them
		if (ClubList.isEmpty()) {
			index = 1;
		}

	}

	/**
	 * 初始化数据
	 */
	private void initdata() {
		token = SharedPreferencesUtils.getString(this, "token", "");
		// Expected to be "1" (search by name) or "2" (search by city); any other value leaves the
		// hint unset and sends no filter field.
		type = getIntent().getStringExtra("search.type");
		changehint();
	}

	/**
	 * 初始化控件
	 */
	private void initview() {
		ClubAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(ClubAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				index = 1;
				httpgetclub();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull-up asks for the next page, e.g. after pages 1 and 2 it sends
				// pageIndex=3, and the reply is appended because only page 1 clears the list.
				index = index + 1;
				httpgetclub();
			}

		});
		mInfo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button text doubles as the mode flag read in its click handler: non-empty
				// input shows the search label, while empty input restores the type hint and shows
				// the cancel label.
				if (!TextUtils.isEmpty(mInfo.getText().toString())) {
					mChange.setText(getString(R.string.tosearch));

				} else {
					changehint();
					mChange.setText(getString(R.string.testcancel));
				}
			}
		});
	}

	/**
	 * 更换提示文字
	 */
	private void changehint() {
		if ("1".equals(type)) {
			mInfo.setHint(getString(R.string.search_club_name));
		} else if ("2".equals(type)) {
			mInfo.setHint(getString(R.string.search_club_city));
		}
	}

	/**
	 * 各种点击
	 */
	private void solve() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent todel = new Intent(SearchClubActivity.this, ClubDetailActivity.class);
				// The pull-to-refresh list counts its refresh header as row 0, so the tapped
				// position is one past the ClubList index.
				todel.putExtra("club.id", ClubList.get(position - 1).getId());
				todel.putExtra("club.img", ClubList.get(position - 1).getUrl());
				todel.putExtra("isjoin", ClubList.get(position - 1).getIsJoin());
				startActivity(todel);
			}
		});
		mChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compares against the label set by the text watcher, so a click searches only
				// when there is text and closes the screen when the box is empty.
				if (getString(R.string.tosearch).equals(mChange.getText().toString())) {
					closekey();
					// Only a button search shows the progress dialog; pull-down and pull-up rely
					// on the list's own refresh indicator.
					handler.sendEmptyMessage(34);
					// A new query starts from page 1 so that the reply replaces the old results
					// instead of extending them.
					index = 1;
					httpgetclub();
				} else if (getString(R.string.testcancel).equals(mChange.getText().toString())) {
					finish();
				}
			}
		});
		mBackRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * 搜索俱乐部
	 */
	private void httpgetclub() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("pageModel.pageSize", size + "");
		aParams.addBodyParameter("pageModel.pageIndex", index + "");
		aParams.addBodyParameter("appToken", token);
		// Only one filter field is sent, chosen by type, and the box text is sent as it stands,
		// even when empty.
		if ("1".equals(type)) {
			aParams.addBodyParameter("club.name", mInfo.getText().toString());
		} else if ("2".equals(type)) {
			aParams.addBodyParameter("club.city", mInfo.getText().toString());
		}
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.SearchClubAddress, aParams,
				new RequestCallBack<String>() {
					// 请求成功
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject regJo;
						try {
							regJo = new JSONObject(responseInfo.result);
							LogUtils.i("数据===" + responseInfo.result);
							String JSResult = regJo.getString("result");
							// This is read before result is checked, so any reply lacking a list
							// array ends in the catch block, which sends the same error and close
							// codes.
							JSONArray regJa = regJo.getJSONArray("list");
							if ("0".equals(JSResult)) {
								// Page 1 replaces the rows; any later page appends to them.
								if (index == 1) {
									ClubList.clear();
								}
								for (int i = 0; i < regJa.length(); i++) {
									Gson gson = new Gson();
									Clubitem item = gson.fromJson(regJa.get(i).toString(), Clubitem.class);
									ClubList.add(item);
								}
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(2);
							}
							// Sent after either outcome so that the progress dialog from a button
							// search is closed.
							handler.sendEmptyMessage(51);
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(51);
						}
					}

					// 调用失败
					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure shows a toast and then sends the same error and close
						// codes as a bad reply, so the refresh animation and the dialog still end.
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(51);
					}
				});
	}

	/**
	 * 添加上拉下拉功能
	 */
	private void initindicator() {
		// 设置下拉刷新文本
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh)); // 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.refreshing)); // 刷新时
		startLabels.setReleaseLabel(getString(R.string.to_refresh)); // 下拉达到一定距离时，显示的提示
		// 设置上拉刷新文本
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh)); // 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getString(R.string.refreshing)); // 刷新时
		endLabels.setReleaseLabel(getString(R.string.to_refresh)); // 上拉达到一定距离时，显示的提示
	}

	/**
	 * 俱乐部listview适配器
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
			if (convertView == null) {
				h = new MyHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_club, null);
				h.name = (TextView) convertView.findViewById(R.id.item_club_texttv);
				h.isjoin = (TextView) convertView.findViewById(R.id.item_club_typetv);// 是否加入
				h.img = (CircleImageView) convertView.findViewById(R.id.item_club_facecv);
				convertView.setTag(h);
			} else {
				h = (MyHolder) convertView.getTag();
			}
			// Holder views are reused, so every field is set again for this position on each call.
			ImageLoader.getInstance().displayImage(ClubList.get(position).getUrl(), h.img, MyCarApp.getInstance().options);
			h.name.setText(ClubList.get(position).getName());
			// Join state "0" shows the join label and "1" shows the exit label.
			if ("0".equals(ClubList.get(position).getIsJoin())) {// 未加入
				h.isjoin.setText(getString(R.string.club_join));
			} else if ("1".equals(ClubList.get(position).getIsJoin())) {// 已经加入
				h.isjoin.setText(getString(R.string.club_exit));
			}
			return convertView;
		}

		class MyHolder {
			CircleImageView img;// 俱乐部头像
			TextView name;// 俱乐部名称
			TextView isjoin;// 是否加入该俱乐部
		}
	}
}
