/*
 * Shows another user's profile: a header with name, avatar, sex, follow and fan counts, statement
 * and a follow button, above a paged pull-to-refresh list of community items that come back with
 * the same profile response. httpcircle fetches page index of size items; page 1 clears ComList
 * first and later pages append to it. Every network callback reports back by posting a message
 * code to handler, which redraws the adapter, ends the pull animation, shows or dismisses the
 * progress HUD, or reloads page 1. Follow, unfollow, like, unlike and block each send their own
 * POST and then feed into that same reload or redraw path.
 */
package com.obmemex.qkcar.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bigkoo.svprogresshud.SVProgressHUD.SVProgressHUDMaskType;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.Communityimagelist;
import com.obmemex.qkcar.model.Communityitem;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.Dialog.DialogClickListener;
import com.obmemex.qkcar.util.GridViewUtils;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.RelativeDateFormat;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.obmemex.qkcar.view.MyGridView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

/**
 * The back, follow and chat views all use this activity as their click listener, and onClick tells
 * them apart by view id.
 */
public class PersonalHomeActivity extends Activity implements OnClickListener {

	private PullToRefreshListView pullToRefresh;
	
	private MyListAdapter comAdapter;
	/**
	 * otherId is the profile being viewed, taken from the "personId" extra; userId is the
	 * signed-in user, read from shared preferences. Either can be null if it was never stored.
	 */
	private String userId,otherId;
	private String appToken;
	/**
	 * Paging state: size is the page length and index is the 1-based page number. A pull-down
	 * resets index to 1 and a pull-up increments it, so two pull-ups after a reset request page 3
	 * with 10 per page.
	 */
	private int size = 10;
	private int index = 1;
	private boolean istouch = true;
	private boolean isaction = true;
	/**
	 * True while no like or unlike request is in flight; taps on the like icon are ignored until a
	 * callback sets it back.
	 */
	private boolean isTop;
	private CircleImageView person_user_pic;
	private TextView person_name;
	private ImageView person_sex;
	private TextView person_guanzhu;
	private TextView person_fensi;
	private TextView person_statement;
	private TextView person_focus;
	private TextView person_chat;
	/**
	 * Follow state from the last profile response: "1" means followed and "0" means not followed.
	 * It is null until the first successful load, which sends the follow click to the tip dialog.
	 */
	private String isAction;
	/**
	 * Backing list shared by the adapter, the item click handlers and every network callback that
	 * reads or mutates items by position.
	 */
	private ArrayList<Communityitem> ComList = new ArrayList<Communityitem>();
	private ImageView person_home_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalhome);	
		// The ids and token are read before initView and initData because initData sends the first
		// request with them.
		otherId = getIntent().getStringExtra("personId");
		userId = SharedPreferencesUtils.getString(PersonalHomeActivity.this, "userId", null);
		appToken = SharedPreferencesUtils.getString(PersonalHomeActivity.this, "token", null);
		initView();
		initData();
	}

	private void initView() {
		person_home_back = (ImageView) findViewById(R.id.person_home_back);
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.qkpersonhome_pulllist);//下拉刷新
		
		person_user_pic = (CircleImageView) findViewById(R.id.person_user_pic);
		person_name = (TextView) findViewById(R.id.person_name);
		person_sex = (ImageView) findViewById(R.id.person_sex);
		person_guanzhu = (TextView) findViewById(R.id.person_guanzhu);
		person_fensi = (TextView) findViewById(R.id.person_fensi);
		person_statement = (TextView) findViewById(R.id.person_statement);
		person_focus = (TextView) findViewById(R.id.person_focus);
		person_chat = (TextView) findViewById(R.id.person_chat);
		
		// Default "follow" look until the server reports the real follow state in httpcircle.
		person_focus.setText(R.string.addaction);
		person_focus.setTextColor(getResources().getColor(R.color.yellow_normal));
		person_focus.setBackgroundResource(R.drawable.btn_follow_shape);
		person_focus.setPadding(20, 10, 20, 10);
		
		person_chat.setText(R.string.chat);
		person_chat.setTextColor(getResources().getColor(R.color.yellow_normal));
		person_chat.setBackgroundResource(R.drawable.btn_follow_shape);
		person_chat.setPadding(20, 10, 20, 10);
	}

	private void initindicator() {
		// (true, false) addresses the header shown when pulling down, and (false, true) addresses
		// the footer shown when pulling up.
		ILoadingLayout start = pullToRefresh.getLoadingLayoutProxy(true, false);
		start.setPullLabel(getString(R.string.down_pullrefresh));
		start.setRefreshingLabel(getString(R.string.refreshing));
		start.setReleaseLabel(getString(R.string.to_refresh));

		ILoadingLayout end = pullToRefresh.getLoadingLayoutProxy(false, true);
		end.setPullLabel(getString(R.string.up_pullrefresh));
		end.setRefreshingLabel(getString(R.string.refreshing));
		end.setReleaseLabel(getString(R.string.to_refresh));

	}
	private void initData() {
		// Starts unlocked so the first like tap is accepted.
		isTop = true;
		comAdapter = new MyListAdapter();
		initindicator();
		pullToRefresh.getRefreshableView().setDividerHeight(10);
		pullToRefresh.setAdapter(comAdapter);
		
		person_home_back.setOnClickListener(this);
		person_focus.setOnClickListener(this);
		person_chat.setOnClickListener(this);
		
		// onStart also requests page 1 each time the activity becomes visible, including when the
		// user returns from the detail, chat or report screens.
		httpcircle();
		
		pullToRefresh.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//获得下拉刷新
				showPD(getString(R.string.getdata));
				index = 1;
				httpcircle();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//获得上拉刷新
				showPD(getString(R.string.getdata));
				// Advances the page before the request, so this pull asks for the page after the
				// ones already shown.
				index++;
				httpcircle();
			}
		});
		
		pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,
					int position, long itemId) {
				Intent tocom = new Intent(PersonalHomeActivity.this,ComDetailActivity.class);
				Bundle bundle = new Bundle();
				// The list position counts the refresh header row that the pull-to-refresh list
				// inserts, so data row 0 arrives as position 1.
				bundle.putSerializable("ComDeatil", ComList.get(position - 1));
				tocom.putExtras(bundle);		
				startActivity(tocom);
			}

		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Resets to page 1, so returning to this screen replaces any extra pages loaded earlier
		// with the first page.
		index = 1;
		httpcircle();
	}
	
	/**
	 * Posts the profile request, with userId carrying the viewed user and beuserId the signed-in
	 * user, and fills both the header and ComList from one JSON reply whose "result" is "0" on
	 * success.
	 */
	private void httpcircle() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("userId", otherId);
		aParams.addBodyParameter("beuserId", userId);
		aParams.addBodyParameter("appToken", appToken);
		aParams.addBodyParameter("pageModel.pageSize", size + "");
		aParams.addBodyParameter("pageModel.pageIndex", index + "");
		ahttp.send(HttpMethod.POST, QKUrl.EnterHomeAddress, aParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("==李明==" + responseInfo.result);
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							
							LogUtils.i("下拉刷新===" + JSResult);//result=0成功
							if ("0".equals(JSResult)) {
								// Clearing happens only on page 1 and only once the reply has
								// arrived, so old rows stay visible during the load and later
								// pages are appended.
								if (ComList != null && 1 == index) {
									ComList.clear();
								}
								Gson gson = new Gson();
								// getString throws JSONException when a key is missing, so any
								// absent field skips the remaining header updates and the list,
								// and control jumps to the catch.
								String name = regJo.getString("userName");
								String touxiang = regJo.getString("url");
								String qianming = regJo.getString("myInfo");
								String sex = regJo.getString("sex");
								String guanzhu = regJo.getString("myActionCount");
								String fensi = regJo.getString("fansCount");
								isAction = regJo.getString("isAction");
								
								person_name.setText(name);
								// Any value other than "女", including an empty string, shows the
								// male icon.
								if("女".equals(sex)){
									person_sex.setImageResource(R.drawable.female);
								} else {
									person_sex.setImageResource(R.drawable.male);
								}
								ImageLoader.getInstance().displayImage(touxiang,
										person_user_pic);
								person_statement.setText(qianming + "");
								person_fensi.setText(fensi);
								person_guanzhu.setText(guanzhu);
								// A value other than "0" or "1" leaves the button as it was.
								if("1".equals(isAction)){
									person_focus.setText(R.string.actioned);
									person_focus.setTextColor(getResources().getColor(R.color.white_text));
									person_focus.setBackgroundResource(R.drawable.btn_follow_gray_shape);
								} else if("0".equals(isAction)){
									person_focus.setText(R.string.addaction);
									person_focus.setTextColor(getResources().getColor(R.color.yellow_normal));
									person_focus.setBackgroundResource(R.drawable.btn_follow_shape);
								}
								// Applying a background drawable can replace the view's padding
								// with the drawable's own, so the padding is set again afterwards.
								person_focus.setPadding(20, 10, 20, 10);
								JSONArray regJa = regJo.getJSONArray("List");
								LogUtils.i("数据长度==="+regJa.length());
								// Each array element is reserialized and parsed by Gson into a
								// Communityitem, then appended in server order.
								for (int i = 0; i < regJa.length(); i++) {
									Communityitem item = gson.fromJson(
											regJa.get(i).toString(),
											Communityitem.class);
									ComList.add(item);
								}
								// Message 1 redraws the list and ends the pull animation; a
								// non-zero result only ends the animation through message 2.
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(2);
							}
							// The HUD is dismissed on both the success and the non-zero result
							// paths.
							canclePD();
						} catch (JSONException e) {
							e.printStackTrace();
							canclePD();
							handler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On network failure the list keeps its current rows and index stays at
						// the value it was given before the request.
						Toast.makeText(PersonalHomeActivity.this, getString(R.string.web_failure),
								Toast.LENGTH_SHORT).show();
						canclePD();
						handler.sendEmptyMessage(2);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
					}
				});
	}
	
	/**
	 * Follows otherId as userId. The response body is not examined: any reply posts 3, which
	 * reloads page 1 so the button reflects the server state, then 5, which dismisses the HUD.
	 */
	private void httpaction() {
		HttpUtils bhttp = new HttpUtils();
		RequestParams bParams = new RequestParams();
		bParams.addBodyParameter("friend.user.id", userId);
		bParams.addBodyParameter("friend.beuser.id", otherId);
		bParams.addBodyParameter("appToken", appToken);
		bhttp.send(HttpMethod.POST, QKUrl.FocusAddress, bParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {	
						isaction = true;
						handler.sendEmptyMessage(3);
						handler.sendEmptyMessage(5);					
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isaction = true;
						Toast.makeText(PersonalHomeActivity.this, getString(R.string.web_failure),
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	
	/*取消关注*/
	private void httpcancleaction() {
		// Same flow as httpaction, but sent to the unfollow address.
		HttpUtils chttp = new HttpUtils();
		RequestParams cParams = new RequestParams();
		cParams.addBodyParameter("friend.user.id", userId);
		cParams.addBodyParameter("friend.beuser.id", otherId);
		cParams.addBodyParameter("appToken", appToken);
		chttp.send(HttpMethod.POST, QKUrl.CancleFocusAddress, cParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						isaction = true;
						handler.sendEmptyMessage(3);
						handler.sendEmptyMessage(5);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isaction = true;
						Toast.makeText(PersonalHomeActivity.this, getString(R.string.web_failure),
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	
	
	/*置顶*/
	private void httpaddtop(String id, final int position) {
		// Likes the item whose id is passed in. position indexes ComList as it was when the icon
		// was tapped, and on result "0" that item is marked liked and takes its new count from
		// "count". Every outcome sets isTop back to true so the icon accepts taps again.
		HttpUtils dhttp = new HttpUtils();
		RequestParams dParams = new RequestParams();
		dParams.addBodyParameter("userId", userId);
		dParams.addBodyParameter("friendId", id);
		dParams.addBodyParameter("appToken", appToken);
		dhttp.send(HttpMethod.POST, QKUrl.AddTopAddress, dParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("topcount" + responseInfo.result);
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");

							if ("0".equals(JSResult)) {
								Communityitem comitem = ComList.get(position);
								comitem.setIsTop("1");
								comitem.setTopCount(regJo.getString("count"));
								isTop = true;
								// Message 1 redraws only the changed row data; message 5 closes
								// the HUD opened when the tap was handled.
								handler.sendEmptyMessage(1);
								handler.sendEmptyMessage(5);
							} else {
								isTop = true;
								handler.sendEmptyMessage(5);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							isTop = true;
							handler.sendEmptyMessage(5);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isTop = true;
						Toast.makeText(PersonalHomeActivity.this, getString(R.string.web_failure),
								Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(5);
					}
				});
	}
	/*取消置顶*/
	private void httpcancletop(String id, final int position) {
		// Mirror of httpaddtop for removing a like: on success it sets isTop to "0" and applies
		// the server's updated count.
		HttpUtils ehttp = new HttpUtils();
		RequestParams eParams = new RequestParams();
		eParams.addBodyParameter("userId", userId);
		eParams.addBodyParameter("friendId", id);
		eParams.addBodyParameter("appToken", appToken);
		ehttp.send(HttpMethod.POST, QKUrl.CancleTopAddress, eParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("--topcount" + responseInfo.result);
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							if ("0".equals(JSResult)) {
								Communityitem comitem = ComList.get(position);
								comitem.setIsTop("0");
								comitem.setTopCount(regJo.getString("count"));
								isTop = true;

								handler.sendEmptyMessage(1);
								handler.sendEmptyMessage(5);
							} else {
								isTop = true;
								handler.sendEmptyMessage(5);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							isTop = true;
							handler.sendEmptyMessage(5);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isTop = true;
						Toast.makeText(PersonalHomeActivity.this, getString(R.string.web_failure),
								Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(5);
					}
				});
	}
	
	
	/*拉黑*/
	private void httpblack(String id) {
		// Blocks the user whose id is passed in, which is the post author. On result "0" it
		// reloads page 1 and shows a success HUD; any other result shows an error HUD. A parse
		// error only prints the trace, and a network failure only shows a toast.
		HttpUtils fhttp = new HttpUtils();
		RequestParams fParams = new RequestParams();
		fParams.addBodyParameter("userId", userId);
		fParams.addBodyParameter("beUserId", id);
		fParams.addBodyParameter("appToken", appToken);
		fhttp.send(HttpMethod.POST, QKUrl.BlackPeolpleAddress, fParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("--black" + responseInfo.result);
						try {
							JSONObject regJo = new JSONObject(
									responseInfo.result);
							String JSResult = regJo.getString("result");
							if ("0".equals(JSResult)) {
								index = 1;
								// initdata opens the loading HUD first, and then message 85's
								// showSuc dismisses it and shows the success HUD in its place.
								initdata();
								handler.sendEmptyMessage(85);
							} else {
								handler.sendEmptyMessage(102);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(PersonalHomeActivity.this, getString(R.string.web_failure),
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * Reloads from page 1 behind the loading HUD; it is used after block and alongside follow and
	 * unfollow.
	 */
	private void initdata() {
		index = 1;
		showPD(getString(R.string.getdata));
		httpcircle();
	}

	/**
	 * Created during field initialisation on the main thread, so all these UI updates run on the
	 * main looper. Codes: 1 redraw and end the refresh, 2 end the refresh only, 3 reload page 1, 4
	 * show a masked HUD, 5 dismiss the HUD, 85 show block success, 102 show block failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				comAdapter.notifyDataSetChanged();				
				pullToRefresh.onRefreshComplete();				
				break;
			case 2:				
				pullToRefresh.onRefreshComplete();								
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
			case 3:
				index = 1;
				httpcircle();
				break;
			}
		}
	};

	public void showPD(String str) {
		// Any visible HUD is dismissed first, so at most one HUD is shown at a time.
		canclePD();
		SVProgressHUD.showWithStatus(this, str,
				SVProgressHUDMaskType.BlackCancel);
	}

	public void showPD() {
		canclePD();
		SVProgressHUD.showWithMaskType(this, SVProgressHUDMaskType.BlackCancel);
	}

	public void canclePD() {
		if (SVProgressHUD.isShowing(this)) {
			SVProgressHUD.dismiss(this);
		}
	}

	public void showSuc(String str) {
		canclePD();
		SVProgressHUD.showSuccessWithStatus(this, str,
				SVProgressHUDMaskType.BlackCancel);
	}
	
	public void showError(String str){
		canclePD();
		SVProgressHUD.showErrorWithStatus(this, str, SVProgressHUDMaskType.BlackCancel);
	}

	/**
	 * Caches the row's child views on the recycled row view so getView skips findViewById after
	 * the first inflate.
	 */
	class MyHolder {
		CircleImageView avater;
		TextView username, time, info, likenum, comnum, isattention ,report,black;
		ImageView likepic, compic;
		MyGridView pic;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_home_back:
			finish();
			break;
			
		case R.id.person_focus:
					// "0" sends a follow request, "1" sends an unfollow. Both also start an
					// immediate page-1 reload through initdata, and the follow callback later
					// reloads again through message 3. Any other value, such as null before the
					// first load, only shows a tip dialog.
					if ("0".equals(isAction)) {//0未关注，1已关注
						isaction = false;
						handler.sendEmptyMessage(4);
						httpaction();
						initdata();
					} else if ("1".equals(isAction)) {
						isaction = false;
						handler.sendEmptyMessage(4);
						httpcancleaction();
						initdata();
					} else {
						Dialog.showRadioDialog(PersonalHomeActivity.this, getString(R.string.tip_perfect),
								new DialogClickListener() {

									@Override
									public void confirm() {

									}

									@Override
									public void cancel() {

									}
								});
					}
			break;
			
		case R.id.person_chat:
			// TextUtils.equals treats two nulls as equal, so missing ids also count as chatting
			// with oneself.
			if (TextUtils.equals(otherId, userId)) {
				Dialog.showRadioDialog(PersonalHomeActivity.this, getString(R.string.Cant_chat_with_yourself),
						new DialogClickListener() {

							@Override
							public void confirm() {

							}

							@Override
							public void cancel() {

							}
						});
			} else {
				// Opens the chat screen with the viewed user's id as "userId".
				Intent to_chat = new Intent(PersonalHomeActivity.this,ChatActivity.class).putExtra("userId", otherId);
				startActivity( to_chat);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Caches the single image view of a photo cell for reuse.
	 */
	class MyGridHolder {
		ImageView mypic;
	}

	/**
	 * Row adapter over ComList; each bind also wires that row's like, block, report and photo-grid
	 * clicks to the item at its position.
	 */
	private class MyListAdapter extends BaseAdapter {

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
			// Copied because the grid's onItemClick below has its own position parameter that
			// hides this one.
			final int theposition = position;
			MyHolder holder;
			if (convertView == null) {
				holder = new MyHolder();
				convertView = View.inflate(PersonalHomeActivity.this,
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
				holder.black = (TextView) convertView
						.findViewById(R.id.item_community_RLB_blacktv);
				holder.report = (TextView) convertView
						.findViewById(R.id.item_community_RLB_reporttv);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}

			// The attention label is hidden on every row of this page.
			holder.isattention.setVisibility(View.GONE);
			
			ImageLoader.getInstance().displayImage(
					ComList.get(position).getImgUrl(), holder.avater,
					MyCarApp.getInstance().options);		

			holder.username.setText(ComList.get(position).getUserName());

			// Formats the creation date relative to now in the device locale's language.
			holder.time.setText(RelativeDateFormat.format(ComList.get(
					position).getCreateDate(), getResources().getConfiguration().locale.getLanguage()));

			holder.info.setText(ComList.get(position).getMsg());

			holder.likenum.setText(ComList.get(position).getTopCount());

			holder.comnum.setText(ComList.get(position).getDiscussCount());

			// A row that was recycled from a liked item gets the correct icon again because both
			// branches set it.
			if ("1".equals(ComList.get(position).getIsTop())) {
				holder.likepic.setBackgroundResource(R.drawable.liked);
			} else {
				holder.likepic.setBackgroundResource(R.drawable.like);
			}
			holder.likepic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap only acts when the item is "0" or "1" and no like request is pending;
					// it locks isTop, opens the HUD, then sends the matching request.
					if ("0".equals(ComList.get(position).getIsTop()) && isTop) {
						isTop = false;
						handler.sendEmptyMessage(4);
						httpaddtop(ComList.get(position).getFriendId(), position);
					} else if ("1".equals(ComList.get(position).getIsTop()) && isTop) {
						isTop = false;
						handler.sendEmptyMessage(4);
						httpcancletop(ComList.get(position).getFriendId(), position);
					}
				}
			});
			
			// Block and report are hidden on the signed-in user's own posts; visibility is set in
			// both branches because rows are recycled.
			if(userId.equals(ComList.get(position).getUserId())){
				holder.black.setVisibility(View.GONE);
			}else{
				holder.black.setVisibility(View.VISIBLE);
			}
			holder.black.setBackgroundResource(R.drawable.btn_follow_shape);
			holder.black.setPadding(20, 10, 20, 10);
			holder.black.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Dialog.showSelectDialog(PersonalHomeActivity.this, getString(R.string.community_blacktitle), getString(R.string.community_blacktip), new DialogClickListener(){

						@Override
						public void confirm() {
							// Blocks the author of the tapped post, not the post itself.
							httpblack(ComList.get(position).getUserId());
						}

						@Override
						public void cancel() {
							
						}
						
					});
				}
				
			});
			
			if(userId.equals(ComList.get(position).getUserId())){
				holder.report.setVisibility(View.GONE);
			}else{
				holder.report.setVisibility(View.VISIBLE);
			}
			holder.report.setBackgroundResource(R.drawable.btn_follow_shape);
			holder.report.setPadding(20, 10, 20, 10);
			holder.report.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					Dialog.showSelectDialog(PersonalHomeActivity.this, getString(R.string.report_toast), new DialogClickListener(){

						@Override
						public void confirm() {
							Intent intent = new Intent(PersonalHomeActivity.this, ReportActivity.class);
							// Passes the post author's id to the report screen as "bereport".
							intent.putExtra("bereport", ComList.get(position).getUserId());
							startActivity(intent);
						}

						@Override
						public void cancel() {
							
						}
						
					});
				}
				
			});
			// The grid shows only when the post has photos, and a new MyGridAdapter is built on
			// every bind because recycled rows may hold another post.
			if (ComList.get(position).getPhotoList().size() != 0) {
				holder.pic.setVisibility(View.VISIBLE);
				MyGridAdapter ga = new MyGridAdapter(ComList.get(position)
						.getPhotoList());
				holder.pic.setAdapter(ga);
				GridViewUtils.updateGridViewLayoutParams(holder.pic, 3);
				holder.pic
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Tapping any photo opens the whole post's detail, using the row
								// position captured as theposition.
								Intent tocom = new Intent(PersonalHomeActivity.this,
										ComDetailActivity.class);
								Communityitem comitem = ComList.get(theposition);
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
	}
	
	/**
	 * Adapter over one post's photo list; getItem returns the image URL rather than the model.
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
			MyGridHolder h;
			if (convertView == null) {
				h = new MyGridHolder();
				convertView = View.inflate(PersonalHomeActivity.this,
						R.layout.gd_photo, null);
				h.mypic = (ImageView) convertView.findViewById(R.id.gd_photo);
				convertView.setTag(h);
			} else {
				h = (MyGridHolder) convertView.getTag();
			}

			// The image view's tag holds the URL last loaded into it, so a rebind with the same
			// URL skips reloading, and a recycled cell with a different URL loads the new one.
			if (h.mypic.getTag() == null
					|| !myphotolist.get(position).getImgUrl()
							.equals(h.mypic.getTag())) {
				ImageLoader.getInstance().displayImage(
						myphotolist.get(position).getImgUrl(), h.mypic,
						MyCarApp.getInstance().options);
				h.mypic.setTag(myphotolist.get(position).getImgUrl());
			}

			// Each cell is sized as a square with side getW(); the cast expects the image view's
			// parent in gd_photo to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) h.mypic
					.getLayoutParams();
			params.width = MyCarApp.getInstance().getW();
			params.height = MyCarApp.getInstance().getW();
			h.mypic.setLayoutParams(params);

			return convertView;
		}
	}

}
