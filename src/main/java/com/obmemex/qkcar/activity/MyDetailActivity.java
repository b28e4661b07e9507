/*
 * Shows a user's profile, passed in as a serialized UserInfo extra. Each field can be edited in
 * place through a dialog, and the edited values are posted to the server. Changing the avatar runs
 * as a chain of activity results: an album pick (request 2) or a camera capture (request 4) both
 * go to startPhotoZoom, whose crop (request 3) writes a 300x300 JPEG to croplocation. Only a
 * successful crop copies that path into imagelocation, which the upload then sends. The text views
 * hold the edited values, so httpmodify reads them rather than Myinfo, and the handler drives the
 * progress and success UI by message code.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.model.UserInfo;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.Dialog.DialogClickListener;
import com.obmemex.qkcar.util.Dialog.DialogItemClickListener;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.view.CircleImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import com.obmemex.qkcar.util.QKUrl;

/**
 * @describe:设置——>“我的xx”——>的详细个人信息界面
 */
public class MyDetailActivity extends BaseActivity {

	@ViewInject(R.id.my_detail_avadarRL)
	private RelativeLayout mAvadarRL;
	@ViewInject(R.id.my_detail_avadarLL_pic)
	private CircleImageView mAvadatCc;
	@ViewInject(R.id.my_detail_nameRL)
	private RelativeLayout mNameRL;
	@ViewInject(R.id.my_detail_sexRL)
	private RelativeLayout mSexRL;
	@ViewInject(R.id.my_detail_signatureRL)
	private RelativeLayout mSignatrueRL;
	@ViewInject(R.id.my_detail_phonenumRL)
	private RelativeLayout mPhoneRL;

