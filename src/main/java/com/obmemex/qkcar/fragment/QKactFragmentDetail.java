/*
 * Shows a pull-to-refresh list of activity items fetched page by page from the server, and opens a
 * detail screen for a tapped item. onCreateView reads the token and user id from preferences, then
 * httpall posts the first page request. Its callback parses the JSON reply into MyQkactList and
 * sends message 1 or 2 to handler, which redraws MyListAdapter and ends the refresh. Pulling down
 * reloads page 1 and pulling up requests the next page. Tapping a row checks isprefect, which
 * onResume reloads.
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
import com.obmemex.qkcar.model.Qkactivityitem;
import com.obmemex.qkcar.util.Dialog;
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

/**
 * 类描述 团队详情Fragment
 */
public class QKactFragmentDetail extends BaseFragment {

	@ViewInject(R.id.action_pulllist)
	private PullToRefreshListView mListView;// 下拉刷新ListView

	/**
	 * Read in onCreateView before initdata, because httpall sends the token with the first
	 * request.
	 */
	private String token;// 标识
	private String userid;// 用户id
	/**
	 * Reloaded from preferences on every onResume, so a value changed in another screen applies
	 * when the user returns; the item click checks it.
	 */
	private boolean isprefect;// 是否完善信息
	private MyListAdapter ClubAdapter;
	/**
	 * Shared by the adapter and the request callbacks: the callbacks fill it, then the handler
	 * tells the adapter to redraw.
	 */
	private ArrayList<Qkactivityitem> MyQkactList = new ArrayList<Qkactivityitem>();// 请求接口获取的列表
	/**
	 * Sent as pageModel.pageSize and pageModel.pageIndex, with index starting at 1. Example: after
	 * two pull-ups index is 3, so with size 10 the third page of ten items is requested and
	 * appended.
	 */
	private int size = 10; // 分页大小
	private int index = 1; // 页码

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_action_detail, container, false);
		ViewUtils.inject(this, v);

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

	@Override
	public void onResume() {
		super.onResume();
		isprefect = SharedPreferencesUtils.getBoolean(getActivity(), "isprefect", false);
	}

	/**
	 * 
	 * 方法描述: 初始化控件
	 */
	private void initview() {
		ClubAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(ClubAdapter);

		// 设置回调接口
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				index = 1;
					httpall();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 加载更多
				index++;
					httpall();
			}
		});
	}

	/**
	 * 
	 * 方法描述: 初始化指示器
	 */
	private void initindicator() {
		// The argument pair true,false gives the header proxy and false,true the footer, so
		// pull-down and pull-up get their own labels.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);// 初始化头部视图
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.to_refresh));// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);// 初始化底部视图
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		endLabels.setReleaseLabel(getString(R.string.to_refresh));// 上拉达到一定距离时，显示的提示
	}

	/**
	 * 
	 * 方法描述: 所有动态
	 */
	private void httpall() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("appToken", token);
		aParams.addBodyParameter("pageModel.pageSize", String.valueOf(size));
		aParams.addBodyParameter("pageModel.pageIndex", String.valueOf(index));

		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetActAddress, aParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {

					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					// "0" marks success. Page 1 replaces the whole list with its items, a later
					// page is appended. Any other result value leaves the list untouched and only
					// ends the refresh.
					if ("0".equals(JSResult)) {
						if (index == 1)
							MyQkactList.clear();
						JSONArray regJa = regJo.getJSONArray("list");
						for (int i = 0; i < regJa.length(); i++) {
							// Each array element is turned back into JSON text and parsed by Gson
							// into a Qkactivityitem.
							Gson gson = new Gson();
							Qkactivityitem item = gson.fromJson(regJa.get(i).toString(), Qkactivityitem.class);
							MyQkactList.add(item);
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
					canclePD();

				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed body, or a missing "result" or "list" key, lands here and only
					// ends the refresh.
					handler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network or HTTP failure the list is unchanged and only the refresh
				// indicator stops.
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * 
	 * 方法描述: 我的动态
	 */
	private void httpmyclub() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("club.user.id", userid);
		aParams.addBodyParameter("appToken", token);
		aParams.addBodyParameter("pageModel.pageSize", String.valueOf(size));
		aParams.addBodyParameter("pageModel.pageIndex", String.valueOf(index));

		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetMyClubAddress, aParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {

					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					if ("0".equals(JSResult)) {
						if (MyQkactList != null)
							MyQkactList.clear();
						JSONArray regJa = regJo.getJSONArray("list");
						for (int i = 0; i < regJa.length(); i++) {
							Gson gson = new Gson();
							Qkactivityitem item = gson.fromJson(regJa.get(i).toString(), Qkactivityitem.class);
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
	 * Message 1 means the list changed: redraw the rows, then end the pull-to-refresh animation.
	 * Message 2 only ends the animation. The no-argument Handler posts to the looper of the thread
	 * that builds the fragment.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 更新列表
				ClubAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				// 网络出错
				mListView.onRefreshComplete();
				break;

			default:
				break;
			}
		};
	};

	private void solve() {
		// item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// If the user's info is not complete, a notice dialog is shown instead, and both
				// of its buttons do nothing more.
				if (isprefect) {
					Intent todel = new Intent(getActivity(), QKActiDelActivity.class);
					Bundle b = new Bundle();
					// The position counts one header row before the data rows, so position 1 maps
					// to MyQkactList index 0. The item travels to QKActiDelActivity as the
					// Serializable extra "QKAct".
					b.putSerializable("QKAct", MyQkactList.get(position - 1));
					todel.putExtras(b);
					startActivity(todel);
				} else
					Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {
						@Override
						public void confirm() {
						}

						@Override
						public void cancel() {
						}
					});
			}
		});
	}

	/**
	 * 类描述 俱乐部的Adapter
	 */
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyHolder h;
			// Rows are recycled. A new row inflates item_qkactivity and caches its three views in
			// a MyHolder stored as the tag, and a reused row takes that holder back from its tag.
			if (convertView == null) {
				h = new MyHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_qkactivity, null);

				h.backimg = (ImageView) convertView.findViewById(R.id.item_qk_backiv);
				h.title = (TextView) convertView.findViewById(R.id.qkacti_club);
				h.joinnum = (TextView) convertView.findViewById(R.id.qkacti_people);
				convertView.setTag(h);

			} else {
				h = (MyHolder) convertView.getTag();
			}

			// Shows the join count, a space and the join string; e.g. a count of 12 gives "12 "
			// followed by that string.
			h.joinnum.setText(MyQkactList.get(position).getJoinCount() + " " + getString(R.string.join));
			h.title.setText(MyQkactList.get(position).getTitle());
			ImageLoader.getInstance().displayImage(MyQkactList.get(position).getUrl(), h.backimg, MyCarApp.getInstance().options);
			return convertView;
		}

		class MyHolder {

			ImageView backimg;
			TextView title;
			TextView joinnum;
		}
	}

}
