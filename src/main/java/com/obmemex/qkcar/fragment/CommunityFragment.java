/*
 * Shows a paged community feed in an Android fragment, fetched by POST. Pull-down reloads page 1
 * and pull-up appends the next page. Network callbacks parse the JSON into ComList, which the list
 * adapter reads directly, and they post message codes to the main-thread handler to redraw, end
 * the refresh animation, reload or toggle the progress dialog. Each row can like or unlike, follow
 * or unfollow, block or report its author. The isTop and isaction flags let only one like and one
 * follow request run at a time, and istouch, read from preferences, gates most actions behind a
 * prompt dialog.
 */
package com.obmemex.qkcar.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.ComDetailActivity;
import com.obmemex.qkcar.activity.MyPostActivity;
import com.obmemex.qkcar.activity.ReportActivity;
import com.obmemex.qkcar.model.Communityimagelist;
import com.obmemex.qkcar.model.Communityitem;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.GridViewUtils;
import com.obmemex.qkcar.util.LogUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

public class CommunityFragment extends BaseFragment{
	/**
	 * The feed reloads only when the post screen returns with this result code and the request
	 * code matches Request_Code_Topost.
	 */
	private static final int Result_Code_Post = 0x0462;
	private static final int Request_Code_Topost = 0x00c2;
	@ViewInject(R.id.community_pulllist)
	private PullToRefreshListView mListView;
	@ViewInject(R.id.community_post)
	private CircleImageView mPost;
	private MyListAdapter ComAdapter;

	private String token;
	private String myid;
	private ArrayList<Communityitem> ComList = new ArrayList<Communityitem>();
	
