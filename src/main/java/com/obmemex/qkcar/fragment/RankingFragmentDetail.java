/*
 * Fetches one ranking list from the server and shows it in a pull-to-refresh list; tapping a row
 * opens that user's home page. onCreateView reads the type and user id from the arguments and the
 * token from shared preferences, and then calls httprank, which a pull also calls. An answer whose
 * result is "0" replaces RankList and redraws the list. Both the success and failure callbacks end
 * the pull refresh and close the progress dialog.
 */
package com.obmemex.qkcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.PersonalHomeActivity;
import com.obmemex.qkcar.util.QKUrl;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One ranking list, best first: type "1" by fans, "2" by likes received, "3" by posts. */
public class RankingFragmentDetail extends BaseFragment {
	/**
	 * Indexed by type minus one, so type must be "1" to "3": type "2" gives index 1, the likes
	 * text.
	 */
	private static final int[] COUNT_TEXT = { R.string.rank_fans, R.string.rank_likes, R.string.rank_posts };
	@ViewInject(R.id.action_pulllist)
	private PullToRefreshListView mListView;
	/**
	 * Starts empty, so the list shows no rows until the first answer arrives.
	 */
	private JSONArray RankList = new JSONArray();
	private BaseAdapter RankAdapter;
	private String type, userId, token;

	/**
	 * Builds a new fragment with type and userId in its arguments, under the same keys
	 * onCreateView reads back.
	 */
	public RankingFragmentDetail newInstance(String type, String userId) {
		Bundle bundle = new Bundle();
		bundle.putString("Type", type);
		bundle.putString("userId", userId);
		RankingFragmentDetail f = new RankingFragmentDetail();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_action_detail, container, false);
		ViewUtils.inject(this, v);
		type = getArguments().getString("Type");
		userId = getArguments().getString("userId");
		token = SharedPreferencesUtils.getString(getActivity(), "token", "");
		RankAdapter = new MyListAdapter();
		mListView.setAdapter(RankAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				httprank();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts the pull-to-refresh header
				Intent intent = new Intent(getActivity(), PersonalHomeActivity.class);
				// Offset by one for the header, e.g. position 3 reads RankList index 2.
				intent.putExtra("personId", RankList.optJSONObject(position - 1).optString("userId"));
				startActivity(intent);
			}
		});
		// The progress dialog is shown only for the first load; pulls rely on the pull indicator
		// instead.
		showPD(getString(R.string.getdata));
		httprank();
		return v;
	}

	private void httprank() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		params.addBodyParameter("type", type);
		params.addBodyParameter("appToken", token);
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QKUrl.GetRankAddress, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					// Any other result code keeps the list shown before.
					if ("0".equals(regJo.getString("result"))) {
						// The whole list is replaced, not appended, so a pull shows only the
						// latest ranking.
						RankList = regJo.getJSONArray("list");
						RankAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mListView.onRefreshComplete();
				canclePD();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showToast(getString(R.string.web_failure));
				mListView.onRefreshComplete();
				canclePD();
			}
		});
	}

	private class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return RankList.length();
		}

		@Override
		public Object getItem(int position) {
			return RankList.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_actiondetail, null);
			}
			JSONObject rider = RankList.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.item_actiondetail_RLA_name)).setText(
					(position + 1) + ". " + rider.optString("userName"));
			((TextView) convertView.findViewById(R.id.item_actiondetail_RLA_desc)).setText(
					getString(COUNT_TEXT[Integer.parseInt(type) - 1], rider.optString("count")));
			// The avatar loads asynchronously with the app-wide display options.
			ImageLoader.getInstance().displayImage(rider.optString("url"),
					(CircleImageView) convertView.findViewById(R.id.item_actiondetail_RLA_head_fc),
					MyCarApp.getInstance().options);
			return convertView;
		}
	}
}
