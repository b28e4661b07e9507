/*
 * Shows one club's details and lets the user join or leave it. The user's token and id come from
 * shared preferences, and the club id, header image, join state and ownership flag come from the
 * launching intent. A POST request loads the details; on result "0", Gson parses the response into
 * clubDelitem and its member picture list, which feeds the grid adapter. All screen updates go
 * through the handler: message 1 fills the header and the button, and message 2 only refreshes the
 * button text from isjoin. Join and exit clicks change isjoin before their request is sent, and
 * every failure path puts the earlier value back.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.ClubDelitem;
import com.obmemex.qkcar.model.QkactiDelimglist;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

/**
 * 俱乐部详情
 */
public class ClubDetailActivity extends BaseActivity {

	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitleView;
	@ViewInject(R.id.title_threebt)
	private ImageButton mChatIb;
	@ViewInject(R.id.clubdel_buttom)
	private Button mButtom;
	
	@ViewInject(R.id.clubdel_LLA_head_fc)
	private CircleImageView mHeadCc;
	@ViewInject(R.id.clubdel_club_name)
	private TextView mNameTv;
	@ViewInject(R.id.clubdel_club_city)
	private TextView mCityTv;
	@ViewInject(R.id.clubdel_club_range)
	private TextView mRangeTv;
	
	@ViewInject(R.id.clubdel_club_info)
	private TextView mInfoTv;
	@ViewInject(R.id.clubdel_club_num)
	private TextView mNumTv;
	@ViewInject(R.id.clubdel_club_gridview)
	private GridView mgridview;
	/**
	 * Created in initview and set on the grid again once the details arrive.
	 */
	private MyAdapter myAdapter;
	
	/**
	 * Stays null until the details request returns result "0", so the chat button checks it before
	 * use.
	 */
	private ClubDelitem clubDelitem;
	/**
	 * Member avatars taken from clubDelitem; while it is null the adapter reports zero items.
	 */
	private ArrayList<QkactiDelimglist> mPicData;
	/**
	 * Header image URL from the intent; message 1 shows this image, not one from the response.
	 */
	private String img;
	
	private String isSelf; //是否是自己创建的俱乐部
	
