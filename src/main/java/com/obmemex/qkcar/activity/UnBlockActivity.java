/*
 * Shows the current user's block list in a pull-to-refresh list and lets each entry be unblocked.
 * Network callbacks do not touch views directly; they post codes to the handler, which updates the
 * adapter, ends the refresh animation and shows or hides the progress dialog on the main thread.
 * Loading posts the user id and token read in onCreate and replaces the whole list with the parsed
 * reply. An unblock that the server accepts triggers that same load again, so the list is
 * refreshed from the server after each change.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.MyBlock;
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

public class UnBlockActivity extends BaseActivity {

	/**
	 * Message codes the handler switches on; code 1 (list loaded) is used as a bare literal
	 * instead of a named constant.
	 */
	protected static final int MSG_HTTP_FAILURE = 2;
	protected static final int MSG_UNBLOCK_SUCCESS = 3;
	protected static final int MSG_CANCEL_PD = 85;
	protected static final int MSG_SHOW_PD = 51;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.myblock_pulllist)
	private PullToRefreshListView mListView;
	private MyListAdapter BlockAdapter;

	private String myid;
	private String token;
	/**
	 * Shared by the adapter and the load callback; each accepted reply clears it and refills it,
	 * so it holds the latest successful reply rather than accumulated pages.
	 */
	private ArrayList<MyBlock> BlockList = new ArrayList<MyBlock>();
	/**
	 * Page counter: reset to 1 on pull-down and after an unblock, and incremented on pull-up.
	 */
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myblock);
		ViewUtils.inject(this);
		// Both values are read before initdata so the first request carries them; they are sent
		// with every list and unblock request.
		token = SharedPreferencesUtils.getString(this, "token", "");
		myid = SharedPreferencesUtils.getString(this, "userId", "");

		// The request starts before the adapter exists; that works because its results reach the
		// adapter only through the handler, whose messages the main looper processes after
		// onCreate returns and initview has run.
		initdata();
		initview();
		solve();
	}

	private void initdata() {
		showPD(UnBlockActivity.this);
		httpgetblack();
	}
	/**
	 * Created on the main thread, so every case below runs there; this is where views are updated
	 * after network callbacks.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				BlockAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			// Leaves the list as it was and only stops the pull animation.
			case MSG_HTTP_FAILURE:
				mListView.onRefreshComplete();
				break;
			// The progress dialog opened by the unblock click is not dismissed here; the reload's
			// own callback cancels it once the new reply arrives.
			case MSG_UNBLOCK_SUCCESS:
				index = 1;
				httpgetblack();
				break;
			case MSG_SHOW_PD:
				showPD(UnBlockActivity.this);
				break;
			case MSG_CANCEL_PD:
				canclePD(UnBlockActivity.this);
				break;
			default:
				break;
			}
		};
	};

	private void initview() {
		mTitle.setText(R.string.me_myblock);
		BlockAdapter = new MyListAdapter();
		initindicator();
		mListView.getRefreshableView().setDividerHeight(10);
		mListView.setAdapter(BlockAdapter);
		// OnRefreshListener2 gives separate callbacks for pulling from the top and from the
		// bottom; both show a dialog and run the same load, differing only in how index changes.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				showPD(getString(R.string.getdata), UnBlockActivity.this);
				index = 1;
				httpgetblack();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				showPD(getString(R.string.getdata), UnBlockActivity.this);
				index++;
				httpgetblack();
			}
		});
	}

	private void initindicator() {
		// (true, false) selects the top pull-down indicator and (false, true) the bottom pull-up
		// one, so each gets its own labels.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.to_refresh));// 下拉达到一定距离时，显示的提示
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);

		endLabels.setPullLabel(getString(R.string.up_pullrefresh));// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		endLabels.setReleaseLabel(getString(R.string.to_refresh));// 上拉达到一定距离时，显示的提示
	}

	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void httpgetblack() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("userId", myid);
		aParams.addBodyParameter("appToken", token);
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetBlackListAddress, aParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("black---" +responseInfo.result);
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					// A reply counts as success only when its result field is the string "0"; the
					// list is then emptied and rebuilt from the list array, one MyBlock per
					// element via Gson. Example: result "0" with a three-element list leaves
					// exactly three entries.
					if ("0".equals(JSResult)) {
						if (BlockList != null) {
							BlockList.clear();
						}
						JSONArray regJa = regJo.getJSONArray("list");
						for (int i = 0; i < regJa.length(); i++) {
							Gson gson = new Gson();
							MyBlock item = gson.fromJson(regJa.get(i).toString(), MyBlock.class);
							BlockList.add(item);
							
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(MSG_HTTP_FAILURE);
					}
					// Sent in both branches so the dialog closes whether or not the server
					// accepted the request; a non-"0" result keeps the old list on screen.
					handler.sendEmptyMessage(MSG_CANCEL_PD);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_CANCEL_PD);
					handler.sendEmptyMessage(MSG_HTTP_FAILURE);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showToast(getString(R.string.web_failure));
				handler.sendEmptyMessage(MSG_CANCEL_PD);
				handler.sendEmptyMessage(MSG_HTTP_FAILURE);
			}
		});
	}
	/**
	 * Asks the server to unblock the user with the given id for the current user; on result "0"
	 * the handler reloads the list, otherwise only the dialog is closed, with a toast only when
	 * the request itself fails.
	 */
	private void httpcancleblack(final String id) {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("userId", myid);
		aParams.addBodyParameter("appToken", token);
		aParams.addBodyParameter("beUserId", id);
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.CancleBlackAddress, aParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo = new JSONObject(responseInfo.result);
							String JSResult = regJo.getString("result");
							if ("0".equals(JSResult)) {
								handler.sendEmptyMessage(MSG_UNBLOCK_SUCCESS);
							} else {
								handler.sendEmptyMessage(MSG_CANCEL_PD);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(MSG_CANCEL_PD);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(MSG_CANCEL_PD);
					}
				});
	}
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	class MyHolder{
		TextView username;
		TextView unblock;
		CircleImageView img;
	}

	private class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return BlockList.size();
		}

		@Override
		public Object getItem(int position) {
			return BlockList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyHolder holder;
			if (convertView == null) {
				holder = new MyHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_blocklist,null);
				holder.username = (TextView) convertView.findViewById(R.id.item_blocklist_name);
				holder.unblock = (TextView) convertView.findViewById(R.id.item_blocklist_unblock);
				holder.img = (CircleImageView) convertView.findViewById(R.id.item_blocklist_head_fc);
				convertView.setTag(holder);
			}else {
				holder = (MyHolder) convertView.getTag();
			}
			// Each field is set on every call because a recycled row still carries the previous
			// position's content and listener.
			holder.unblock.setBackgroundResource(R.drawable.btn_follow_shape);
			holder.unblock.setPadding(20, 10, 20, 10);
			// A new listener per bind captures this position; on click it reads the list entry at
			// that time, shows the dialog through the handler, then sends the unblock request.
			holder.unblock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(MSG_SHOW_PD);
					httpcancleblack(BlockList.get(position).getId());
				}
			});
			holder.username.setText(BlockList.get(position).getUserName());
			// Loads the avatar asynchronously with the app-wide display options.
			ImageLoader.getInstance().displayImage(BlockList.get(position).getImgUrl(), holder.img,MyCarApp.getInstance().options);
			return convertView;
		}
	}
}
