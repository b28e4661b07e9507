/*
 * Collects the details of a new event (name, city, address, start and end dates, phone, publisher)
 * plus picked images, and posts them to the server as a form request. onCreate injects the views,
 * reads the saved token and user id, builds the image grid with a trailing "add" tile and wires
 * every row and button. Grid taps open the camera SDK's picker or preview activity by class name,
 * passing the shared mCameraSdkParameterInfo, and onActivityResult rebuilds or trims pic_list from
 * what comes back. The release button validates all fields, re-encodes the chosen images into JPEG
 * files on external storage, then sends the request asynchronously.
 */
package com.obmemex.qkcar.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.adapter.ImageGridAdapter;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.qkcar.model.ImageInfo;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import com.obmemex.qkcar.util.QKUrl;

public class CreateActActivity extends BaseActivity {

	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.title_righttv)
	private TextView mRightTv;

	/**
	 * Each row layout below opens an editor when tapped, and its paired TextView holds the value
	 * that the release button validates and httptopost sends.
	 */
	@ViewInject(R.id.createact_actname)
	private RelativeLayout mNameRL;
	@ViewInject(R.id.createact_actname_text)
	private TextView mNameTv;
	@ViewInject(R.id.createact_city)
	private RelativeLayout mCityRL;
	@ViewInject(R.id.createact_city_text)
	private TextView mCityTv;
	@ViewInject(R.id.createact_address)
	private RelativeLayout mAddressRL;
	@ViewInject(R.id.createact_address_text)
	private TextView mAddressTv;
	@ViewInject(R.id.createact_starttime)
	private RelativeLayout mStartRL;
	@ViewInject(R.id.createact_starttime_text)
	private TextView mStartTv;
	@ViewInject(R.id.createact_endtime)
	private RelativeLayout mEndRL;
	@ViewInject(R.id.createact_endtime_text)
	private TextView mEndTv;
	@ViewInject(R.id.createact_phone)
	private RelativeLayout mPhoneRL;
	@ViewInject(R.id.createact_phone_text)
	private TextView mPhoneTv;
	@ViewInject(R.id.createact_faburen)
	private RelativeLayout mFabuRL;
	@ViewInject(R.id.createact_faburen_text)
	private TextView mFabuTv;

	// 图片九宫格控件
	@ViewInject(R.id.createact_gridview)
	private GridView mGridView;

	// 九宫格Adapter
	private ImageGridAdapter mImageGridAdapter;
	// 图片实体类
	private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();

	/**
	 * Read once from preferences in initdata, defaulting to an empty string, and sent as appToken
	 * and part.user.id.
	 */
	private String token, myid;
	/**
	 * Filled by savebitmap with the re-encoded JPEG files, one per real image in pic_list order,
	 * and read by httptopost right after.
	 */
	private ArrayList<File> imglist = new ArrayList<File>();

	/**
	 * Grid contents: real images first, then at most one trailing add-button entry, so index 0 is
	 * the add button only when no image is chosen.
	 */
	private ArrayList<ImageInfo> pic_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createactivity);
		// Injection must come before initview, because forphoto and the listeners dereference the
		// injected views.
		ViewUtils.inject(this);

		initdata();
		initview();
		solve();
	}

	private void initdata() {
		token = SharedPreferencesUtils.getString(this, "token", "");
		myid = SharedPreferencesUtils.getString(this, "userId", "");
	}

	private void initview() {
		mRightTv.setVisibility(View.VISIBLE);
		mRightTv.setText(getString(R.string.release));
		mRightTv.setTextColor(getResources().getColor(R.color.yellow_normal));
		mTitle.setText(getString(R.string.createactivity));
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
				// The first check is how "no image chosen" is detected, because the add tile only
				// sits at index 0 when the list holds nothing else.
				if (pic_list.get(0).isAddButton()
						|| TextUtils.isEmpty(mNameTv.getText().toString())
						|| TextUtils.isEmpty(mCityTv.getText().toString())
						|| TextUtils.isEmpty(mAddressTv.getText().toString())
						|| TextUtils.isEmpty(mStartTv.getText().toString())
						|| TextUtils.isEmpty(mEndTv.getText().toString())
						|| TextUtils.isEmpty(mPhoneTv.getText().toString())
						|| TextUtils.isEmpty(mFabuTv.getText().toString())) {
					showToast(getString(R.string.completedata));
				} else {
					showPD(getString(R.string.upload), CreateActActivity.this);
					// savebitmap must finish before httptopost, since the request attaches
					// imglist.get(0); both run on the UI thread while the progress dialog is
					// shown.
					savebitmap();
					httptopost();
				}

			}
		});

		mNameRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateActActivity.this,
						getString(R.string.hint_actname),
						new Dialog.DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								// Only the name is trimmed; the other editors accept any non-empty
								// text, so input made only of spaces still passes their checks and
								// the release validation.
								if (!TextUtils.isEmpty(result.trim())) {
									mNameTv.setText(result.trim());
								}
							}
						});
			}
		});

		mCityRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateActActivity.this,
						getString(R.string.hint_city),
						new Dialog.DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								if (!TextUtils.isEmpty(result)) {
									mCityTv.setText(result);
								}
							}
						});

			}
		});

		mAddressRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateActActivity.this,
						getString(R.string.hint_address),
						new Dialog.DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								if (!TextUtils.isEmpty(result)) {
									mAddressTv.setText(result);
								}
							}
						});
			}
		});

		mStartRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				new DatePickerDialog(CreateActActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear is zero-based, hence the +1; a month index of 2 and
								// day 5 produce "-3-5", with no zero padding, and this string is
								// sent unchanged as part.beginDate.
								mStartTv.setText(year + "-" + (monthOfYear + 1)
										+ "-" + dayOfMonth);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		mEndRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				new DatePickerDialog(CreateActActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mEndTv.setText(year + "-" + (monthOfYear + 1)
										+ "-" + dayOfMonth);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		mPhoneRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showNumEditDialog(CreateActActivity.this,
						getString(R.string.hint_phone),
						new Dialog.DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								if (!TextUtils.isEmpty(result)) {
									mPhoneTv.setText(result);
								}
							}
						});
			}
		});

		mFabuRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog.showEditDialog(CreateActActivity.this,
						getString(R.string.hint_name),
						new Dialog.DialogItemClickListener() {

							@Override
							public void confirm(String result) {
								if (!TextUtils.isEmpty(result)) {
									mFabuTv.setText(result);
								}
							}
						});
			}
		});
	}

	private void forphoto() {
		// The adapter is built with the parameter info's default maximum, read before the picker
		// limit is lowered to 1 on the next line.
		mImageGridAdapter = new ImageGridAdapter(this,
				mCameraSdkParameterInfo.getMax_image());
		mCameraSdkParameterInfo.setMax_image(1);
		pic_list = new ArrayList<ImageInfo>();
		ImageInfo item = new ImageInfo();
		item.setAddButton(true);
		pic_list.add(item);
		mImageGridAdapter.setList(pic_list);
		mGridView.setAdapter(mImageGridAdapter);

		// If this activity was launched with camera SDK extras, getBundle replaces both the
		// parameter info and the default single add tile.
		Bundle b = getIntent().getExtras();
		getBundle(b);
		initEvent();
	}

	/**
	 * 处理返回结果
	 * 
	 * @param b
	 */
	private void getBundle(Bundle b) {
		// Rebuilds pic_list from the SDK's image_list and appends an add tile only while there is
		// room: with a maximum of 1, one image gives a one-item list and no add tile, while zero
		// images give just the add tile. A null Bundle leaves everything unchanged.
		if (b != null) {
			pic_list = new ArrayList<ImageInfo>();
			mCameraSdkParameterInfo = (CameraSdkParameterInfo) b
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

	/**
	 * 初始化事件
	 */
	private void initEvent() {

		// 点击事件监听
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid position maps directly to a pic_list index because the add tile, if
				// present, is always last.
				ImageInfo info = (ImageInfo) parent.getAdapter().getItem(
						position);
				if (info.isAddButton()) {
					// Collects the paths of the images already chosen, skipping the add tile.
					ArrayList<String> list = new ArrayList<String>();
					for (ImageInfo pic : pic_list) {
						if (!pic.isAddButton()) {
							list.add(pic.getSource_image());
						}
					}
					openCameraSDKPhotoPick(CreateActActivity.this, list);
				} else {
					openCameraSDKImagePreview(CreateActActivity.this,
							pic_list.get(position).getSource_image(), position);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 200 comes back from the picker and rebuilds the grid; code 300 comes back from the
		// preview, where a non-negative "position" extra removes that image from both the adapter
		// and the parameter info's image_list so the two stay aligned.
		switch (requestCode) {
		case 200:
			if (data != null)
				getBundle(data.getExtras());
			break;
		case 300:
			if (data != null) {
				int position = data.getIntExtra("position", -1);
				if (position >= 0) {
					mImageGridAdapter.deleteItem(position);
					mCameraSdkParameterInfo.getImage_list().remove(position);
				}
			}
			break;
		}
	}

	/**
	 * 使用CameraSDK打开图片更多图片选择
	 * 
	 * @param activity
	 * @param selected
	 *            已选中图片路径
	 */
	public void openCameraSDKPhotoPick(Activity activity,
			ArrayList<String> selected) {

		Intent it = new Intent();
		it.setClassName(activity.getApplication(),
				"com.muzhi.camerasdk.PhotoPickActivity");
		// 这里通常使用serilizeable传递数据
		Bundle b = new Bundle();
		// The picker reads its limit and current selection from this serialized parameter object
		// and returns an updated one under the same key.
		b.putSerializable("extra_camerasdk_parameter",
				mCameraSdkParameterInfo);
		it.putExtras(b);
		startActivityForResult(it, 200);
	}

	/**
	 * 使用CameraSDK打开图片浏览
	 * 
	 * @param activity
	 * @param image
	 *            图片uri
	 */
	public void openCameraSDKImagePreview(Activity activity, String image,
			int position) {

		// Stored so the preview activity opens on the tapped image; its result, with request code
		// 300, may carry a position to delete.
		mCameraSdkParameterInfo.setPosition(position);

		Intent it = new Intent();
		it.setClassName(activity.getApplication(),
				"com.muzhi.camerasdk.PreviewActivity");
		Bundle b = new Bundle();
		b.putSerializable("extra_camerasdk_parameter",
				mCameraSdkParameterInfo);
		it.putExtras(b);
		startActivityForResult(it, 300);
	}

	// sd卡路径
	String imgpath = Environment.getExternalStorageDirectory().toString()
			+ "/QKCARPost/";

	/**
	 * 保存图片到SD
	 */
	private void savebitmap() {
		if (imglist != null) {
			imglist.clear();
		}
		for (int i = 0; i < pic_list.size(); i++) {
			if (pic_list.get(i).isAddButton()) {
				continue;
			}

			int yaso = 1;
			// Picks a decode sample size from the source file's byte length: above 4,000,000 gives
			// 10, above 2,000,000 gives 5, above 1,000,000 gives 4, anything else 1. A
			// 2,500,000-byte photo, for example, is decoded with a sample size of 5.
			if (new File(pic_list.get(i).getSource_image()).length() > 4000 * 1000) {
				yaso = 10;
			} else if (new File(pic_list.get(i).getSource_image()).length() > 2000 * 1000) {
				yaso = 5;
			} else if (new File(pic_list.get(i).getSource_image()).length() > 1000 * 1000) {
				yaso = 4;
			} else if (new File(pic_list.get(i).getSource_image()).length() > 200 * 1000) {
				yaso = 1;
			}
			// saveMyBitmap returns null when writing fails, and that null is added to imglist as
			// is.
			File saveMyBitmap = saveMyBitmap(
					"image" + i + ".jpg",
					convertToBitmap(pic_list.get(i).getSource_image(),
							yaso));
			imglist.add(saveMyBitmap);
		}
	}

	/**
	 * Returns the image at path decoded at reduced resolution according to sampleSize;
	 * BitmapFactory returns null when the file cannot be decoded.
	 */
	public Bitmap convertToBitmap(String path, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置为true,decodeFile先不创建内存只获取一些解码边界信息即图片大小信息
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize;

		// 这一步必须要，否则不会真正的读取图片。
		opts.inJustDecodeBounds = false;// 这里一定要将其设置回false，因为之前我们将其设置成了true

		// 注意这次要把options传进去，使用decodeFile方法，不然无法设置采样
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Writes the bitmap as a JPEG at quality 99 under imgpath, creating only the last directory
	 * level if missing, and returns the file or null on an IOException.
	 */
	public File saveMyBitmap(String filename, Bitmap bit) {
		File myCaptureFile;

		File dir = new File(imgpath);
		if (!dir.exists()) {
			dir.mkdir();
		}

		myCaptureFile = new File(imgpath + filename);
		try {
			myCaptureFile.createNewFile();
			// FileOutputStream truncates an existing file, so a file left by an earlier release is
			// overwritten even when createNewFile finds it already present.
			FileOutputStream fOut = new FileOutputStream(myCaptureFile);
			bit.compress(Bitmap.CompressFormat.JPEG, 99, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			return null;
		}
		return myCaptureFile;
	}

	/**
	 * 网络请求
	 */
	private void httptopost() {
		HttpUtils ahttp = new HttpUtils();
		RequestParams aParams = new RequestParams();
		aParams.addBodyParameter("appToken", token);
		// Only the first re-encoded file is attached, under the "doc" field.
		aParams.addBodyParameter("doc", imglist.get(0));
		aParams.addBodyParameter("part.title", mNameTv.getText().toString());
		aParams.addBodyParameter("part.phone", mPhoneTv.getText().toString());
		aParams.addBodyParameter("part.user.id", myid);
		aParams.addBodyParameter("part.createUser", mFabuTv.getText()
				.toString());
		aParams.addBodyParameter("part.city", mCityTv.getText().toString());
		aParams.addBodyParameter("part.address", mAddressTv.getText()
				.toString());
		aParams.addBodyParameter("part.beginDate", mStartTv.getText()
				.toString());
		aParams.addBodyParameter("part.endDate", mEndTv.getText().toString());
		// The callback runs after the request completes; both paths close the dialog opened by the
		// release button, and the success path only logs the response body.
		ahttp.send(HttpRequest.HttpMethod.POST,
				QKUrl.ToPostActAddress, aParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i(responseInfo.result);
						canclePD(CreateActActivity.this);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						canclePD(CreateActActivity.this);
						showToast(getString(R.string.web_failure));
					}
				});
	}
}
