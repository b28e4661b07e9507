/*
 * Takes a Communityitem from the intent, builds a header from it, and places the header above a
 * pull-to-refresh list of comments loaded from the server. Paging state is shared between the pull
 * callbacks and httpdiscuss: pulling down sets index to 1 and a successful reply replaces the
 * list, while pulling up moves to the next page and appends. Posting a comment and collecting the
 * post both POST the token and user id kept in shared preferences. A successful comment bumps the
 * local count and reloads page 1, and that reload's callback closes the progress dialog the send
 * button opened.
 */
package com.obmemex.qkcar.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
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
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.Communityimagelist;
import com.obmemex.qkcar.model.Communityitem;
import com.obmemex.qkcar.model.Discussitem;
import com.obmemex.qkcar.util.GridViewUtils;
import com.obmemex.qkcar.util.QKUrl;
import com.obmemex.qkcar.util.RelativeDateFormat;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.obmemex.qkcar.view.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A community post (extra "ComDeatil"): the post, its comments, a comment box, and collect. */
public class ComDetailActivity extends BaseActivity {
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitleTv;
	@ViewInject(R.id.title_righttv)
	private TextView mCollectTv;
	@ViewInject(R.id.comdetail_pulllist)
	private PullToRefreshListView mListView;
	@ViewInject(R.id.comdetail_edit)
	private EditText mEdit;
	@ViewInject(R.id.comdetail_send)
	private Button mSend;

