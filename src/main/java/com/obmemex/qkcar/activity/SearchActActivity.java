/*
 * Searches activities by title or by city, chosen by the "search.type" extra ("1" title, "2"
 * city), and pages the results into a pull-to-refresh list. The field index is the page number
 * sent with a fixed page size of 20: pull-down and the search button reset it to 1, and pull-up
 * adds one before each request. httpgetact posts the query, maps the "list" array with Gson into
 * QkactiList, which the adapter reads directly, and then signals the handler. In the handler, 1
 * redraws the list, 2 only ends the refresh animation, 34 shows the loading dialog and 51
 * dismisses it. Tapping a row opens a detail screen with that item.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.Qkactivityitem;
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

public class SearchActActivity extends BaseActivity {
	@ViewInject(R.id.search_RL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.search_info)
	private EditText mInfo;
	@ViewInject(R.id.search_pulllist)
	private PullToRefreshListView mListView;
	@ViewInject(R.id.search_change)
	private TextView mChange;

	/**
	 * Shared backing list: the request callback fills it, the adapter draws from it, and row
	 * clicks index into it.
	 */
	private ArrayList<Qkactivityitem> QkactiList = new ArrayList<Qkactivityitem>();
	private MyListAdapter QkactiAdapter;
	/**
	 * size never changes; index is 1-based, so after two pull-ups from page 1 the request carries
	 * pageIndex 3 with pageSize 20.
	 */
	private int size = 20, index;
	/**
	 * type is null when the extra is missing; then neither a hint nor a search field is set.
	 */
	private String token, type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ViewUtils.inject(this);
		// initdata must run first because changehint, called from initview, reads type.
		initdata();
		initview();
		solve();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A resume with no rows restarts paging at page 1; shown rows keep their page, so the next
		// pull-up adds the page after them.
		if (QkactiList.isEmpty()) {
			index = 1;
		}
	}

	private void initdata() {
		token = SharedPreferencesUtils
				.getString(SearchActActivity.this, "token",
						"");
		type = getIntent().getStringExtra("search.type");
	}

	private void initview() {
		changehint();
		QkactiAdapter = new MyListAdapter();
		initindicator();
		mListView.setAdapter(QkactiAdapter);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Resetting to page 1 makes the success handler clear the old rows before
						// adding the new ones.
						index = 1;
						httpgetact();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up only moves to the next page number. The success handler adds
						// that page below the earlier ones.
						index += 1;
						httpgetact();
					}
				});
		mInfo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The label set here is what the click handler on mChange compares against, so
				// non-empty text turns it into a search button and empty text into a cancel
				// button.
				if (!TextUtils.isEmpty(mInfo.getText().toString())) {
					mChange.setText(getString(R.string.tosearch));
				} else {
					changehint();
					mChange.setText(getString(R.string.testcancel));
				}
			}
		});
	}

	private void changehint() {
		// Any other type leaves the hint unchanged, and httpgetact then sends no search field.
		if ("1".equals(type)) {
			mInfo.setHint(getString(R.string.search_act_name));
		} else if ("2".equals(type)) {
			mInfo.setHint(getString(R.string.search_act_city));
		}
	}

	private void solve() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent todel = new Intent(SearchActActivity.this, QKActiDelActivity.class);
				Bundle b = new Bundle();
				// the list has a pull-to-refresh header row, hence position - 1
				b.putSerializable("QKAct", QkactiList.get(position - 1));
				todel.putExtras(b);
				startActivity(todel);
			}
		});
		mChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action depends on the button's current label: search closes the keyboard,
				// shows the loading dialog and restarts at page 1; cancel closes the screen.
				if (getString(R.string.tosearch).equals(mChange.getText().toString())) {
					closekey();
					handler.sendEmptyMessage(34);
					index = 1;
					httpgetact();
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

	private void httpgetact() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		// Numbers go as strings, for example "20" and "1".
		aParams.addBodyParameter("pageModel.pageSize", size + "");
		aParams.addBodyParameter("pageModel.pageIndex", index + "");
		aParams.addBodyParameter("appToken", token);
		// The query goes under a field picked by type; pull-to-refresh can send an empty query,
		// because only the button requires text.
		if ("1".equals(type)) {
			aParams.addBodyParameter("part.title", mInfo.getText().toString());
		} else if ("2".equals(type)) {
			aParams.addBodyParameter("part.city", mInfo.getText().toString());
		}

		ahttp.send(HttpRequest.HttpMethod.POST,
				QKUrl.SearchActAddress,
				aParams, new RequestCallBack<String>() {

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							if ("0".equals(JSResult)) {
								// Page 1 replaces the list contents, a later page is added below
								// them. An empty "list" array on page 1 leaves the list empty.
								if (index == 1) {
									QkactiList.clear();
								}
								JSONArray regJa = regJo.getJSONArray("list");
								for (int i = 0; i < regJa.length(); i++) {
									// Each array element is turned back into a JSON string and
									// mapped onto a Qkactivityitem.
									Gson gson = new Gson();
									Qkactivityitem item = gson.fromJson(
											regJa.get(i).toString(), Qkactivityitem.class);
									QkactiList.add(item);
								}
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(2);
							}
							// Sent after 1 or 2 on every successful response, so the loading
							// dialog closes whether or not the result is "0"; the JSON error path
							// does the same.
							handler.sendEmptyMessage(51);
						} catch (JSONException e1) {
							e1.printStackTrace();
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(51);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure only ends the refresh animation; the rows already shown stay
						// as they were.
						handler.sendEmptyMessage(2);
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(51);
					}
				});
	}

	/**
	 * 初始化
	 * */
	private void initindicator() {
		// (true, false) selects the labels of the pull-down header, and (false, true) those of the
		// pull-up footer.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));
		startLabels.setRefreshingLabel(getString(R.string.refreshing));
		startLabels.setReleaseLabel(getString(R.string.to_refresh));
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));
		endLabels.setRefreshingLabel(getString(R.string.refreshing));
		endLabels.setReleaseLabel(getString(R.string.to_refresh));

	}

	/**
	 * Reads QkactiList directly and uses the row position as the item id.
	 */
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyHolder h;
			// A new row is inflated once and its child views are cached in its tag; recycled rows
			// reuse that holder instead of looking the views up again.
			if (convertView == null) {
				h = new MyHolder();
				view = getLayoutInflater().inflate(R.layout.item_qkactivity,
						null);
				h.backimg = (ImageView) view
						.findViewById(R.id.item_qk_backiv);
				h.title = (TextView) view.findViewById(R.id.qkacti_club);
				h.joinnum = (TextView) view.findViewById(R.id.qkacti_people);
				view.setTag(h);
			} else {
				view = convertView;
				h = (MyHolder) view.getTag();
			}
			// For example, a join count of 12 shows as "12 " followed by the localized join text.
			h.joinnum.setText(QkactiList.get(position).getJoinCount() + " "
					+ getString(R.string.join));
			h.title.setText(QkactiList.get(position).getTitle());
			// The image is loaded by the shared image loader with the app-wide display options
			// from MyCarApp.
			ImageLoader.getInstance().displayImage(
					QkactiList.get(position).getUrl(),
					h.backimg, MyCarApp.getInstance().options);
			return view;
		}

		class MyHolder {
			ImageView backimg;
			TextView title;
			TextView joinnum;
		}
	}

	/**
	 * Message codes: 1 redraws the list and ends the refresh, 2 only ends the refresh, 34 shows
	 * the loading dialog, 51 dismisses it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The adapter must be told the list changed before the ListView shows the new
				// rows; onRefreshComplete then hides the pull indicator.
				QkactiAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
				break;
			case 34:
				showPD(getString(R.string.getdata), SearchActActivity.this);
				break;
			case 51:
				canclePD(SearchActActivity.this);
				break;
			}
		}
	};
}
