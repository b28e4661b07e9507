/*
 * Shows the signed-in user's collected community posts in a pull-to-refresh list that pages
 * through them with POST requests. Each row can remove the post from the collection, toggle its
 * like, block its author or open a report. Every network callback changes ComList first and then
 * posts numbered messages to handler. The handler redraws the adapter, ends the refresh animation
 * and shows or closes the progress dialog. The isDel and isTop flags are shared click gates: a
 * click clears its flag before sending, and the matching callback sets it back.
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

public class MyCollectionActivity extends BaseActivity {

	@ViewInject(R.id.my_act_pulllist)
	private PullToRefreshListView mListView;
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitleTv;
	
	/**
	 * The adapter reads ComList directly, so each change to ComList needs a following message 1
	 * before the rows show it.
	 */
	private MyListAdapter ComAdapter;
	/**
	 * Posts in the order the server returns them; adapter row positions index straight into this
	 * list, and it is cleared only when page 1 arrives, so later pages append.
	 */
	private ArrayList<Communityitem> ComList=new ArrayList<Communityitem>();
	/**
	 * Scratch holder for the post being passed to the detail screen; no other code reads it.
	 */
	private Communityitem comitem;
	
	/**
	 * Both are read once in initdata and sent with every request below.
	 */
	private String myid,token;
	/**
	 * Gates for the delete and like clicks: a click acts only while its flag is true, and it
	 * clears the flag, so at most one request of each kind is in flight at a time.
	 */
	private boolean isDel,isTop;
	
	/**
	 * size is the page size and index is the 1-based page number: pull-down sets it to 1, pull-up
	 * adds one, and a failed load steps it back.
	 */
	private int size=10,index=1;
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ComAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			case 2:
				mListView.onRefreshComplete();
				break;
			case 34:
				showPD(getString(R.string.getdata),MyCollectionActivity.this);
				break;
			case 51:
				canclePD(MyCollectionActivity.this);
				break;
			case 85:
				showSuc(MyCollectionActivity.this, getString(R.string.community_blacksuc));
				break;
			case 102:
				showError(MyCollectionActivity.this, getString(R.string.community_blackfalse));
				break;
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_act);
		ViewUtils.inject(this);
		// initdata starts the first request before initview creates ComAdapter; this works because
		// the handler belongs to the main looper, so message 1 is handled only after onCreate has
		// returned and the adapter exists.
		initdata();
		initview();
		solve();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reopens both click gates each time the screen comes to the foreground.
		isTop=true;
		isDel=true;
	}
	
	private void initdata(){
		token=SharedPreferencesUtils.getString(this, "token", "");
		myid=SharedPreferencesUtils.getString(this, "userId", "");
		// Opens the progress dialog; each outcome of httpcircle sends 51 to close it again.
		handler.sendEmptyMessage(34);
		httpcircle();
	}
	
	private void initview(){
		mTitleTv.setText(R.string.my_collection);
		ComAdapter=new MyListAdapter();
		initindicator();
		mListView.getRefreshableView().setDividerHeight(10);
		mListView.setAdapter(ComAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				handler.sendEmptyMessage(34);
				// Resetting to page 1 makes the success path clear ComList, so the refresh
				// replaces the rows instead of duplicating them.
				index=1;
				httpcircle();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				handler.sendEmptyMessage(34);
				// Requests the next page. If it fails, onFailure steps index back: with index 3
				// failing it returns to 2, and the next pull-up asks for page 3 again.
				index++;
				httpcircle();
			}
		});
	}
	
	private void initindicator(){
		// The (true, false) proxy sets only the header labels shown on pull-down; the (false,
		// true) proxy below sets only the footer labels shown on pull-up.
		ILoadingLayout startLabels = mListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.down_pullrefresh));
		startLabels.setRefreshingLabel(getString(R.string.refreshing));
		startLabels.setReleaseLabel(getString(R.string.to_refresh));
		ILoadingLayout endLabels = mListView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getString(R.string.up_pullrefresh));
		endLabels.setRefreshingLabel(getString(R.string.refreshing));
		endLabels.setReleaseLabel(getString(R.string.to_refresh));
	}
	
	/**
	 * Wires the back button and the row taps that open the detail screen with the tapped post.
	 */
	private void solve(){
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent tocom=new Intent(MyCollectionActivity.this, ComDetailActivity.class);
				// the pull-to-refresh list counts its header as position 0
				comitem=ComList.get(position-1);
				Bundle bundle=new Bundle();
				bundle.putSerializable("ComDeatil", comitem);
				tocom.putExtras(bundle);
				startActivity(tocom);
			}
		});
	}
	
	/**
	 * Loads page index of size posts. On result "0" it replaces or extends ComList, and it sends
	 * 51 on every path to close the dialog that its caller opened.
	 */
	private void httpcircle(){
		HttpUtils ahttp;
		RequestParams aParams;
		ahttp=new HttpUtils();
		aParams=new RequestParams();
		aParams.addBodyParameter("userId", myid);
		aParams.addBodyParameter("appToken", token);
		// The page numbers are sent as strings, since the body parameters are text.
		aParams.addBodyParameter("pageModel.pageSize", size+"");
		aParams.addBodyParameter("pageModel.pageIndex", index+"");
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.GetMyCollectionAddress, aParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo=new JSONObject(responseInfo.result);
							String JSResult=regJo.getString("result");
							// Only result "0" changes the list; any other result still sends 1 and
							// 51, so the rows redraw unchanged and the dialog closes.
							if ("0".equals(JSResult)) {
								if(1==index){
									ComList.clear();
								}
								JSONArray regJa=regJo.getJSONArray("list");
								for (int i = 0; i < regJa.length(); i++) {
									// Each array element is turned back into JSON text and parsed
									// by Gson into a Communityitem.
									Gson gson=new Gson();
									Communityitem item=gson.fromJson(regJa.get(i).toString(), 
											Communityitem.class);
									ComList.add(item);
								}
							}
							handler.sendEmptyMessage(1);
							handler.sendEmptyMessage(51);
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(51);
						}
					}
					@Override
					public void onFailure(HttpException error,
							String msg) {
						// The guard keeps index at 1 or more, so a failed first page cannot push
						// it to zero.
						if (index > 1) {
							index--;
						}
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(51);
					}
				});
	}
	
	/**
	 * Likes a post. position is the row index captured when the row was bound; on result "0" that
	 * row is marked liked and takes the like count the server returns. isTop is reopened after a
	 * success result or a network failure.
	 */
	private void httpaddtop(String id,final int position){
		HttpUtils dhttp;
		RequestParams dParams;
		dhttp=new HttpUtils();
		dParams=new RequestParams();
		dParams.addBodyParameter("userId", myid);
		dParams.addBodyParameter("friendId", id);
		dParams.addBodyParameter("appToken", token);
		dhttp.send(HttpRequest.HttpMethod.POST, QKUrl.AddTopAddress, dParams, 
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						try {
							JSONObject regJo=new JSONObject(responseInfo.result);
							String JSResult=regJo.getString("result");
							if ("0".equals(JSResult)) {
								ComList.get(position).setIsTop("1");
								ComList.get(position).setTopCount(regJo.getString("count"));
								isTop=true;
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(HttpException error,
							String msg) {
						isTop=true;
						showToast(getString(R.string.web_failure));
					}
				});
	}
	
	/**
	 * Inverse of httpaddtop: on result "0" the row is marked not liked and takes the server's new
	 * count.
	 */
	private void httpcancletop(String id,final int position){
		HttpUtils ehttp;
		RequestParams eParams;
		ehttp=new HttpUtils();
		eParams=new RequestParams();
		eParams.addBodyParameter("userId", myid);
		eParams.addBodyParameter("friendId", id);
		eParams.addBodyParameter("appToken", token);
		ehttp.send(HttpRequest.HttpMethod.POST, QKUrl.CancleTopAddress, eParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject regJo=new JSONObject(responseInfo.result);
					String JSResult=regJo.getString("result");
					if ("0".equals(JSResult)) {
						ComList.get(position).setIsTop("0");
						ComList.get(position).setTopCount(regJo.getString("count"));
						isTop=true;
						handler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isTop=true;
				showToast(getString(R.string.web_failure));
			}
		});
	}
	
	/**
	 * Removes the post from the user's collection. It uses its own parameter names for user and
	 * post. On result "0" the row at position is dropped; any parsed response then reopens isDel,
	 * redraws and closes the dialog.
	 */
	private void httpdelete(String id,final int position){
		HttpUtils ehttp;
		RequestParams eParams;
		ehttp=new HttpUtils();
		eParams=new RequestParams();
		eParams.addBodyParameter("collection.user.id", myid);
		eParams.addBodyParameter("collection.friendCircle.id",id);
		eParams.addBodyParameter("appToken", token);
		ehttp.send(HttpRequest.HttpMethod.POST, QKUrl.ToCancleCollectionAddress, eParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("删除"+responseInfo.result);
				try {
					JSONObject regJo=new JSONObject(responseInfo.result);
					String JSResult=regJo.getString("result");
					if ("0".equals(JSResult)) {
						// Removing by index shifts every later row up by one, which is why the
						// list is redrawn right after.
						ComList.remove(position);
					}
					isDel=true;
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(51);
				} catch (JSONException e) {
					e.printStackTrace();
					}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				isDel=true;
				showToast(getString(R.string.web_failure));
				handler.sendEmptyMessage(51);
			}
		});
	}
	
	/**
	 * Blocks the post's author. On result "0" it reloads from page 1, and initdata also shows the
	 * progress dialog again; then 85 shows the success message. Any other result sends 102.
	 */
	private void httpblack(String id){
		HttpUtils fhttp;
		RequestParams fParams;
		fhttp=new HttpUtils();
		fParams=new RequestParams();
		fParams.addBodyParameter("userId", myid);
		fParams.addBodyParameter("beUserId", id);
		fParams.addBodyParameter("appToken", token);
		fhttp.send(HttpRequest.HttpMethod.POST, QKUrl.BlackPeolpleAddress, fParams,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("--black"+responseInfo.result);
				try {
					JSONObject regJo=new JSONObject(responseInfo.result);
					String JSResult=regJo.getString("result");
					if ("0".equals(JSResult)) {
						// Page 1 makes the reload clear ComList before refilling it.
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
	
	/**
	 * One row per ComList entry. getView rebinds every view and listener on each call, because a
	 * recycled convertView still carries the previous row's values.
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
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Final copy of the row index for the photo grid's listener, whose own position
			// parameter hides this one.
			final int theposition=position;
			MyHolder holder;
			// A new row view is inflated once and its child views are cached in a MyHolder tag;
			// recycled views reuse that holder.
			if(null==convertView){
				holder=new MyHolder();
				convertView=getLayoutInflater().inflate(R.layout.item_community, null);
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
				holder=(MyHolder) convertView.getTag();
			}
			
			ImageLoader.getInstance().displayImage(ComList.get(position).getImgUrl(), holder.avater, 
					MyCarApp.getInstance().options);
			holder.username.setText(ComList.get(position).getUserName());
			// Shows the creation date relative to now, formatted for the device's language code.
			holder.time.setText(RelativeDateFormat.format(ComList.get(position).getCreateDate(), 
					getResources().getConfiguration().locale.getLanguage()));
			holder.info.setText(ComList.get(position).getMsg());
			holder.likenum.setText(ComList.get(position).getTopCount());
			holder.comnum.setText(ComList.get(position).getDiscussCount());
			
			// This view serves as the row's delete-from-collection button, so its label is always
			// the delete string.
			holder.isattention.setText(getString(R.string.delete));
			
			holder.isattention.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The isDel gate ignores further taps until httpdelete's callback reopens it.
					if(isDel){
						isDel=false;
						handler.sendEmptyMessage(34);
						httpdelete(ComList.get(position).getFriendId(), position);
					}
				}
			});
			// Only "1" shows the liked drawable; every other value shows the plain one.
			if ("1".equals(ComList.get(position).getIsTop())) {
				holder.likepic.setBackgroundResource(R.drawable.liked);
			}else{
				holder.likepic.setBackgroundResource(R.drawable.like);
			}
			holder.likepic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only "0" and "1" trigger a request, and only while isTop is open; with any
					// other value the tap does nothing.
					if("0".equals(ComList.get(position).getIsTop())&&isTop){
						isTop=false;
						handler.sendEmptyMessage(4);
						httpaddtop(ComList.get(position).getFriendId(), position);
					}else if("1".equals(ComList.get(position).getIsTop())&&isTop){
						isTop=false;
						handler.sendEmptyMessage(4);
						httpcancletop(ComList.get(position).getFriendId(), position);
					}
				}
			});
			// Block is hidden on the user's own posts, comparing myid with the author's id; report
			// below uses the same test.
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
					Dialog.showSelectDialog(MyCollectionActivity.this, getString(R.string.community_blacktitle), 
							getString(R.string.community_blacktip), 
							new Dialog.DialogClickListener() {
						@Override
						public void confirm() {
							// Confirming blocks the author of this row's post.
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
					Dialog.showSelectDialog(MyCollectionActivity.this, 
							getString(R.string.report_toast), 
							new Dialog.DialogClickListener() {
						@Override
						public void confirm() {
							Intent intent=new Intent(MyCollectionActivity.this,ReportActivity.class);
							// The author's id goes to ReportActivity under the key "bereport".
							intent.putExtra("bereport", ComList.get(position).getUserId());
							startActivity(intent);
						}
						@Override
						public void cancel() {
						}
					});
				}
			});
			// The photo grid shows only when the post has photos; a fresh MyGridAdapter is made
			// for each bind, since the recycled grid may hold another post's photos.
			if(ComList.get(position).getPhotoList().size()!=0){
				holder.pic.setVisibility(View.VISIBLE);
				MyGridAdapter ga=new MyGridAdapter(ComList.get(position).getPhotoList());
				holder.pic.setAdapter(ga);
				GridViewUtils.updateGridViewLayoutParams(holder.pic, 3);
				// Tapping any photo opens the same detail screen as tapping the row, using
				// theposition, not the photo's index.
				holder.pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent tocom=new Intent(MyCollectionActivity.this, ComDetailActivity.class);
						comitem=ComList.get(theposition);
						Bundle bundle=new Bundle();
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
		/**
		 * Caches the row's child views so that recycled rows skip findViewById.
		 */
		class MyHolder{
			CircleImageView avater;
			TextView username,time,info,likenum,comnum,isattention;
			MyGridView pic;
			ImageView likepic,compic;
			TextView black,report;
		}
		
	}
	
	/**
	 * Caches the single image view of a photo cell.
	 */
	class MyGridHolder {
		ImageView mypic;
	}

	/**
	 * Adapts one post's photo list to the grid; getItem returns the photo's URL, not the list
	 * entry.
	 */
	private class MyGridAdapter extends BaseAdapter {
		private ArrayList<Communityimagelist> myphotolist;
		public MyGridAdapter(ArrayList<Communityimagelist> myphotolist) {
			this.myphotolist = myphotolist;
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
			MyGridHolder h = null;
			if (convertView == null) {
				h = new MyGridHolder();
				convertView = getLayoutInflater().inflate(R.layout.gd_photo,
						null);
				h.mypic = (ImageView) convertView.findViewById(R.id.gd_photo);
				convertView.setTag(h);
			} else {
				h = (MyGridHolder) convertView.getTag();
			}

			// The tag holds the URL last loaded into this image view, so a cell rebound to the
			// same URL does not start its image load again.
			if (h.mypic.getTag() == null
					|| !myphotolist.get(position).getImgUrl()
							.equals(h.mypic.getTag())) {
				ImageLoader.getInstance().displayImage(myphotolist.get(position).getImgUrl(), h.mypic,
						MyCarApp.getInstance().options);
				h.mypic.setTag(myphotolist.get(position).getImgUrl());
			}
			// The cast requires the image's parent in gd_photo to be a LinearLayout; any other
			// parent throws ClassCastException.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) h.mypic.getLayoutParams();
			// Width and height both come from getW(), so every cell is square.
			params.width = MyCarApp.getInstance().getW();
			params.height = MyCarApp.getInstance().getW();
			h.mypic.setLayoutParams(params);
			return convertView;
		}
	}
	
}