	/**
	 * Page size sent to the server; index is the 1-based page number, and index 1 means the
	 * response replaces the list instead of appending to it.
	 */
	private int size = 10;
	private int index = 1;
	/**
	 * isTop is true while no like or unlike request is in flight; each such request's callbacks
	 * set it back to true on every path, and onResume resets it too.
	 */
	private boolean isTop;
	/**
	 * Same role as isTop, but for follow and unfollow requests.
	 */
	private boolean isaction;
	/**
	 * Read from the "isprefect" preference and defaults to false; when false, taps on posts, the
	 * post button, like and follow show a prompt instead.
	 */
	private boolean istouch;
	/**
	 * The post most recently sent to the detail screen.
	 */
	private Communityitem comitem;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				ComAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
				break;
			case 3:
				// Used after follow or unfollow, so every row's follow state is re-read from the
				// server instead of being patched locally.
				index = 1;
				httpcircle();
				break;
			case 4:
				showPD();
				break;
			case 5:
				canclePD();
				break;
			case 85:
				showSuc(getString(R.string.community_blacksuc));
				break;
			case 102:
				showError(getString(R.string.community_blackfalse));
				break;
			}
		}
	};



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_community, container, false);
		// Must run before initview and solve, because mListView and mPost stay null until
		// injection.
		ViewUtils.inject(this, v);
		// Missing preferences give empty strings for token and myid, which are then sent as-is in
		// every request.
		token= SharedPreferencesUtils.getString(getActivity(), "token", "");
		myid= SharedPreferencesUtils.getString(getActivity(), "userId", "");
		istouch=SharedPreferencesUtils.getBoolean(getActivity(), "isprefect", false);
		// The request starts before the adapter exists, but initview runs in this same call, and
		// message 1 is handled later on the main thread, so ComAdapter is set by then.
		initdata();
		initview();
		solve();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flags and istouch are re-read here so that a preference change saved while another
		// screen was in front takes effect on return.
		isTop=true;
		isaction=true;
		istouch=SharedPreferencesUtils.getBoolean(getActivity(), "isprefect", false);
	}

	/**
	 * Public entry point that reloads page 1 with the progress dialog.
	 */
	public void tostart(){
		index=1;
		initdata();
	}
	private void initdata() {
		showPD(getString(R.string.getdata));
		httpcircle();
	}
	private void initview() {
		ComAdapter = new MyListAdapter();
		initindicator();
		mListView.getRefreshableView().setDividerHeight(10);
		mListView.setAdapter(ComAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				showPD(getString(R.string.getdata));
				// Pull-down always restarts at page 1, so the callback clears ComList before
				// refilling it.
				index = 1;
				httpcircle();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				showPD(getString(R.string.getdata));
				// The index is raised before the request; for example, after two pull-ups index is
				// 3 and page 3 is appended to the list.
				index++;
				httpcircle();
			}
		});
	}
	/**
	 * Posts the user id, token, page size and page index. When "result" is "0", each element of
	 * "List" is mapped to a Communityitem by Gson and added to ComList. Any other result, a JSON
	 * error or a network failure only ends the refresh animation and hides the dialog.
	 */
	private void httpcircle(){
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("userId", myid);
		aParams.addBodyParameter("appToken", token);
		aParams.addBodyParameter("pageModel.pageSize", size+"");
		aParams.addBodyParameter("pageModel.pageIndex", index+"");
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetCircleAddress, aParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					if ("0".equals(JSResult)) {
						// Clearing in the callback instead of before the request keeps the old
						// rows visible while the page loads.
						if (ComList != null && 1 == index) {
							ComList.clear();
						}
						JSONArray regJa = regJo.getJSONArray("List");
						for (int i = 0; i < regJa.length(); i++) {
							Gson gson = new Gson();
							Communityitem item = gson.fromJson(regJa.get(i).toString(), Communityitem.class);
							ComList.add(item);
						}
						// ComList was changed here, but the adapter is notified through the
						// handler, which calls notifyDataSetChanged from the main looper.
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
				showToast(getString(R.string.web_failure));
				canclePD();
				handler.sendEmptyMessage(2);
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
			}
		});
	}
	/**
	 * Follows the user with the given id. On success the whole feed is reloaded (code 3) instead
	 * of editing the row, and the progress dialog from code 4 is hidden (code 5).
	 */
	private void httpaction(String id,final int position){
		HttpUtils bhttp = new HttpUtils();
		RequestParams bParams = new RequestParams();
		bParams.addBodyParameter("friend.user.id", myid);
		bParams.addBodyParameter("friend.beuser.id", id);
		bParams.addBodyParameter("appToken", token);
		bhttp.send(HttpRequest.HttpMethod.POST, QKUrl.FocusAddress, bParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				isaction=true;
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(5);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isaction=true;
				showToast(getString(R.string.web_failure));
				handler.sendEmptyMessage(5);
			}
		});
	}
	/**
	 * Unfollow counterpart of httpaction, with the same reload-on-success and hide-progress
	 * behaviour.
	 */
	private void httpcancleaction(String id,final int position){
		HttpUtils chttp = new HttpUtils();
		RequestParams cParams = new RequestParams();
		cParams.addBodyParameter("friend.user.id", myid);
		cParams.addBodyParameter("friend.beuser.id", id);
		cParams.addBodyParameter("appToken", token);
		chttp.send(HttpRequest.HttpMethod.POST, QKUrl.CancleFocusAddress, cParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				isaction=true;
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(5);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isaction=true;
				showToast(getString(R.string.web_failure));
				handler.sendEmptyMessage(5);
			}
		});
	}
	/**
	 * Likes the post at position. On result "0" the item is marked liked and takes its like count
	 * from the response's "count", then code 1 redraws without a reload. Every path resets isTop
	 * and hides progress.
	 */
	private void httpaddtop(String id,final int position){
		HttpUtils dhttp = new HttpUtils();
		RequestParams dParams = new RequestParams();
		dParams.addBodyParameter("userId", myid);
		dParams.addBodyParameter("friendId", id);
		dParams.addBodyParameter("appToken", token);
		dhttp.send(HttpRequest.HttpMethod.POST, QKUrl.AddTopAddress, dParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("topcount"+responseInfo.result);
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					if ("0".equals(JSResult)) {
						ComList.get(position).setIsTop("1");
						ComList.get(position).setTopCount(regJo.getString("count"));
						isTop=true;
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(5);
					}else{
						isTop=true;
						handler.sendEmptyMessage(5);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isTop=true;
					handler.sendEmptyMessage(5);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isTop=true;
				showToast(getString(R.string.web_failure));
				handler.sendEmptyMessage(5);
			}
		});
	}
	/**
	 * Unlike counterpart of httpaddtop: on result "0" it sets isTop to "0" and copies the returned
	 * count.
	 */
	private void httpcancletop(String id,final int position){
		HttpUtils ehttp = new HttpUtils();
		RequestParams eParams = new RequestParams();
		eParams.addBodyParameter("userId", myid);
		eParams.addBodyParameter("friendId", id);
		eParams.addBodyParameter("appToken", token);
		ehttp.send(HttpRequest.HttpMethod.POST, QKUrl.CancleTopAddress, eParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("--topcount"+responseInfo.result);
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					if ("0".equals(JSResult)) {
						ComList.get(position).setIsTop("0");
						ComList.get(position).setTopCount(regJo.getString("count"));
						isTop=true;
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(5);
					}else{
						isTop=true;
						handler.sendEmptyMessage(5);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isTop=true;
					handler.sendEmptyMessage(5);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isTop=true;
				showToast(getString(R.string.web_failure));
				handler.sendEmptyMessage(5);
			}
		});
	}
	/**
	 * Blocks a user after the confirm dialog. On result "0" the feed reloads from page 1 with
	 * progress and code 85 shows success; any other result shows the failure text, and a JSON
	 * error is only printed.
	 */
	private void httpblack(String id){
		HttpUtils fhttp = new HttpUtils();
		RequestParams fParams = new RequestParams();
		fParams.addBodyParameter("userId", myid);
		fParams.addBodyParameter("beUserId", id);
		fParams.addBodyParameter("appToken", token);
		fhttp.send(HttpRequest.HttpMethod.POST, QKUrl.BlackPeolpleAddress, fParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("--black"+responseInfo.result);
				try {
					JSONObject regJo = new JSONObject(responseInfo.result);
					String JSResult = regJo.getString("result");
					if ("0".equals(JSResult)) {
						index=1;
						initdata();
						handler.sendEmptyMessage(85);
					}else{
						handler.sendEmptyMessage(102);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				showToast(getString(R.string.web_failure));
			}
		});
	}
	
	private void initindicator() {
		// The (true, false) proxy labels the pull-down header, and the (false, true) proxy below
		// labels the pull-up footer.
		ILoadingLayout startLabels = mListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));
		startLabels.setRefreshingLabel(getString(R.string.refreshing));
		startLabels.setReleaseLabel(getString(R.string.to_refresh));

		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));
		endLabels.setRefreshingLabel(getString(R.string.refreshing));
		endLabels.setReleaseLabel(getString(R.string.to_refresh));

	}
	/**
	 * Wires the row tap and the post button; per-row buttons are wired in the adapter's getView.
	 */
	private void solve() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(istouch){
					Intent tocom = new Intent(getActivity(),ComDetailActivity.class);
					// the list position counts the pull-to-refresh header
					comitem=ComList.get(position-1);
					Bundle bundle = new Bundle();
					bundle.putSerializable("ComDeatil", comitem);
					tocom.putExtras(bundle);
					startActivity(tocom);
				}else{
					// Both listener methods are empty, so the dialog only informs and takes no
					// action either way.
					Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {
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
		mPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(istouch){
					Intent topost = new Intent(getActivity(),MyPostActivity.class);
					startActivityForResult(topost, Request_Code_Topost);
				}else{
					Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode first, so any other result, such as a cancelled post screen,
		// leaves the feed as it is.
		switch (resultCode) {
		case Result_Code_Post:
			if (requestCode == Request_Code_Topost) {
				index=1;
				initdata();
			}
			break;
		}
	}	
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	class MyHolder{
		CircleImageView avater;
		TextView username;
		TextView time;
		TextView info;
		TextView likenum;
		TextView comnum;
		TextView isattention;
		ImageView likepic;
		ImageView compic;
		MyGridView pic;
		TextView black;
		TextView report;
	} 
	class MyGridHolder{
		ImageView mypic;
	}
	/**
	 * Reads ComList directly, so every change to that list must be followed by
	 * notifyDataSetChanged on the main thread, which handler code 1 does.
	 */
	private class MyListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return ComList.size();
		}
		@Override
		public Object getItem(int position) {
			return ComList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Rows are recycled, so every listener and every visibility or style below is set again on
		 * each bind; a bind that skipped one would keep the previous post's values.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyHolder holder;
			// The photo grid's click listener has its own position parameter, which shadows this
			// one, so the row index is copied under another name.
			final int theposition=position;
			if(convertView==null){
				holder = new MyHolder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.item_community, null);
				holder.avater=(CircleImageView)convertView.findViewById(R.id.item_community_RLA_head_fc);
				holder.username=(TextView)convertView.findViewById(R.id.item_community_RLA_name);
				holder.time=(TextView)convertView.findViewById(R.id.item_community_RLA_time);
				holder.info=(TextView)convertView.findViewById(R.id.item_community_info);
				holder.likenum=(TextView)convertView.findViewById(R.id.item_community_RLB_liketv);
				holder.comnum=(TextView)convertView.findViewById(R.id.item_community_RLB_commenttv);
				holder.isattention=(TextView)convertView.findViewById(R.id.item_community_attention);
				holder.likepic=(ImageView)convertView.findViewById(R.id.item_community_RLB_likeiv);
				holder.compic=(ImageView)convertView.findViewById(R.id.item_community_RLB_commentiv);
				holder.pic=(MyGridView)convertView.findViewById(R.id.item_community_pic);
				holder.black=(TextView)convertView.findViewById(R.id.item_community_RLB_blacktv);
				holder.report=(TextView)convertView.findViewById(R.id.item_community_RLB_reporttv);
				convertView.setTag(holder);
			}else{
				holder = (MyHolder) convertView.getTag();
			}

			ImageLoader.getInstance().displayImage(ComList.get(position).getImgUrl(), holder.avater,MyCarApp.getInstance().options);
			holder.username.setText(ComList.get(position).getUserName());
			holder.time.setText(RelativeDateFormat.format(ComList.get(position).getCreateDate(), getResources().getConfiguration().locale.getLanguage()));
			holder.info.setText(ComList.get(position).getMsg());
			holder.likenum.setText(ComList.get(position).getTopCount());
			holder.comnum.setText(ComList.get(position).getDiscussCount());
			// A like state of "1" shows the filled icon; any other value shows the empty one.
			if("1".equals(ComList.get(position).getIsTop())){
				holder.likepic.setBackgroundResource(R.drawable.liked);
			}else{
				holder.likepic.setBackgroundResource(R.drawable.like);
			}

			holder.likepic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(istouch){
						// A tap while another like request is pending (isTop false) is ignored,
						// and a like state other than "0" or "1" does nothing.
						if("0".equals(ComList.get(position).getIsTop())&&isTop){
							isTop=false;
							handler.sendEmptyMessage(4);
							httpaddtop(ComList.get(position).getFriendId(), position);
						}else if("1".equals(ComList.get(position).getIsTop())&&isTop){
							isTop=false;
							handler.sendEmptyMessage(4);
							httpcancletop(ComList.get(position).getFriendId(), position);
						}
					}else{
						Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {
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
			// Follow state "1" shows the followed style and "0" shows the follow button.
			if("1".equals(ComList.get(position).getIsAction())){
				holder.isattention.setText(R.string.actioned);
				holder.isattention.setTextColor(getResources().getColor(R.color.white_text));
				holder.isattention.setBackgroundResource(R.drawable.btn_follow_gray_shape);
			}else if("0".equals(ComList.get(position).getIsAction())){
				holder.isattention.setText(R.string.addaction);
				holder.isattention.setTextColor(getResources().getColor(R.color.yellow_normal));
				holder.isattention.setBackgroundResource(R.drawable.btn_follow_shape);
			}
			// Padding is set after the background because setting a background drawable can
			// replace the view's padding with the drawable's own.
			holder.isattention.setPadding(20, 10, 20, 10);
			holder.isattention.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(istouch){
						if("0".equals(ComList.get(position).getIsAction())&&isaction){
							isaction=false;
							handler.sendEmptyMessage(4);
							httpaction(ComList.get(position).getUserId(), position);
						}else if("1".equals(ComList.get(position).getIsAction())&&isaction){
							isaction=false;
							handler.sendEmptyMessage(4);
							httpcancleaction(ComList.get(position).getUserId(), position);
						}
					}else{
						Dialog.showRadioDialog(getActivity(), getString(R.string.tip_perfect), new Dialog.DialogClickListener() {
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
			// Block and report are hidden on the user's own posts, matched by comparing myid with
			// the post's user id.
			if(myid.equals(ComList.get(position).getUserId())){
				holder.black.setVisibility(View.GONE);
			}else{
				holder.black.setVisibility(View.VISIBLE);
			}
			holder.black.setBackgroundResource(R.drawable.btn_follow_shape);
			holder.black.setPadding(20, 10, 20, 10);
			holder.black.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The block request is sent only when the user confirms.
					Dialog.showSelectDialog(getActivity(), getString(R.string.community_blacktitle), getString(R.string.community_blacktip), new Dialog.DialogClickListener() {
						@Override
						public void confirm() {
							httpblack(ComList.get(position).getUserId());
						}						
						@Override
						public void cancel() {
							
						}
					});
				}
			});
			if(myid.equals(ComList.get(position).getUserId())){
				holder.report.setVisibility(View.GONE);
			}else{
				holder.report.setVisibility(View.VISIBLE);
			}
			holder.report.setBackgroundResource(R.drawable.btn_follow_shape);
			holder.report.setPadding(20, 10, 20, 10);
			holder.report.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog.showSelectDialog(getActivity(), getString(R.string.report_toast), new Dialog.DialogClickListener() {
						@Override
						public void confirm() {
							Intent intent = new Intent(getActivity(),ReportActivity.class);
							// The reported user's id is passed under the "bereport" extra.
							intent.putExtra("bereport", ComList.get(position).getUserId());
							startActivity(intent);
						}						
						@Override
						public void cancel() {
							
						}
					});
				}
			});
			
			
			// The photo grid is shown only for a non-empty photo list; it gets a new adapter on
			// each bind, and a tap on any photo opens the whole post.
			if(ComList.get(position).getPhotoList().size()!=0){
				holder.pic.setVisibility(View.VISIBLE);
					MyGridAdapter ga = new MyGridAdapter(ComList.get(position).getPhotoList());
					holder.pic.setAdapter(ga);
					GridViewUtils.updateGridViewLayoutParams(holder.pic, 3);
					
					holder.pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent tocom = new Intent(getActivity(),ComDetailActivity.class);
							comitem=ComList.get(theposition);
							Bundle bundle = new Bundle();
							bundle.putSerializable("ComDeatil", comitem);
							tocom.putExtras(bundle);
							startActivity(tocom);
						}
					});
			}else{
				holder.pic.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	/**
	 * Adapter for one post's photo list, shown as square image cells.
	 */
	private class MyGridAdapter extends BaseAdapter{
		private ArrayList<Communityimagelist> myphotolist;
		public MyGridAdapter(ArrayList<Communityimagelist> list) {
			myphotolist=list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			MyGridHolder h;
			if(convertView==null){
				h = new MyGridHolder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.gd_photo, null);
				h.mypic=(ImageView)convertView.findViewById(R.id.gd_photo);
				convertView.setTag(h);
			}else{
				h=(MyGridHolder) convertView.getTag();
			}
			// The ImageView's tag holds the URL last loaded into it, so a rebind with the same URL
			// skips a new load.
			if(h.mypic.getTag()==null||!myphotolist.get(position).getImgUrl().equals(h.mypic.getTag())){
				ImageLoader.getInstance().displayImage(myphotolist.get(position).getImgUrl(), h.mypic,MyCarApp.getInstance().options);
				h.mypic.setTag(myphotolist.get(position).getImgUrl());
				
			}
			// The cast needs the cell's parent in gd_photo to be a LinearLayout; width and height
			// both take getW, which makes the cell square.
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) h.mypic.getLayoutParams();
			params.width=MyCarApp.getInstance().getW();
			params.height=MyCarApp.getInstance().getW();
			h.mypic.setLayoutParams(params);
			return convertView;
		}
	}
	/**
	 * For example, with density 1.5 and 15 dp: 22.5 + 0.5 = 23 px. The added 0.5 rounds positive
	 * values to the nearest pixel before the cast truncates.
	 */
	public int dp2px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
