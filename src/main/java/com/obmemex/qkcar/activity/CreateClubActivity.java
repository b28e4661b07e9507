/*
 * Collects a new club's picture, name, city, address, description, responsible person and phone,
 * then posts them as a multipart form to the club-creation address. onCreate injects the views,
 * reads the stored token and user id, sets up the title bar, then wires each row to a dialog whose
 * non-empty result replaces that row's text. The picture travels through a chain of activity
 * results: an album pick (request 2) or a camera capture into photoUri (request 4) both lead to
 * the system crop (request 3), which writes to croplocation; setPicToView then copies that path
 * into imagelocation, which httptopost sends as the doc file. The release button refuses to post
 * until a picture is shown and all six text rows are filled.
 */
package com.obmemex.qkcar.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.LogUtils;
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

import org.json.JSONException;
import org.json.JSONObject;
import com.obmemex.qkcar.util.QKUrl;

/**
 * 创建俱乐部页面：返回，发布，头像，俱乐部名，所在城市，地址，俱乐部简介，负责人，联系方式
 */
public class CreateClubActivity extends BaseActivity {
	/**
	 * Fields marked ViewInject stay null until ViewUtils.inject runs in onCreate; each row pairs a
	 * clickable RelativeLayout with the TextView that shows its value.
	 */
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.title_righttv)
	private TextView mRightTv;
	@ViewInject(R.id.createclub_clubpic)
	private RelativeLayout mPicRL;
	@ViewInject(R.id.createclub_clubpic_pic)
	private CircleImageView mPicCv;
	@ViewInject(R.id.createclub_clubname)
	private RelativeLayout mClubNameRL;
	@ViewInject(R.id.createclub_clubname_text)
	private TextView mClubNameTv;
	@ViewInject(R.id.createclub_city)
	private RelativeLayout mCityRL;
	@ViewInject(R.id.createclub_city_text)
	private TextView mCityTv;
	@ViewInject(R.id.createclub_address)
	private RelativeLayout mAddressRL;
	@ViewInject(R.id.createclub_address_text)
	private TextView mAddressTv;
	@ViewInject(R.id.createclub_abstract)
	private RelativeLayout mAbstracRL;
	@ViewInject(R.id.createclub_abstract_text)
	private TextView mAbstracTv;
	@ViewInject(R.id.createclub_fuzeren)
	private RelativeLayout mFuzeRL;
	@ViewInject(R.id.createclub_fuzeren_text)
	private TextView mFuzeTv;
	@ViewInject(R.id.createclub_phone)
	private RelativeLayout mPhoneRL;
	@ViewInject(R.id.createclub_phone_text)
	private TextView mPhoneTv;
	/**
	 * Read from shared preferences in initdata, defaulting to an empty string when nothing is
	 * stored, and sent unchanged with the post.
	 */
	private String token;
	private String myid;
	/**
	 * croplocation is the path handed to the crop activity; imagelocation takes that value only
	 * after a crop returns with extras, so it holds the path that is uploaded.
	 */
	private String imagelocation, croplocation;
	/**
	 * Camera output target, fixed when the activity is created: one timestamped file under QKCAR
	 * on external storage, reused for every capture on this screen and later passed to the crop by
	 * request 4.
	 */
	private Uri photoUri=Uri.parse("file:///"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/QKCAR/"+System.currentTimeMillis()+".jpg");
	/**
	 * File URI built from croplocation and given to the crop intent as its output.
	 */
	private Uri imageUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createclub);
		// Injection must come before initview and solve, since both use the injected views.
		ViewUtils.inject(this);
		initdata();
		initview();
		solve();
	}
	/**
	 * 初始化数据
	 */
	private void initdata() {
		//获取存储的登录令牌与用户id
		token=SharedPreferencesUtils.getString(this, "token", "");
		myid=SharedPreferencesUtils.getString(this, "userId", "");
	}
	/**
	 * 初始化页面
	 */
	private void initview() {
		// The title bar's right text is turned into the release button here.
		mRightTv.setVisibility(View.VISIBLE);
		mRightTv.setText(getString(R.string.release));
		mRightTv.setTextColor(getResources().getColor(R.color.yellow_normal));
		mTitle.setText(getString(R.string.club_application));
	}
	/**
	 * 处理页面逻辑
	 */
	private void solve() {
		//返回
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//发布
		mRightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null drawable means no picture has been shown yet; for example, with every row
				// filled except the phone, the toast appears and no request is sent.
				if(mPicCv.getDrawable()==null||TextUtils.isEmpty(mClubNameTv.getText().toString())||TextUtils.isEmpty(mCityTv.getText().toString())||TextUtils.isEmpty(mAddressTv.getText().toString())||TextUtils.isEmpty(mAbstracTv.getText().toString())||TextUtils.isEmpty(mFuzeTv.getText().toString())||TextUtils.isEmpty(mPhoneTv.getText().toString())){
					showToast(getString(R.string.completedata));
					return;
				}
				// This progress dialog is dismissed in both the success and failure callbacks of
				// httptopost.
				showPD(getString(R.string.upload), CreateClubActivity.this);
				httptopost();
			}
		});
		
		//头像
		mPicRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] theitem={getString(R.string.photo_album),getString(R.string.photograph)};
				Dialog.showListDialog(CreateClubActivity.this,getString(R.string.choose), theitem, new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						// The chosen label is compared with the same string resources used to
						// build the list, so the two must stay identical.
						if(getString(R.string.photo_album).equals(result)){
							//发起选择图片意图
							Intent pickIntent=new Intent(Intent.ACTION_PICK,null);
							pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							// Request code 2 routes the album result to the crop step in
							// onActivityResult.
							startActivityForResult(pickIntent,2);
						}else if(getString(R.string.photograph).equals(result)){
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes its image to photoUri, so request 4 reads that URI
							// rather than the returned intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
							startActivityForResult(intent, 4);
						}
					}
				});
			}
		});
		//编辑俱乐部名
		mClubNameRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateClubActivity.this, getString(R.string.hint_clubname), new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						// An empty dialog result keeps the previous text, so a filled row cannot
						// be cleared through the dialog.
						if(!TextUtils.isEmpty(result)){
							mClubNameTv.setText(result);
						}
					}
				});
			}
		});
		//编辑所在城市
		mCityRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateClubActivity.this, getString(R.string.hint_city), new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						if(!TextUtils.isEmpty(result)){
							mCityTv.setText(result);
						}
					}
				});
			}
		});
		//编辑俱乐部简介
		mAbstracRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateClubActivity.this, getString(R.string.hint_clubabs), new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						if(!TextUtils.isEmpty(result)){
							mAbstracTv.setText(result);
						}
					}
				});
			}
		});
		//编辑具体地址
		mAddressRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateClubActivity.this, getString(R.string.hint_address), new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						if(!TextUtils.isEmpty(result)){
							mAddressTv.setText(result);
						}
					}
				});
			}
		});
		//编辑负责人
		mFuzeRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateClubActivity.this, getString(R.string.hint_name), new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						if(!TextUtils.isEmpty(result)){
							mFuzeTv.setText(result);
						}
					}
				});
			}
		});
		//编辑联系方式
		mPhoneRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the numeric edit dialog for the phone; the same non-empty rule applies.
				Dialog.showNumEditDialog(CreateClubActivity.this, getString(R.string.hint_phone), new Dialog.DialogItemClickListener() {
					@Override
					public void confirm(String result) {
						if(!TextUtils.isEmpty(result)){
							mPhoneTv.setText(result);
						}
					}
				});
			}
		});
	}
	//---------------------------------------图片处理开始----------------------------------------
	/*
	 * 接收返回结果
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 2 is the album pick, 3 the finished crop, 4 the camera capture.
		switch (requestCode) {
		//相册
		case 2:
			LogUtils.i("回调");  
			// Only the presence of data is checked here, not resultCode; the picked image's URI
			// goes straight to the crop.
			if(data!=null){
				LogUtils.i("准备裁剪");  
				Uri uri=data.getData();
				startPhotoZoom(uri);
			}
			break;
		//裁剪结束，准备显示图片
		case 3:
	        try {
	        	LogUtils.i("准备展示"); 
	        	// Only RESULT_OK shows the picture; otherwise imagelocation and the shown picture
	        	// stay as they were.
	        	if (resultCode == RESULT_OK) {
	        		setPicToView(data);
	        	}
	        } catch (Exception e) {
	            // Any exception from setPicToView is printed and the screen stays as it was.
	            e.printStackTrace();
	        }
	        break;
	    //相机进行裁剪
		case 4:
			LogUtils.i("uri回调"); 
			if (resultCode == RESULT_OK) {
				// The returned intent is not read; the captured image is already at photoUri.
				startPhotoZoom(photoUri);
			}
	        break;
		}
		// The superclass is called for every request code after the cases above.
		super.onActivityResult(requestCode, resultCode, data);
    }
	/**
	 * 图片裁剪
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
        // The extras ask for a square (1:1) crop with a 300 by 300 output.
        Intent intent = new Intent("com.android.camera.action.CROP");
        //设置Uri及类型
        intent.setDataAndType(uri, "image/*");
        //发送裁剪信号
        intent.putExtra("crop", "true");
        //设置裁剪框比例
        intent.putExtra("aspectX", 1); intent.putExtra("aspectY", 1); 
        //设置输出大小 
        intent.putExtra("outputX", 300); 
        intent.putExtra("outputY", 300); 
        //传入目标文件，先建文件夹
        intent.putExtra("scaleUpIfNeeded", true);
        // The club folder must exist before the crop activity writes its output file into it.
        creatfile();
        // A new timestamped name is chosen for each crop, so only the latest finished crop is
        // uploaded. Earlier files stay in the club folder.
        croplocation=Environment.getExternalStorageDirectory().getAbsolutePath()+"/QKCAR/club/"+System.currentTimeMillis()+".jpg";
        imageUri=Uri.parse("file:///"+croplocation);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        //设置输出格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        LogUtils.i("裁剪结束");  
        startActivityForResult(intent, 3);
    }
	/**
	 * 创建俱乐部图片的文件夹
	 */
    private void creatfile() {
		// Path of the club folder under external storage; a failure of mkdirs is not checked.
		String SavePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/QKCAR/club";
		try {
			File path=new File(SavePath);
			if(!path.exists()){
				path.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置图片
	 * @param picdata
	 * @throws FileNotFoundException 
	 */
    private void setPicToView(Intent picdata) throws FileNotFoundException {
        // The presence of extras is the signal that the crop finished; the image itself is read
        // from the output file, not from the extras.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
        	LogUtils.i("展示"); 
        	//把裁剪后的图片设置到头像上
        	imagelocation=croplocation;
        	// Loads the cropped file through the image loader with the app-wide display options.
        	ImageLoader.getInstance().displayImage("file:///"+imagelocation, mPicCv,MyCarApp.getInstance().options);
        }         
    }
    //---------------------------------------图片处理结束----------------------------------------
    /**
     * 提交申请申请
     */
    private void httptopost() {
    	// A new HttpUtils is built for each submission.
    	HttpUtils ahttp=new HttpUtils();
		RequestParams aParams=new RequestParams();
		//编辑一个代表个人与他人身份的id
		aParams.addBodyParameter("appToken", token);
		// Uploads the file at imagelocation as the doc part. It is set only once a crop is done.
		aParams.addBodyParameter("doc", new File(imagelocation));
		// Text is read from the row views at send time; club.user.id carries the stored user id,
		// while club.createUser carries the typed responsible person.
		aParams.addBodyParameter("club.name", mClubNameTv.getText().toString());
		aParams.addBodyParameter("club.info", mAbstracTv.getText().toString());
		aParams.addBodyParameter("club.user.id", myid);
		aParams.addBodyParameter("club.phone", mPhoneTv.getText().toString());
		aParams.addBodyParameter("club.createUser", mFuzeTv.getText().toString());
		aParams.addBodyParameter("club.city", mCityTv.getText().toString());
		//编辑具体地址
		aParams.addBodyParameter("club.address", mAddressTv.getText().toString());
		// Both callbacks dismiss the progress dialog shown before this call. On result "0" the
		// screen closes; any other result shows upload_fail and the screen stays open.
		ahttp.send(HttpRequest.HttpMethod.POST, QKUrl.ToPostClubAddress, aParams, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.i(responseInfo.result);
				canclePD(CreateClubActivity.this);
				try {
					// The result field "0" means the club was accepted; a JSONException is only
					// printed, with the progress dialog already dismissed.
					if ("0".equals(new JSONObject(responseInfo.result).getString("result"))) {
						finish();
					} else {
						showError(CreateClubActivity.this, getString(R.string.upload_fail));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				canclePD(CreateClubActivity.this);
				// On a network failure the screen stays open, so the user can press release again.
				showToast(getString(R.string.web_failure));
			}
		});
	}
}
