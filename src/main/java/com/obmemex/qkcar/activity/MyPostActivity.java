/*
 * Lets the user write a circle post of text and optional images and uploads it. Images are picked
 * and previewed through the camera SDK's picker and preview activities. Their results rebuild
 * pic_list, the list backing the grid, in which a trailing add-button entry marks a free slot. On
 * the release tap, a post with images has its images re-encoded into JPEG files in imglist by
 * savebitmap and is sent as type "2". A text-only post needs a non-empty message and is sent as
 * type "1". httppostcircle sends a multipart POST and, when the server answers result "0",
 * finishes with result code 1122.
 */
package com.obmemex.qkcar.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.adapter.ImageGridAdapter;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.model.BaseBack;
import com.obmemex.qkcar.model.ImageInfo;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.HttpMultipartMode;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import com.obmemex.qkcar.util.QKUrl;

public class MyPostActivity extends BaseActivity {
	@ViewInject(R.id.title_text)
	private TextView mTitle;

	@ViewInject(R.id.title_righttv)
	private TextView mRightTv;

	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.mypost_gridview)
	private GridView mGridView;
	@ViewInject(R.id.mypost_edit)
	private EditText mMsg;
	/**
	 * Read from shared preferences when the instance is constructed, before onCreate runs, and
	 * sent as the apptoken part.
	 */
	private String token = SharedPreferencesUtils.getString(this, "token", "");
	private String myid;

	private ImageGridAdapter mImageGridAdapter;

	/**
	 * Parameter object exchanged with the camera SDK activities; getBundle replaces it with the
	 * one they return, so its image list and max count follow the last result.
	 */
	private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();
	private ArrayList<ImageInfo> pic_list;
	/**
	 * JPEG files written by savebitmap, one per picked image in grid order; an entry is null when
	 * writing that image failed.
	 */
	private ArrayList<File> imglist = new ArrayList<File>();

	/**
	 * Handed to the caller through setResult once the server accepts the post.
	 */
	private static final int Result_Code_Post = 1122;
	/**
	 * Folder for the re-encoded images; files are named image plus index plus .jpg and are
	 * overwritten on each post.
	 */
	String imgpath = Environment.getExternalStorageDirectory().toString()
			+ "/QKCAR/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypost);
		myid = SharedPreferencesUtils.getString(this, "userId", "");
		ViewUtils.inject(this);
		initview();
		solve();
	}

	private void initview() {
		mTitle.setVisibility(View.GONE);
		mRightTv.setVisibility(View.VISIBLE);
		mRightTv.setText(R.string.release);
		mRightTv.setTextColor(getResources().getColor(R.color.yellow_normal));
		forphoto();
	}

	private void solve() {
		mBackRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mRightTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closekey();
				// Counting the add-button entry, more than one entry means at least one image has
				// been picked.
				if (1 < pic_list.size()) {
					// The files must exist before httppostcircle, which attaches every imglist
					// entry.
					savebitmap();
					// a picture that could not be written leaves null in imglist
					if (imglist.contains(null)) {
						showError(MyPostActivity.this, getString(R.string.upload_fail));
						return;
					}
					try {
						showPD(getString(R.string.upload), MyPostActivity.this);
						httppostcircle("2");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (1 >= pic_list.size()) {
					try {
						// Without images, an empty message is refused with an informational dialog
						// whose buttons do nothing.
						if (TextUtils.isEmpty(mMsg.getText().toString())) {
							Dialog.showRadioDialog(MyPostActivity.this,
									getString(R.string.content_hint_empty),
									new Dialog.DialogClickListener() {

										@Override
										public void confirm() {

										}

										@Override
										public void cancel() {

										}
									});
						} else {
							showPD(getString(R.string.upload), MyPostActivity.this);
							httppostcircle("1");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	private void forphoto() {
		mImageGridAdapter = new ImageGridAdapter(this,
				mCameraSdkParameterInfo.getMax_image());

		// The default grid holds only the add-button entry; extras from the starting intent may
		// then replace both the list and the parameters.
		mCameraSdkParameterInfo.setMax_image(3);
		pic_list = new ArrayList<ImageInfo>();
		ImageInfo item = new ImageInfo();
		item.setAddButton(true);
		pic_list.add(item);
		mImageGridAdapter.setList(pic_list);
		mGridView.setAdapter(mImageGridAdapter);
		Bundle b = getIntent().getExtras();
		getBundle(b);
		initEvent();
	}

	/**
	 * Rebuilds pic_list from the image paths in the returned parameters and appends the add-button
	 * entry only while below the max; e.g. with max 3, two paths give three entries ending in the
	 * add button, and three paths give three images with no button.
	 */
	private void getBundle(Bundle bundle) {
		if (bundle != null) {
			pic_list = new ArrayList<ImageInfo>();
			mCameraSdkParameterInfo = (CameraSdkParameterInfo) bundle
					.getSerializable("extra_camerasdk_parameter");
			ArrayList<String> list = mCameraSdkParameterInfo.getImage_list();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ImageInfo img = new ImageInfo();
					img.setSource_image(list.get(i));
					pic_list.add(img);
				}
			}

			if (pic_list.size() < mCameraSdkParameterInfo.getMax_image()) {
				ImageInfo item = new ImageInfo();
				item.setAddButton(true);
				pic_list.add(item);
			}
			mImageGridAdapter.setList(pic_list);
		}
	}

	private void initEvent() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageInfo info = (ImageInfo) parent.getAdapter().getItem(
						position);
				if (info.isAddButton()) {
					ArrayList<String> list = new ArrayList<String>();
					for (ImageInfo pic : pic_list) {
						if (!pic.isAddButton()) {
							list.add(pic.getSource_image());
						}
					}
					// The picker reads the current selection from mCameraSdkParameterInfo, which
					// openCameraSDKPhotoPick passes along.
					openCameraSDKPhotoPick(MyPostActivity.this, list);
				} else {
					// The preview gets the position through the parameter object and may return a
					// position under request code 300, which onActivityResult then deletes.
					openCameraSDKImagePreview(MyPostActivity.this,
							pic_list.get(position).getSource_image(), position);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Picker results carry a new parameter object, and getBundle rebuilds the grid from it.
		case 200:
			if (data != null) {
				Bundle b = data.getExtras();
				getBundle(b);
			}
			break;
		case 300:
			if (data != null) {
				int position = data.getIntExtra("position", -1);
				// A non-negative position is removed from both the adapter and the SDK's image
				// list, so the next picker or preview sees the same images as the grid.
				if (position >= 0) {
					mImageGridAdapter.deleteItem(position);
					mCameraSdkParameterInfo.getImage_list().remove(position);
				}
			}
			break;
		}
	}

	public void openCameraSDKPhotoPick(Activity activity,
			ArrayList<String> list) {
		Intent i = new Intent();
		i.setClassName(activity.getApplication(),
				"com.muzhi.camerasdk.PhotoPickActivity");
		Bundle b = new Bundle();
		b.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
		i.putExtras(b);
		startActivityForResult(i, 200);
	}

	public void openCameraSDKImagePreview(Activity activity, String path,
			int position) {
		mCameraSdkParameterInfo.setPosition(position);
		Intent i = new Intent();
		i.setClassName(activity.getApplication(),
				"com.muzhi.camerasdk.PreviewActivity");
		Bundle b = new Bundle();
		b.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
		i.putExtras(b);
		startActivityForResult(i, 300);
	}

	/**
	 * Sample size comes from the file's byte length: over 4,000,000 gives 10, over 2,000,000 gives
	 * 5, over 1,000,000 gives 4, anything else gives 1; e.g. a 3,000,000-byte photo is decoded
	 * with sample size 5.
	 */
	private void savebitmap() {
		// Cleared first so a repeated tap does not resend files from an earlier attempt.
		if (imglist != null) {
			imglist.clear();
		}
		for (int i = 0; i < pic_list.size(); i++) {
			if (!pic_list.get(i).isAddButton()) {
				int samplesize = 1;
				if (new File(pic_list.get(i).getSource_image()).length() > 4000000) {
					samplesize = 10;
				} else if (new File(pic_list.get(i).getSource_image()).length() > 2000000) {
					samplesize = 5;
				} else if (new File(pic_list.get(i).getSource_image()).length() > 1000000) {
					samplesize = 4;
				} else if (new File(pic_list.get(i).getSource_image()).length() > 200000) {
					samplesize = 1;
				} else {
					samplesize = 1;
				}
				Bitmap save = convertToBitmap(pic_list.get(i).getSource_image(),
						samplesize);
				// i counts pic_list entries, so the names follow grid order; a null return from
				// saveMyBitmap is still added and is caught by the caller's null check.
				File file = saveMyBitmap("image" + i + ".jpg", save);
				imglist.add(file);
			}
		}
	}

	/*
	 * 按采样率缩小读入图片
	 */
	public Bitmap convertToBitmap(String path, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置为ture只获取图片大小
		opts.inJustDecodeBounds = true;
		// 返回为空
		BitmapFactory.decodeFile(path, opts);
		// 缩小图片的尺寸
		opts.inSampleSize = sampleSize;
		opts.inJustDecodeBounds = false;
		// 重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦
		return BitmapFactory.decodeFile(path, opts);
	}

	/*
	 * 把bitmap存为文件
	 */
	public File saveMyBitmap(String bitName, Bitmap mBitmap) {
		File f;
		// mkdir creates only the last folder level; the bitmap is written as JPEG at quality 99,
		// and an IOException returns null instead of the file.
		File dir = new File(imgpath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		f = new File(imgpath + bitName);
		try {
			f.createNewFile();
			FileOutputStream fOut = null;
			fOut = new FileOutputStream(f);

			mBitmap.compress(Bitmap.CompressFormat.JPEG, 99, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			f = null;
		}
		return f;
	}

	/**
	 * Builds a browser-compatible multipart body: for type "2", every imglist file under the same
	 * part name "pic", then the token, type, message and user id. The message goes as its UTF-8
	 * bytes in Base64 with the DEFAULT flag, which inserts line breaks into longer output.
	 */
	private void httppostcircle(String type) throws UnsupportedEncodingException {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		if ("2".equals(type)) {
			for (int i = 0; i < imglist.size(); i++) {
				FileBody bin = new FileBody(imglist.get(i));
				multipartEntity.addPart("pic", bin);
			}
		}
		StringBody toke = new StringBody(token);
		multipartEntity.addPart("apptoken", toke);
		StringBody ty = new StringBody(type);
		multipartEntity.addPart("type", ty);
		StringBody s = new StringBody(Base64.encodeToString(mMsg.getText()
				.toString().getBytes("UTF-8"), Base64.DEFAULT));
		multipartEntity.addPart("friendCircle.msg", s);
		StringBody user_id = new StringBody(myid);
		multipartEntity.addPart("friendCircle.user.id", user_id);
		params.setBodyEntity(multipartEntity);
		// Both callbacks close the progress dialog opened before this call; only a result of "0"
		// in the parsed BaseBack counts as success.
		http.send(HttpRequest.HttpMethod.POST, QKUrl.PostCircleAddress,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						canclePD(MyPostActivity.this);
						Gson gson = new Gson();
						BaseBack back = gson.fromJson(responseInfo.result,
								BaseBack.class);
						if ("0".equals(back.getResult())) {
							setResult(Result_Code_Post);
							finish();
						} else {
							showError(MyPostActivity.this,
									getString(R.string.upload_fail));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						canclePD(MyPostActivity.this);
						showToast(getString(R.string.web_failure));
					}
				});

	}
}
