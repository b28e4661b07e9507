/*
 * Reads a Qkactivityitem from the "QKAct" extra and shows its title and image at once, then
 * httpgetdel loads the full detail and show() fills the screen. detail stays null until the first
 * successful load, and the join or leave button does nothing before then. Join, leave and comment
 * requests all go through send, whose success triggers httpgetdel again. show() replaces mPicData
 * on each load, and the participant grid, its click handler and the people-list button all read
 * that field.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.QkactiDelimglist;
import com.obmemex.qkcar.model.Discussitem;
import com.obmemex.qkcar.model.QkactiDelitem;
import com.obmemex.qkcar.model.Qkactivityitem;
import com.obmemex.qkcar.util.QKUrl;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Event detail: the event, its participants (tap one for their home, the count for the whole list), joining
 * and leaving, and its comments.
 */
public class QKActiDelActivity extends BaseActivity {

	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitleView;
	@ViewInject(R.id.actdel_img)
	private ImageView mImg;
	@ViewInject(R.id.actdel_title)
	private TextView mNameTv;
	@ViewInject(R.id.actdel_city)
	private TextView mCityTv;
	@ViewInject(R.id.actdel_address)
	private TextView mAddressTv;
	@ViewInject(R.id.actdel_begin)
	private TextView mBeginTv;
	@ViewInject(R.id.actdel_end)
	private TextView mEndTv;
	@ViewInject(R.id.actdel_phone)
	private TextView mPhoneTv;
	@ViewInject(R.id.actdel_createuser)
	private TextView mCreateUserTv;
	@ViewInject(R.id.actdel_num)
	private TextView mNumTv;
	@ViewInject(R.id.actdel_gridview)
	private GridView mGridView;
	@ViewInject(R.id.actdel_discuss)
	private LinearLayout mDiscussLL;
	@ViewInject(R.id.actdel_comment)
	private EditText mCommentEt;
	@ViewInject(R.id.actdel_send)
	private Button mSendBt;
	@ViewInject(R.id.actdel_buttom)
	private Button mButtom;

