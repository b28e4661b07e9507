/*
 * Shows another user's profile page: their name, info, follow count and avatar in a header, and a
 * pull-to-refresh list of community posts with like toggles and photo grids. initdata reads the
 * stored token and own user id and the target's "OtherId" extra, then posts the profile request; a
 * successful reply fills the header and sends message 3 to the handler. Network callbacks and
 * refresh listeners report back through handler message codes. The isTop flag is shared by every
 * row and lets only one like or unlike request run at a time. Pull-down resets the page index to
 * 1, and pull-up advances it.
 */
package com.obmemex.qkcar.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.Communityimagelist;
import com.obmemex.qkcar.model.Communityitem;
import com.obmemex.qkcar.model.UserInfo;
import com.obmemex.qkcar.util.GridViewUtils;
import com.obmemex.qkcar.util.RelativeDateFormat;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.obmemex.qkcar.view.MyGridView;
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
import com.obmemex.qkcar.util.QKUrl;

public class OtherActivity extends BaseActivity {


	/**
	 * Post last opened from a photo grid; it is kept only to be serialized into the detail
	 * screen's intent.
	 */
	private Communityitem comitem;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.other_circlrphone)
	private CircleImageView mAvater;
	@ViewInject(R.id.other_name)
	private TextView mName;
	@ViewInject(R.id.other_info)
	private TextView mInfo;
	@ViewInject(R.id.other_attention)
	private TextView mAttentionCount;
	@ViewInject(R.id.other_fans)
	private TextView mFansCount;
	@ViewInject(R.id.other_toattention)
	private TextView mToAttention;
	@ViewInject(R.id.other_tochat)
	private TextView mToChat;
	@ViewInject(R.id.other_pulllist)
	private PullToRefreshListView mListView;
	
	private UserInfo otherInfo;
	private MyListAdapter OtherAdapter;
	/**
	 * Backing list for MyListAdapter; the like callbacks index into it by the row position
	 * captured when the view was bound.
	 */
	private ArrayList<Communityitem> OtherList = new ArrayList<Communityitem>();
	private String myid;
	private String token;
	private String otherid;
	/**
	 * Page size and 1-based page number for the post list; the refresh listeners reset index to 1
	 * or add 1 to it.
	 */
	private int size = 10;
	private int index = 1;
	/**
	 * True when no like or unlike request is pending; cleared on click and set again in both the
	 * success and failure callbacks, so a failed request does not lock the button.
	 */
	private boolean isTop = true;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				OtherAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
				break;
			case 3:
				httpgetcircle();
				break;
			case 4:
				showPD(OtherActivity.this);
				break;
			case 5:
				canclePD(OtherActivity.this);
				break;
			}
		}
	};
	


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other);
		// Injection has to run before initview, which dereferences the injected title and list
		// views.
		ViewUtils.inject(this);
		initdata();
		initview();
		solve();
	}  


	private void initdata() {
		token = SharedPreferencesUtils.getString(this, "token", "");
		myid = SharedPreferencesUtils.getString(this, "userId", "");
		otherid  = getIntent().getStringExtra("OtherId");
		// The progress dialog opens before the profile request is sent.
		showPD(getString(R.string.getdata), this);
		httpother();
	}

	private void initview() {
		mTitle.setText(getString(R.string.my_fabu));
		OtherAdapter = new MyListAdapter();
		initindicator();
		// A divider height of 10 leaves a gap of 10 between post rows.
		mListView.getRefreshableView().setDividerHeight(10);
		mListView.setAdapter(OtherAdapter);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						showPD(getString(R.string.getdata), OtherActivity.this);
						index = 1;
						httpgetcircle();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						showPD(getString(R.string.getdata), OtherActivity.this);
						index = index + 1;
						httpgetcircle();
					}
				});
	}

	private void solve() {
	}

    


	private void initindicator() {
		// The (true, false) proxy sets the header labels shown on pull-down, and the (false, true)
		// proxy below sets the footer labels shown on pull-up.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		startLabels.setReleaseLabel(getString(R.string.to_refresh));// 下拉达到一定距离时，显示的提示
		// 设置上拉刷新文本
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		endLabels.setReleaseLabel(getString(R.string.to_refresh));// 上拉达到一定距离时，显示的提示
	}

	private void httpother() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// The profile is requested for the viewed user's id, not for the logged-in user.
		params.addBodyParameter("userId", otherid);
		params.addBodyParameter("appToken", token);
		http.send(HttpRequest.HttpMethod.POST, QKUrl.GetInfoAddress, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Gson gson = new Gson();
						// If Gson yields null, the header stays unfilled, but message 3 is still
						// sent.
						otherInfo = gson.fromJson(responseInfo.result,
								UserInfo.class);
						if (otherInfo != null) {
							mName.setText(otherInfo.getUserName());
							mInfo.setText(otherInfo.getMyInfo());
							mAttentionCount.setText(otherInfo.getMyActionCount());
							ImageLoader.getInstance().displayImage(otherInfo.getUrl(), mAvater, MyCarApp.getInstance().options);
						}
                        handler.sendEmptyMessage(3);
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	private void httpgetcircle() {
		
	}

	/**
	 * Likes the post at position; on success it marks the post liked and bumps its count, e.g. "5"
	 * becomes "6", then message 1 redraws the list. topCount must be a decimal integer string for
	 * Integer.valueOf to parse it.
	 */
	private void httpaddtop(String id, final int position) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// The logged-in user is the one who likes the post; friendId names the post by its author
		// id, as taken from the row.
		params.addBodyParameter("userId", myid);
		params.addBodyParameter("friendId", id);
		params.addBodyParameter("appToken", token);
		http.send(HttpRequest.HttpMethod.POST, QKUrl.AddTopAddress, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						OtherList.get(position).setIsTop("1");
						String topcount = OtherList.get(position).getTopCount();
						OtherList.get(position).setTopCount(
								String.valueOf(Integer.valueOf(topcount) + 1));
						isTop = true;
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isTop = true;
						showToast(getString(R.string.web_failure));
					}
				});
	}

	/**
	 * Mirror of httpaddtop: on success it marks the post unliked and lowers its count, e.g. "6"
	 * becomes "5".
	 */
	private void httpcancletop(String id, final int position) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", myid);
		params.addBodyParameter("friendId", id);
		params.addBodyParameter("appToken", token);
		http.send(HttpRequest.HttpMethod.POST, QKUrl.CancleTopAddress, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						OtherList.get(position).setIsTop("0");
						String topcount = OtherList.get(position).getTopCount();
						OtherList.get(position).setTopCount(
								String.valueOf(Integer.valueOf(topcount) - 1));
						isTop = true;
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isTop = true;
						showToast(getString(R.string.web_failure));
					}
				});
	}

	
	class MyGridHolder {
		ImageView mypic;
	}

	/**
	 * Binds each post row using a view-holder cached in the row's tag, so recycled rows skip their
	 * findViewById lookups.
	 */
	private class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return OtherList.size();
		}

		@Override
		public Object getItem(int position) {
			return OtherList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Copied because the grid's onItemClick has its own position parameter, which would
			// hide the row position inside that listener.
			final int theposition = position;
			MyHolder holder;
			if (convertView == null) {
				holder = new MyHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_community, null);
				holder.avater = (CircleImageView) convertView
						.findViewById(R.id.item_community_RLA_head_fc);
				holder.username = (TextView) convertView
						.findViewById(R.id.item_community_RLA_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.item_community_RLA_time);
				holder.info = (TextView) convertView
						.findViewById(R.id.item_community_info);
				holder.likenum = (TextView) convertView
						.findViewById(R.id.item_community_RLB_liketv);
				holder.comnum = (TextView) convertView
						.findViewById(R.id.item_community_RLB_commenttv);
				holder.isattention = (TextView) convertView
						.findViewById(R.id.item_community_attention);
				holder.likepic = (ImageView) convertView
						.findViewById(R.id.item_community_RLB_likeiv);
				holder.compic = (ImageView) convertView
						.findViewById(R.id.item_community_RLB_commentiv);
				holder.pic = (MyGridView) convertView
						.findViewById(R.id.item_community_pic);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			ImageLoader.getInstance().displayImage(
					OtherList.get(position).getImgUrl(), holder.avater,
					MyCarApp.getInstance().options);
			holder.username.setText(OtherList.get(position).getUserName());
			holder.time.setText(RelativeDateFormat.format(
					OtherList.get(position).getCreateDate(), getResources()
							.getConfiguration().locale.getLanguage()));
			holder.info.setText(OtherList.get(position).getMsg());
			holder.likenum.setText(OtherList.get(position).getTopCount());
			holder.comnum.setText(OtherList.get(position).getDiscussCount());
			// The like icon is reset on every bind, so a recycled row never keeps the previous
			// post's state.
			if ("1".equals(OtherList.get(position).getIsTop())) {
				holder.likepic.setBackgroundResource(R.drawable.liked);
			} else {
				holder.likepic.setBackgroundResource(R.drawable.like);
			}

			holder.likepic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only "0" and "1" are acted on, and only while isTop is true; any other
					// value, or a click while a request is pending, does nothing.
					if ("0".equals(OtherList.get(position).getIsTop())
							&& isTop) {
						isTop = false;
						httpaddtop(OtherList.get(position).getFriendId(),
								position);
					} else if ("1".equals(OtherList.get(position).getIsTop())
							&& isTop) {
						isTop = false;
						httpcancletop(OtherList.get(position).getFriendId(),
								position);
					}
				}
			});
			// getPhotoList must not be null; an empty list hides the grid, and a non-empty one
			// gets a new adapter sized by GridViewUtils with the argument 3.
			if (OtherList.get(position).getPhotoList().size() != 0) {
				holder.pic.setVisibility(View.VISIBLE);
				MyGridAdapter ga = new MyGridAdapter(OtherList.get(position)
						.getPhotoList());
				holder.pic.setAdapter(ga);
				GridViewUtils.updateGridViewLayoutParams(holder.pic, 3);
				holder.pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent tocom = new Intent(OtherActivity.this,
								ComDetailActivity.class);
						// A tap on any photo opens the whole post, chosen by the row position
						// rather than by the tapped photo.
						comitem = OtherList.get(theposition);
						Bundle bundle = new Bundle();
						bundle.putSerializable("ComDeatil", comitem);
						tocom.putExtras(bundle);
						startActivity(tocom);
					}
				});
			} else {
				holder.pic.setVisibility(View.GONE);
			}
			return convertView;
		}

		class MyHolder {
			CircleImageView avater;
			TextView username;
			TextView time;
			TextView info;
			TextView likenum;
			TextView comnum;
			ImageView likepic;
			ImageView compic;
			TextView isattention;
			MyGridView pic;
		}
	}

	/**
	 * Adapter for one post's photo grid, over the list handed to the constructor.
	 */
	private class MyGridAdapter extends BaseAdapter {

		private ArrayList<Communityimagelist> myphotolist;

		public MyGridAdapter(ArrayList<Communityimagelist> mypiclist) {
			myphotolist = mypiclist;
		}

		@Override
		public int getCount() {
			return myphotolist.size();
		}

		@Override
		public Object getItem(int position) {
			return myphotolist.get(position).getImgUrl();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MyGridHolder h;
			if (convertView == null) {
				h = new MyGridHolder();
				convertView = getLayoutInflater().inflate(R.layout.gd_photo,
						null);
				h.mypic = (ImageView) convertView.findViewById(R.id.gd_photo);
				convertView.setTag(h);
			} else {
				h = (MyGridHolder) convertView.getTag();
			}
			// The image view remembers the URL it last loaded in its tag, so a recycled cell that
			// already shows this URL is not reloaded; a different URL loads again and is
			// re-tagged.
			if (h.mypic.getTag() == null
					|| !myphotolist.get(position).getImgUrl()
							.equals(h.mypic.getTag())) {
				ImageLoader.getInstance().displayImage(
						myphotolist.get(position).getImgUrl(), h.mypic,
						MyCarApp.getInstance().options);
				h.mypic.setTag(myphotolist.get(position).getImgUrl());
			}
			// The cast needs the photo view's parent in gd_photo to be a LinearLayout, or it
			// throws ClassCastException.
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) h.mypic
					.getLayoutParams();
			// Width and height both take getW(), so each photo cell is square.
			ll.width = MyCarApp.getInstance().getW();
			ll.height = MyCarApp.getInstance().getW();
			h.mypic.setLayoutParams(ll);
			return convertView;
		}
	}


}
