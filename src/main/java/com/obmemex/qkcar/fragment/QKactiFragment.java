/*
 * Shows every activity in a pull-to-refresh list and offers create, search-by-address and
 * search-by-info buttons. Each request runs inside a progress dialog: message 34 opens it before
 * httpgetactivity posts the token, and message 51 closes it from each callback path. A response is
 * parsed into QkactiList, which replaces the whole list. Pulling either way repeats the same full
 * reload. Every tap is gated by the isprefect preference, which is re-read on resume. When it is
 * false, a tap only shows the tip_perfect dialog instead of opening another screen.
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
import com.obmemex.qkcar.activity.CreateActActivity;
import com.obmemex.qkcar.activity.QKActiDelActivity;
import com.obmemex.qkcar.activity.SearchActActivity;
import com.obmemex.qkcar.model.Qkactivityitem;
import com.obmemex.qkcar.util.Dialog;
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

public class QKactiFragment extends BaseFragment {
	@ViewInject(R.id.qkactivity_pulllist)
	private PullToRefreshListView mListView;
	private MyListAdapter QkactiAdapter;

	/**
	 * These three text views act as buttons, and solve gives each one a click listener.
	 */
	@ViewInject(R.id.qkactivity_creat)
	private TextView mCreate;
	@ViewInject(R.id.qkactivity_address)
	private TextView mAddress;
	@ViewInject(R.id.qkactivity_info)
	private TextView mInfo;

	private String token;

	/**
	 * Shared by the network callback, the adapter and the row click listener. Each successful
	 * response replaces its contents entirely.
	 */
	private ArrayList<Qkactivityitem> QkactiList = new ArrayList<Qkactivityitem>();
	/**
	 * Read only in onResume, which runs after onCreateView. Every click therefore sees the value
	 * as of the last return to this screen, and false when the preference is absent.
	 */
	private boolean isprefect;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_qkactivity, container,
				false);
		ViewUtils.inject(this, v);
		initdata();
		initview();
		solve();
		return v;
	}

	private void initdata() {
		token = SharedPreferencesUtils.getString(getActivity(), "token", "");
		// The progress message is queued before the request starts, and each success,
		// parse-failure and attached-failure path queues 51 to dismiss it.
		handler.sendEmptyMessage(34);
		httpgetactivity();
	}

	private void initview() {

		QkactiAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(QkactiAdapter);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down reloads the whole list, with the same progress dialog as the
						// first load.
						handler.sendEmptyMessage(34);
						httpgetactivity();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up sends no page number, so it also reloads and replaces the full
						// list rather than appending.
						handler.sendEmptyMessage(34);
						httpgetactivity();
					}
				});
	}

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
	 * 事件
	 * */
	private void solve() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a row opens the detail screen only when isprefect is true.
				if (isprefect) {
					Intent todel = new Intent(getActivity(),
							QKActiDelActivity.class);
					Bundle b = new Bundle();
					// position is offset by the list's refresh header
					b.putSerializable("QKAct", QkactiList.get(position - 1));
					todel.putExtras(b);
					startActivity(todel);
				} else {
					// Both listener methods are empty, so either dialog button just closes the tip
					// and leaves the fragment unchanged.
					Dialog.showRadioDialog(getActivity(),
							getString(R.string.tip_perfect),
							new Dialog.DialogClickListener() {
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
					Intent todel = new Intent(getActivity(),
							CreateActActivity.class);
					startActivity(todel);
				} else {
					Dialog.showRadioDialog(getActivity(),
							getString(R.string.tip_perfect),
							new Dialog.DialogClickListener() {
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
					Intent tosearch = new Intent(getActivity(),
							SearchActActivity.class);
					// The address button passes search.type "2" and the info button passes "1", so
					// SearchActActivity can tell the two entry points apart.
					tosearch.putExtra("search.type", "2");
					startActivity(tosearch);
				} else {
					Dialog.showRadioDialog(getActivity(),
							getString(R.string.tip_perfect),
							new Dialog.DialogClickListener() {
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
					Intent tosearch = new Intent(getActivity(),
							SearchActActivity.class);
					tosearch.putExtra("search.type", "1");
					startActivity(tosearch);
				} else {
					Dialog.showRadioDialog(getActivity(),
							getString(R.string.tip_perfect),
							new Dialog.DialogClickListener() {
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

	@Override
	public void onResume() {
		super.onResume();
		// Re-read here so that a value changed in another screen takes effect as soon as this
		// fragment is visible again.
		isprefect = SharedPreferencesUtils.getBoolean(getActivity(),
				"isprefect", false);
	}

	/***
	 * handler
	 ***/
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				QkactiAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
				break;

			case 34:
				showPD(getString(R.string.getdata));
				break;
			case 51:
				canclePD();
				break;
			}

		}
	};

	/**
	 * http service
	 * */

	private void httpgetactivity() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		// Only the token is posted, with no paging fields, so each response is treated as the
		// complete list.
		aParams.addBodyParameter("appToken", token);
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetActAddress, aParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							LogUtils.i("请求数据==" + responseInfo.result);
							// Result "0" marks success. Any other result keeps the old rows and
							// only stops the indicator.
							if ("0".equals(JSResult)) {
								if (QkactiList != null) {
									QkactiList.clear();
								}
								JSONArray regJa = regJo.getJSONArray("list");
								for (int i = 0; i < regJa.length(); i++) {
									Gson gson = new Gson();
									Qkactivityitem item = gson.fromJson(
											regJa.get(i).toString(),
											Qkactivityitem.class);
									QkactiList.add(item);
								}
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(2);
							}
							// Reached after both the success and the non-zero branch, so the
							// progress dialog opened by message 34 is always closed here.
							handler.sendEmptyMessage(51);
						} catch (JSONException e) {
							e.printStackTrace();
							// A body that is not valid JSON still ends the refresh and closes the
							// dialog.
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(51);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// If the fragment is no longer attached, getString would throw
						// IllegalStateException, so the callback returns before touching
						// resources.
						if (getActivity() == null) {
							return;
						}
						handler.sendEmptyMessage(2);
						// The toast is shown between ending the refresh and closing the progress
						// dialog.
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(51);
					}
				});
	}

	/***
	 * adapter
	 ***/

	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return QkactiList.size();
		}

		@Override
		public Object getItem(int position) {
			return QkactiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, since the adapter has no other stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder h;
			// Rows are inflated once, and the holder kept in the tag lets recycled rows skip
			// findViewById.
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
			// For example, 8 participants show as "8 " plus the localized join label.
			h.joinnum.setText(QkactiList.get(position).getJoinCount() + " "+getString(R.string.join));
			h.title.setText(QkactiList.get(position).getTitle());
			ImageLoader.getInstance().displayImage(
					QkactiList.get(position).getUrl(), h.backimg, MyCarApp.getInstance().options);

			return convertView;
		}

		class MyHolder {
			ImageView backimg;
			TextView title, joinnum;
		}
	}
}