	private Communityitem comitem;
	/**
	 * Backing list of MyListAdapter. It is cleared only when a page-1 reply succeeds, so the old
	 * rows stay visible until new ones arrive.
	 */
	private ArrayList<Discussitem> DisList = new ArrayList<Discussitem>();
	private MyListAdapter DisAdapter;
	private TextView mComNum;
	private String token, myid;
	/**
	 * size is the page size, index is the page number counted from 1, and discussCount is the
	 * local copy of the comment count. For example, a post showing 3 shows 4 after one successful
	 * comment.
	 */
	private int size = 10, index = 1, discussCount;
	/**
	 * Starts false every time the screen opens, because the post's stored collected state is not
	 * read here. It becomes true only after a successful collect.
	 */
	private boolean iscollect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comdetail);
		ViewUtils.inject(this);
		// The extra key must match the sender's spelling "ComDeatil" exactly.
		comitem = (Communityitem) getIntent().getSerializableExtra("ComDeatil");
		token = SharedPreferencesUtils.getString(this, "token", "");
		myid = SharedPreferencesUtils.getString(this, "userId", "");
		initview();
		solve();
		// The dialog opened here is closed by httpdiscuss's callbacks.
		showPD(getString(R.string.getdata), this);
		httpdiscuss();
	}

	private void initview() {
		mTitleTv.setText(R.string.comdetail);
		mCollectTv.setText(R.string.collect);
		View head = getLayoutInflater().inflate(R.layout.item_community, null);
		ImageLoader.getInstance().displayImage(comitem.getImgUrl(),
				(CircleImageView) head.findViewById(R.id.item_community_RLA_head_fc), MyCarApp.getInstance().options);
		((TextView) head.findViewById(R.id.item_community_RLA_name)).setText(comitem.getUserName());
		((TextView) head.findViewById(R.id.item_community_RLA_time)).setText(RelativeDateFormat.format(
				comitem.getCreateDate(), getResources().getConfiguration().locale.getLanguage()));
		((TextView) head.findViewById(R.id.item_community_info)).setText(comitem.getMsg());
		((TextView) head.findViewById(R.id.item_community_RLB_liketv)).setText(comitem.getTopCount());
		head.findViewById(R.id.item_community_RLB_likeiv).setBackgroundResource(
				"1".equals(comitem.getIsTop()) ? R.drawable.liked : R.drawable.like);
		mComNum = (TextView) head.findViewById(R.id.item_community_RLB_commenttv);
		// Integer.valueOf throws NumberFormatException when the server's count is not a number, so
		// the post must carry a numeric discussCount.
		discussCount = Integer.valueOf(comitem.getDiscussCount());
		mComNum.setText(comitem.getDiscussCount());
		// The header reuses the community list row layout, so the follow, block and report
		// controls are hidden here.
		head.findViewById(R.id.item_community_attention).setVisibility(View.GONE);
		head.findViewById(R.id.item_community_RLB_blacktv).setVisibility(View.GONE);
		head.findViewById(R.id.item_community_RLB_reporttv).setVisibility(View.GONE);
		MyGridView grid = (MyGridView) head.findViewById(R.id.item_community_pic);
		if (comitem.getPhotoList().size() != 0) {
			grid.setAdapter(new MyGridAdapter(comitem.getPhotoList()));
			GridViewUtils.updateGridViewLayoutParams(grid, 3);
		} else {
			grid.setVisibility(View.GONE);
		}
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		mListView.getRefreshableView().addHeaderView(head);
		DisAdapter = new MyListAdapter();
		mListView.setAdapter(DisAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				index = 1;
				httpdiscuss();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				index++;
				httpdiscuss();
			}
		});
	}

	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed even when the text is rejected.
				closekey();
				// Blank-only input is rejected by the trimmed check, but the untrimmed text is
				// what gets sent.
				if (TextUtils.isEmpty(mEdit.getText().toString().trim())) {
					showToast(getString(R.string.content_hint_empty));
				} else {
					showPD(ComDetailActivity.this);
					httpadddiscuss(mEdit.getText().toString());
				}
			}
		});
		mCollectTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once collected, further taps do nothing; there is no un-collect path on this
				// screen.
				if (!iscollect) {
					showPD(ComDetailActivity.this);
					httpcollect();
				}
			}
		});
	}

	private void httpdiscuss() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("friendId", comitem.getFriendId());
		params.addBodyParameter("appToken", token);
		params.addBodyParameter("pageModel.pageSize", size + "");
		params.addBodyParameter("pageModel.pageIndex", index + "");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QKUrl.GetDiscussAddress, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					if ("0".equals(regJo.getString("result"))) {
						// Only page 1 clears the list, so later pages append after the rows
						// already loaded.
						if (1 == index) {
							DisList.clear();
						}
						JSONArray regJa = regJo.getJSONArray("list");
						for (int i = 0; i < regJa.length(); i++) {
							// Each array element is turned back into a string and parsed by Gson
							// as one Discussitem.
							DisList.add(new Gson().fromJson(regJa.get(i).toString(), Discussitem.class));
						}
						DisAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after a successful reply, a non-"0" result and a JSON error alike, so the
				// refresh spinner and dialog always finish on this path.
				mListView.onRefreshComplete();
				canclePD(ComDetailActivity.this);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showToast(getString(R.string.web_failure));
				mListView.onRefreshComplete();
				canclePD(ComDetailActivity.this);
			}
		});
	}

	private void httpadddiscuss(String info) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("discuss.user.id", myid);
		params.addBodyParameter("discuss.friendCircle.id", comitem.getFriendId());
		params.addBodyParameter("discuss.info", info);
		params.addBodyParameter("appToken", token);
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QKUrl.DiscussAddress, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The dialog is not closed here on success. The httpdiscuss reload started below
				// closes it.
				if (isok(responseInfo.result)) {
					mEdit.setText("");
					// Pre-increment updates the field before display, for example 3 becomes "4".
					mComNum.setText(String.valueOf(++discussCount));
					// Reloading from page 1 clears the list and brings in the new comment.
					index = 1;
					httpdiscuss();
				} else {
					showError(ComDetailActivity.this, getString(R.string.OperationFailed));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				canclePD(ComDetailActivity.this);
				showToast(getString(R.string.web_failure));
			}
		});
	}

	private void httpcollect() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("collection.user.id", myid);
		params.addBodyParameter("collection.friendCircle.id", comitem.getFriendId());
		params.addBodyParameter("appToken", token);
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QKUrl.ToCollectionAddress, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (isok(responseInfo.result)) {
					iscollect = true;
					mCollectTv.setText(R.string.collected);
					showSuc(ComDetailActivity.this, getString(R.string.collected));
				} else {
					showError(ComDetailActivity.this, getString(R.string.OperationFailed));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				canclePD(ComDetailActivity.this);
				showToast(getString(R.string.web_failure));
			}
		});
	}

	/**
	 * True only when the JSON has result "0". Malformed JSON or a missing "result" key makes
	 * org.json throw JSONException, which gives false.
	 */
	private static boolean isok(String result) {
		try {
			return "0".equals(new JSONObject(result).getString("result"));
		} catch (JSONException e) {
			return false;
		}
	}

	private class MyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return DisList.size();
		}

		@Override
		public Object getItem(int position) {
			return DisList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list supplies one. Every field is set again below, so no
			// old comment's data remains.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_comment, null);
			}
			Discussitem item = DisList.get(position);
			ImageLoader.getInstance().displayImage(item.getImgUrl(),
					(CircleImageView) convertView.findViewById(R.id.item_comment_head), MyCarApp.getInstance().options);
			((TextView) convertView.findViewById(R.id.item_comment_name)).setText(item.getUserName());
			((TextView) convertView.findViewById(R.id.item_comment_time)).setText(RelativeDateFormat.format(
					item.getCreateDate(), getResources().getConfiguration().locale.getLanguage()));
			((TextView) convertView.findViewById(R.id.item_comment_info)).setText(item.getInfo());
			return convertView;
		}
	}

	private class MyGridAdapter extends BaseAdapter {
		private ArrayList<Communityimagelist> myphotolist;

		MyGridAdapter(ArrayList<Communityimagelist> list) {
			myphotolist = list;
		}

		@Override
		public int getCount() {
			return myphotolist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the image URL string, not the Communityimagelist entry itself.
			return myphotolist.get(position).getImgUrl();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gd_photo, null);
			}
			ImageView pic = (ImageView) convertView.findViewById(R.id.gd_photo);
			ImageLoader.getInstance().displayImage(myphotolist.get(position).getImgUrl(), pic, MyCarApp.getInstance().options);
			// The cast holds only while the gd_photo ImageView sits inside a LinearLayout in that
			// layout. Width and height both take getW(), making each photo square.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pic.getLayoutParams();
			params.width = MyCarApp.getInstance().getW();
			params.height = MyCarApp.getInstance().getW();
			pic.setLayoutParams(params);
			return convertView;
		}
	}
}