	/**
	 * isjoin is the shared join state: "0" shows the join text, "1" the exit text, and "2" the
	 * audit text with the button made unclickable.
	 */
	private String Userid,token,Clubid,isjoin; //用户id，userToken，俱乐部id，是否加入
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clubdetail);
		ViewUtils.inject(this);
		// initdata fires the details request, and the request runs asynchronously; handling the
		// response relies on initview having already created myAdapter.
		initdata();
		initview();
		solve();
	}
	
	/**
	 * 初始化数据
	 */
	private void initdata() {
		token = SharedPreferencesUtils.getString(this, "token", "");
		Userid = SharedPreferencesUtils.getString(this, "userId", "");
		
		Clubid = getIntent().getStringExtra("club.id");
		img = getIntent().getStringExtra("club.img");
		isjoin = getIntent().getStringExtra("isjoin");
		isSelf = getIntent().getStringExtra("isSelf");
		
		httpgetclubdel(); //获取俱乐部详情
		
	}
	
	/**
	 * 初始化布局
	 */
	private void initview() {
		mTitleView.setText(getString(R.string.clubdetail));
		// The chat button shows when the user has joined or when isSelf is "0". For example,
		// isjoin "0" with isSelf "1" hides it.
		if(("1".equals(isjoin))||("0".equals(isSelf))){
			mChatIb.setVisibility(View.VISIBLE);
			mChatIb.setImageResource(R.drawable.mychat);
		}else{
			mChatIb.setVisibility(View.GONE);
		}
		
		myAdapter = new MyAdapter();
		mgridview.setAdapter(myAdapter);
	}
	
	/**
	 * 处理点击事件
	 */
	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//加入
		mButtom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The state changes before the request is sent, so the button turns to the audit
				// text and locks at once. If the join fails, httpjoin restores "0".
				if("0".equals(isjoin)){//加入
					isjoin = "2";
					handler.sendEmptyMessage(2);
					httpjoin(); //申请加入俱乐部
				}else if("1".equals(isjoin)){//退出
					// Leaving shows the join text right away; if the exit fails, httpexit restores
					// "1".
					isjoin = "0";
					handler.sendEmptyMessage(2);
					httpexit();//退出
				}else if("2".equals(isjoin)){
					mButtom.setClickable(false);
				}
				
			}
		});
		
		//进入聊天
		
		mChatIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps made before the details have loaded, because the group number comes
				// from clubDelitem.
				if (clubDelitem == null) {
					return;
				}
				Intent intent = new Intent(ClubDetailActivity.this,
						ChatActivity.class);
				intent.putExtra("chatType", 2);
				intent.putExtra("groupId", clubDelitem.groupNub);
				startActivityForResult(intent, 0);
			}
		});
		
		mgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only reachable after mPicData is set, since getCount returns 0 while it is null.
				QkactiDelimglist qkactiDelimglist = mPicData.get(position);
				Intent interhome = new Intent(ClubDetailActivity.this,
						PersonalHomeActivity.class);
				interhome.putExtra("personId", qkactiDelimglist.getUserId());
				ClubDetailActivity.this.startActivity(interhome);
				LogUtils.i("头像"+qkactiDelimglist.getImgUrl()+"==="+qkactiDelimglist.getUserId());
				// The fallback "1" here only affects the log line below.
				String userId = SharedPreferencesUtils.getString(ClubDetailActivity.this, "userId", "1");
				LogUtils.i("userId"+userId);
			}
		});
	}

	
	/**
	 * http请求 获取俱乐部详情
	 */
	private void httpgetclubdel() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userJoinClub.club.id", Clubid);
		params.addBodyParameter("userJoinClub.user.id", Userid);
		params.addBodyParameter("appToken", token);
		http.send(HttpRequest.HttpMethod.POST, QKUrl.GetClubDelAddress, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String JSResult = new JSONObject(responseInfo.result)
									.getString("result");
							LogUtils.i("进入详情="+responseInfo.result);

							// Any result other than "0" leaves the screen and isjoin unchanged.
							if("0".equals(JSResult)){
								Gson gson = new Gson();
								clubDelitem = gson.fromJson(responseInfo.result,ClubDelitem.class);
								mPicData = clubDelitem.getList();
								// Setting the adapter again makes the grid re-read getCount
								// against the new list.
								mgridview.setAdapter(myAdapter);
								
								handler.sendEmptyMessage(1);
							}
							
							// Runs for every parsed response, whatever its result code.
							canclePD(ClubDetailActivity.this);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * 申请加入俱乐部
	 */
	private void httpjoin(){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("appToken", token);
		params.addBodyParameter("userJoinClub.user.id", Userid);
		params.addBodyParameter("userJoinClub.club.id", Clubid);
		http.send(HttpRequest.HttpMethod.POST, QKUrl.ToJoinClubAddress, params, new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtil.showToast(ClubDetailActivity.this,"2131231045");
				isjoin = "0";
				handler.sendEmptyMessage(2);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("-.-"+responseInfo.result);
				String JSResult;
				try {
					JSResult = new JSONObject(responseInfo.result).getString("result");
					// Every non-"0" result reverts the optimistic "2" to "0". Message 2 then shows
					// the join text and makes the button clickable again.
					if(!"0".equals(JSResult)){
						isjoin = "0";
						handler.sendEmptyMessage(2);
					}
					if("7".equals(JSResult)){
					   
					}else if("8".equals(JSResult)){
						
					}else{
						
					}
				} catch (JSONException e) {
					// A response that is not JSON or has no "result" field is treated like a
					// failed join.
					e.printStackTrace();
					isjoin = "0";
					handler.sendEmptyMessage(2);
				}
			}
			
		});
	}
	/**
	 * 退出俱乐部
	 */
	private void httpexit(){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("appToken", token);
		params.addBodyParameter("userJoinClub.user.id", Userid);
		params.addBodyParameter("userJoinClub.club.id", Clubid);
		http.send(HttpRequest.HttpMethod.POST, QKUrl.ToExitClubAddress, params, new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtil.showToast(ClubDetailActivity.this,"2131231045");
				// Restores the joined state that the exit click replaced with "0".
				isjoin = "1";
				handler.sendEmptyMessage(2);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i("-.-"+responseInfo.result);
				String JSResult;
				try {
					JSResult = new JSONObject(responseInfo.result).getString("result");
					// Every non-"0" result puts the user back to joined and restores the exit
					// text.
					if(!"0".equals(JSResult)){
						isjoin = "1";
						handler.sendEmptyMessage(2);
					}
					if("7".equals(JSResult)){
					  
					}else{
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// An unparseable exit response keeps the user marked as joined.
					isjoin = "1";
					handler.sendEmptyMessage(2);
				}
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		

	}

	/**
	 * 俱乐部成员九宫格头像
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPicData!=null?mPicData.size():0;
		}

		@Override
		public Object getItem(int position) {

			return mPicData!=null?mPicData.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyGridHolder holder;
			// New cells inflate the layout and keep the image view in a holder. Recycled cells
			// reuse that holder through the view tag.
			if (convertView == null) {
				holder = new MyGridHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.gd_circlephoto, null);
				holder.mypic = (CircleImageView) convertView
						.findViewById(R.id.gd_circlrphone);
				convertView.setTag(holder);
			} else {
				holder = (MyGridHolder) convertView.getTag();
			}

			// 头像
			if (holder.mypic.getTag() == null
					|| !mPicData.get(position).getImgUrl()
							.equals(holder.mypic.getTag())) {
				ImageLoader.getInstance().displayImage(
						mPicData.get(position).getImgUrl(), holder.mypic,
						MyCarApp.getInstance().options);

				holder.mypic.setTag(mPicData.get(position).getImgUrl());
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mypic
					.getLayoutParams();
			// Each avatar is a square a quarter of getW() wide. For example, 1080 gives 270 by
			// 270.
			params.width = MyCarApp.getInstance().getW() / 4;
			params.height = MyCarApp.getInstance().getW() / 4;
			holder.mypic.setLayoutParams(params);

			return convertView;
		}

		class MyGridHolder {
			CircleImageView mypic;
		}

	}
	
	/**
	 * Created with the activity, so messages are handled on the thread that built it. Message 1
	 * must only be sent after clubDelitem is set, because it reads that object without checking
	 * for null.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ImageLoader.getInstance().displayImage(img, mHeadCc, MyCarApp.getInstance().options);
				mNameTv.setText(clubDelitem.getName());
				mCityTv.setText(clubDelitem.getCity());
				// Distance is shown as a plain number with "km" added, for example "12km".
				mRangeTv.setText(clubDelitem.getFar()+"km");
				mInfoTv.setText(clubDelitem.getInfo());
				mNumTv.setText(getString(R.string.club_member)+"("+clubDelitem.getJoinCount()+")");
				
				// Message 1 also sets the text colour, yellow for join and white otherwise, which
				// message 2 never changes.
				if("0".equals(isjoin)){
					mButtom.setText(getString(R.string.club_join));
					mButtom.setTextColor(getResources().getColor(R.color.yellow_normal));
				}else if("1".equals(isjoin)){
					mButtom.setText(getString(R.string.club_exit));
					mButtom.setTextColor(getResources().getColor(R.color.white_text));
				}else if("2".equals(isjoin)){
					mButtom.setText(getString(R.string.audit));
					mButtom.setTextColor(getResources().getColor(R.color.white_text));
					mButtom.setClickable(false);
				}
				
				
				break;
			case 2:
				// Only the join state re-enables clicks; the "1" branch leaves clickability as it
				// was.
				if("0".equals(isjoin)){
					mButtom.setText(getString(R.string.club_join));
					mButtom.setClickable(true);
				}else if("1".equals(isjoin)){
					mButtom.setText(getString(R.string.club_exit));
				}else if("2".equals(isjoin)){
					mButtom.setText(getString(R.string.audit));
					mButtom.setClickable(false);
				}
				
				break;
			default:
				break;
			}
		}
	};

}