	/**
	 * partId is the event id from the intent. Every request identifies the event by it.
	 */
	private String token, userId, partId;
	private QkactiDelitem detail;
	/**
	 * show() replaces this reference instead of refilling it, so each consumer must read the field
	 * at the time of use.
	 */
	private ArrayList<QkactiDelimglist> mPicData = new ArrayList<QkactiDelimglist>();
	/**
	 * An inner class instance, so it reads mPicData through the field and sees each replacement
	 * after notifyDataSetChanged.
	 */
	private final BaseAdapter myAdapter = new MyAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actdetail);
		ViewUtils.inject(this);
		token = SharedPreferencesUtils.getString(this, "token", "");
		userId = SharedPreferencesUtils.getString(this, "userId", "");
		// The intent must carry a Qkactivityitem under "QKAct"; without one, getId throws
		// NullPointerException.
		Qkactivityitem item = (Qkactivityitem) getIntent().getSerializableExtra("QKAct");
		partId = item.getId();

		mTitleView.setText(getString(R.string.act_detail));
		mNameTv.setText(item.getTitle());
		// The intent's image and title show while loading, and show() replaces them from detail.
		ImageLoader.getInstance().displayImage(item.getUrl(), mImg, MyCarApp.getInstance().options);
		mGridView.setAdapter(myAdapter);
		solve();
		showPD(getString(R.string.getdata), this);
		httpgetdel();
	}

	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mButtom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (detail != null) {
					RequestParams params = params();
					params.addBodyParameter("userJoinPart.user.id", userId);
					params.addBodyParameter("userJoinPart.part.id", partId);
					// isJoin "1" means the user has already joined, so the button sends the leave
					// request; any other value sends join.
					send("1".equals(detail.getIsJoin()) ? QKUrl.ToCancleActAddress : QKUrl.ToJoinActAddress,
							params);
				}
			}
		});
		mSendBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String info = mCommentEt.getText().toString().trim();
				if (TextUtils.isEmpty(info)) {
					showToast(getString(R.string.content_hint_empty));
					return;
				}
				closekey();
				RequestParams params = params();
				params.addBodyParameter("discuss.user.id", userId);
				params.addBodyParameter("discuss.part.id", partId);
				params.addBodyParameter("discuss.info", info);
				// The box is cleared before the request goes out, not on success.
				mCommentEt.setText("");
				send(QKUrl.DiscussActAddress, params);
			}
		});
		mNumTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent people = new Intent(QKActiDelActivity.this, QKActivityPeople.class);
				// ArrayList selects the Serializable overload of putExtra, so the list and its
				// entries are serialized into the intent.
				people.putExtra("people", mPicData);
				startActivity(people);
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent interhome = new Intent(QKActiDelActivity.this, PersonalHomeActivity.class);
				// Grid positions index mPicData directly because the grid has no header cells.
				interhome.putExtra("personId", mPicData.get(position).getUserId());
				startActivity(interhome);
			}
		});
	}

	private RequestParams params() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("appToken", token);
		return params;
	}

	/** 活动详情 */
	private void httpgetdel() {
		RequestParams params = params();
		params.addBodyParameter("userJoinPart.part.id", partId);
		params.addBodyParameter("userJoinPart.user.id", userId);
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QKUrl.GetActDelAddress, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The dialog closes first, so it ends whatever the reply contains.
						canclePD(QKActiDelActivity.this);
						try {
							// The reply is parsed twice, once to check result and once by Gson
							// into QkactiDelitem. A non-"0" result leaves detail and the screen
							// unchanged.
							if ("0".equals(new JSONObject(responseInfo.result).getString("result"))) {
								detail = new Gson().fromJson(responseInfo.result, QkactiDelitem.class);
								show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						canclePD(QKActiDelActivity.this);
						showToast(getString(R.string.web_failure));
					}
				});
	}

	/** Join, leave or comment; on "0" the detail is loaded again, so the count, avatars and comments follow. */
	private void send(String url, RequestParams params) {
		new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					if ("0".equals(new JSONObject(responseInfo.result).getString("result"))) {
						// The reload runs without opening a progress dialog.
						httpgetdel();
					} else {
						// A non-"0" result shows the same toast as a network failure.
						showToast(getString(R.string.web_failure));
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

	private void show() {
		ImageLoader.getInstance().displayImage(detail.getUrl(), mImg, MyCarApp.getInstance().options);
		mNameTv.setText(detail.getTitle());
		mCityTv.setText(detail.getCity());
		mAddressTv.setText(detail.getAddress());
		mBeginTv.setText(detail.getBeginDate());
		mEndTv.setText(detail.getEndDate());
		mPhoneTv.setText(detail.getPhone());
		mCreateUserTv.setText(detail.getCreateUser());
		// Shows the people_list text followed by the count, for example "(5)".
		mNumTv.setText(getString(R.string.people_list) + "(" + detail.getJoinCount() + ")");
		boolean joined = "1".equals(detail.getIsJoin());
		mButtom.setText(getString(joined ? R.string.act_exit : R.string.act_join));
		mButtom.setTextColor(getResources().getColor(joined ? R.color.white_text : R.color.yellow_normal));
		mPicData = detail.getList();
		myAdapter.notifyDataSetChanged();

		// Comment rows are rebuilt from scratch on every load, so reloading never duplicates them.
		mDiscussLL.removeAllViews();
		for (Discussitem d : detail.getDiscussList()) {
			// Passing the parent with attachToRoot false gives the row LinearLayout params without
			// adding it twice.
			View row = getLayoutInflater().inflate(R.layout.item_actiondetail, mDiscussLL, false);
			((TextView) row.findViewById(R.id.item_actiondetail_RLA_name))
					.setText(d.getUserName() + "  " + d.getCreateDate());
			((TextView) row.findViewById(R.id.item_actiondetail_RLA_desc)).setText(d.getInfo());
			ImageLoader.getInstance().displayImage(d.getImgUrl(),
					(ImageView) row.findViewById(R.id.item_actiondetail_RLA_head_fc), MyCarApp.getInstance().options);
			mDiscussLL.addView(row);
		}
	}

	/** 参与者头像 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPicData.size();
		}

		@Override
		public Object getItem(int position) {
			return mPicData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gd_circlephoto, null);
			}
			CircleImageView mypic = (CircleImageView) convertView.findViewById(R.id.gd_circlrphone);
			ImageLoader.getInstance().displayImage(mPicData.get(position).getImgUrl(), mypic,
					MyCarApp.getInstance().options);
			// The cast needs the gd_circlrphone view to sit in a LinearLayout within
			// gd_circlephoto.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mypic.getLayoutParams();
			// Each avatar is a square a quarter of getW() on each side, using integer division:
			// 402 gives 100.
			params.width = MyCarApp.getInstance().getW() / 4;
			params.height = MyCarApp.getInstance().getW() / 4;
			mypic.setLayoutParams(params);
			return convertView;
		}
	}
}