	@ViewInject(R.id.my_detail_nameRL_name)
	private TextView mNameTv;
	@ViewInject(R.id.my_detail_sexRL_sex)
	private TextView mSexTv;
	@ViewInject(R.id.my_detail_signatureRL_signature)
	private TextView mSignatrueTv;
	@ViewInject(R.id.my_detail_phonenumRL_phonenum)
	private TextView mPhoneTv;

	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.title_righttv)
	private TextView mModify;

	/**
	 * Loaded from the "userinfo" extra in initview and only read afterwards, for the user id,
	 * avatar URL and initial field values; edits are never written back into it.
	 */
	private UserInfo Myinfo;
	private Uri imageUri;
	/**
	 * imagelocation stays null until a crop succeeds, which tells the modify check and httpmodify
	 * whether a new avatar exists; croplocation is the pending crop target chosen in
	 * startPhotoZoom.
	 */
	private String imagelocation, croplocation;
	/**
	 * Built once per activity instance, so every camera capture in this instance targets the same
	 * file, named by the timestamp taken at creation.
	 */
	private Uri photoUri = Uri.parse("file:///"+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/QKCAR/"+ System.currentTimeMillis() + ".jpg");

	/**
	 * Codes: 1 shows the progress dialog, 2 dismisses it, 3 shows the success notice; onSuccess
	 * sends 2 before 3 so the dialog closes first.
	 */
	Handler handler  = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showPD(MyDetailActivity.this);
				break;
			case 2:
				canclePD(MyDetailActivity.this);
				break;
			case 3:
				showSuc(MyDetailActivity.this,getString(R.string.sucmodify));
				break;
			default:
				break;
			}
		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydetail);
		ViewUtils.inject(this);
		initview();
		solve();
	}

	private void initview() {
		// Must run before the lines below, since every view is filled from this object.
		Myinfo = (UserInfo) getIntent().getSerializableExtra("userinfo");
		mTitle.setText(getString(R.string.personalinformation));
		mModify.setText(R.string.modify);
		mModify.setTextColor(getResources().getColor(R.color.yellow_normal));
		mModify.setVisibility(View.VISIBLE); 
		ImageLoader.getInstance().displayImage(Myinfo.getUrl(), mAvadatCc,MyCarApp.getInstance().options);
		mNameTv.setText(Myinfo.getUserName());
		mSexTv.setText(Myinfo.getSex());
		mSignatrueTv.setText(Myinfo.getMyInfo());
		// Falls back to getName() when the profile has no phone, e.g. an empty phone with a name
		// set shows that name in the phone row.
		if (!TextUtils.isEmpty(Myinfo.getPhone())) {
			mPhoneTv.setText(Myinfo.getPhone());
		}else{
			mPhoneTv.setText(Myinfo.getName());
		}
	}

	private void solve() {
		mBackRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/**
		 * @describe:更改头像:触发相册，相机选择后
		 */
		mAvadarRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] theitem = { getString(R.string.photo_album),getString(R.string.photograph) };
				Dialog.showListDialog(MyDetailActivity.this,
						getString(R.string.choose), theitem,new DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								// The result is compared against the same localized strings used
								// to build theitem, so the branch follows the label the user
								// tapped.
								if (getString(R.string.photo_album).equals(result)) {
									Intent pickIntent = new Intent(
											Intent.ACTION_PICK, null);
									pickIntent
											.setDataAndType(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													"image/*");
									startActivityForResult(pickIntent, 2);
								}else if(getString(R.string.photograph).equals(result)){
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes the full image to photoUri, and request 4
									// later crops that same uri; the returned intent is not used.
									intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
									startActivityForResult(intent, 4);
								}
							}
						});
			}

		});// 修改头像

		/**
		 * @describe:更改昵称:弹出编辑框
		 */
		mNameRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(MyDetailActivity.this,getString(R.string.hint_nickname),new DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								// Empty input leaves the previous value shown.
								if (!TextUtils.isEmpty(result)) {
									mNameTv.setText(result);
								}
							}
						});

			}
		});

		/**
		 * @describe:更改性别:弹出选择框
		 */
		mSexRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showSexSelectDialog(MyDetailActivity.this,getString(R.string.hint_sex), new DialogClickListener() {
					
					@Override
					public void confirm() {
						// The dialog reports the choice only through confirm or cancel, so confirm
						// maps to male and cancel maps to female.
						mSexTv.setText(R.string.male);
					}
					@Override
					public void cancel() {
						mSexTv.setText(R.string.female);
					}
				});
			}
		});

		/**
		 * @describe:更改个性签名:弹出编辑框
		 */
		mSignatrueRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(MyDetailActivity.this,getString(R.string.hint_signature),new DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								if (!TextUtils.isEmpty(result)) {
									mSignatrueTv.setText(result);
								}
							}
						});
			}
		});

		/**
		 * @describe:更改电话号码
		 */
		mPhoneRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showNumEditDialog(MyDetailActivity.this,getString(R.string.hint_phone),new DialogItemClickListener() {
							
							@Override
							public void confirm(String result) {
								if (!TextUtils.isEmpty(result)) {
									mPhoneTv.setText(result);
								}
							}
						});
			}
		});
		/**
		 * @describe:点击修改:只有当“
		 * 1,头像",“2,昵称”,“3,性别”,“4,个性签名”,“5,手机号码”
		 * 都完善时，才调用修改接口。
		 */
		mModify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The avatar counts as present if the profile already has a URL or a crop has
				// finished. Name, signature and phone are checked with spaces removed, so "  "
				// counts as empty, while sex is checked as is.
				if ((TextUtils.isEmpty(Myinfo.getUrl()) && TextUtils.isEmpty(imagelocation))
						|| TextUtils.isEmpty(mNameTv.getText().toString().replaceAll(" ",""))
						|| TextUtils.isEmpty(mSexTv.getText().toString())
						|| TextUtils.isEmpty(mSignatrueTv.getText().toString().replaceAll(" ", ""))
						|| TextUtils.isEmpty(mPhoneTv.getText().toString().replaceAll(" ", ""))) {
					showToast(getString(R.string.tip_over));
				}else{
					// The progress dialog opened here is closed by code 2 on both success and
					// failure.
					handler.sendEmptyMessage(1);
					httpmodify();
				}
			}
		});

	}

	/**
	 * 
	 * @describe:上传服务器采用异步处理
	 */
	private void httpmodify() {
		
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("user.id", Myinfo.getUserId());
		// With no finished crop, doc is sent as an empty string instead of a file, e.g. editing
		// only the name uploads no image.
		if (TextUtils.isEmpty(imagelocation)) {
			aParams.addBodyParameter("doc","");
		} else {
			aParams.addBodyParameter("doc", new File(imagelocation));
		}
		// Values come from the text views, so the dialog edits made on this screen are what get
		// sent.
		aParams.addBodyParameter("user.userName", mNameTv.getText().toString());
		aParams.addBodyParameter("user.myInfo", mSignatrueTv.getText().toString());
		aParams.addBodyParameter("user.sex", mSexTv.getText().toString());
		aParams.addBodyParameter("user.phone", mPhoneTv.getText().toString());
		ahttp.send(HttpRequest.HttpMethod.POST,QKUrl.ModifyMyAddress,aParams, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Any success response marks the profile complete under "isprefect"; the
						// response body is not inspected.
						SharedPreferencesUtils.putBoolean(MyDetailActivity.this, "isprefect", true);
						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure only shows a toast and closes the dialog; the edited values
						// stay on screen for another try.
						showToast(getString(R.string.web_failure));
						handler.sendEmptyMessage(2);
					}
        });
		
		
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// A pick that returns no data intent skips the crop.
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case 3:
			// a cancelled crop keeps the avatar shown before it
			if (resultCode != RESULT_OK) {
				break;
			}
			// croplocation is copied only here, so an abandoned crop never replaces the avatar
			// that will be uploaded.
			imagelocation = croplocation;
			try {
				// Errors from displaying are only logged; imagelocation is already set, so the
				// upload still sends the cropped file.
				setPicToView(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			// Success is judged by resultCode because the photo goes to photoUri, not into data.
			if (resultCode == RESULT_OK) {
				startPhotoZoom(photoUri);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Launches the system crop activity on uri with a 1:1 aspect and 300x300 output; the result
	 * returns as request 3.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scaleUpIfNeeded", true);// 去黑边
		// 创建文件
		creatfile();
		// A fresh timestamp per call gives each crop its own file under /QKCAR/avadar/.
		croplocation = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/QKCAR/avadar/"
				+ System.currentTimeMillis()
				+ ".jpg";
		imageUri = Uri.parse("file:///" + croplocation);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);
	}

	/**
	 * 
	 * @describe:创建头像保存目录
	 */

	private void creatfile() {
		String SavePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/QKCAR/avadar";
		try {
			File path = new File(SavePath);
			// mkdirs also creates missing parents; any exception is only logged.
			if (!path.exists()) {
				path.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @describe:显示裁剪后的图片
	 * @param picdata
	 * @throws FileNotFoundException
	 */
	private void setPicToView(Intent picdata) throws FileNotFoundException {
		// Only checks that the crop returned extras; the image shown is read from the file at
		// imagelocation, not from any bitmap in the extras.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			ImageLoader.getInstance().displayImage("file:///" + imagelocation,
					mAvadatCc,MyCarApp.getInstance().options);
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

}
