/*
 * Lets the user set a new password on a connected Bluetooth LE device, and closes once the device
 * confirms it. The save button checks the three fields, builds a frame with qkPt.modifyPassword,
 * writes it to the shared ConnectBlueUtil's mReadCharacteristic and sets pwCheckFlag to 2. While
 * the screen is resumed, GattUpdateReceiver sends service discovery to setGattCharacteristic and
 * then startReadCharacteristic, which store the chosen characteristics on bluedemo. It sends
 * incoming hex strings to displayData, which rebuilds frames and finishes on a reply starting
 * "AA5301" once pwCheckFlag is 2. Disconnects and setup failures post message 34 to handler, which
 * shows an alert.
 */
package com.obmemex.qkcar.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.util.ConnectBlueUtil;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.ToolsUtils;

import java.util.List;
import java.util.Locale;

public class QKChangePwdActivity extends BaseActivity {
	private String mDeviceName;
	private String mDeviceAddress;
	private GattUpdateReceiver mGattUpdateReceiver;
	// 布局变量声明
	private ImageButton ibBack, ibLoad;
	private EditText oldPassword,newPassword,pnewPassword;
	public SQLiteOpenHelper dbHelper;
	// 蓝牙是否已连接
	private boolean mConnected = false;
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * Static, so every instance shares it; it builds the outgoing byte frames for password changes
	 * and control commands.
	 */
	public static QkProtocol qkPt = new QkProtocol();
	private RelativeLayout rlDrectify;
	/**
	 * Buffer for the reply that displayData is rebuilding: a 40-character head starting "AA55"
	 * plus one 16-character tail gives the 56-character frame.
	 */
	private String qkDataStr = "";
	/**
	 * Stays 1 until a password frame has been written; 2 lets displayData finish the activity on
	 * an "AA5301" reply.
	 */
	private int pwCheckFlag=1;

	private TextView tvChangeLanguage;// 切换语言
	// 获取ttf下的字体
	private Typeface corbert;
	private Typeface lanting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		corbert = Typeface.createFromAsset(getAssets(), "fonts/corbert1.otf");
		lanting = Typeface.createFromAsset(getAssets(), "fonts/lanting.TTF");

		// Opens the same "qkdata" database that QkApp creates; the empty callbacks mean the QKTB
		// table must already exist before updateData or updateDataLanguage run.
		dbHelper = new SQLiteOpenHelper(QKChangePwdActivity.this, "qkdata",
				null, 1) {

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			}

			@Override
			public void onCreate(SQLiteDatabase db) {

			}
		};

		setContentView(R.layout.qk_modify_activity);

		// 关联布局文件
		oldPassword = (EditText) findViewById(R.id.oldpwtext);
		newPassword = (EditText) findViewById(R.id.newpwtext);
		pnewPassword = (EditText) findViewById(R.id.qnewpwtext);
		rlDrectify = (RelativeLayout) findViewById(R.id.qk_modify_cardrectify);

		// 按当前语言设置字体
		if (QkApp.qdinstance.iLanguage.equals(Locale.ENGLISH)) {
			FontManager.changeFonts((ViewGroup) getWindow().getDecorView(),
					QKChangePwdActivity.this, corbert);
		} else if (QkApp.qdinstance.iLanguage.equals(Locale.CHINESE)) {
			FontManager.changeFonts((ViewGroup) getWindow().getDecorView(),
					QKChangePwdActivity.this, lanting);
		}

		// ****************************关联布局文件*****************************//

		ibBack = (ImageButton) findViewById(R.id.backBtn);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// 跳转页面
					QKChangePwdActivity.this.finish();
			}
		});

		ibLoad = (ImageButton) findViewById(R.id.btlogin);
		ibLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both new fields need at least 6 characters, must match each other and must
				// differ from the old field; only a failed length check shows an alert.
				if(newPassword.getText().length()>=6&&pnewPassword.getText().length()>=6){
					if(newPassword.getText().toString().equals(pnewPassword.getText().toString())){
						if(!newPassword.getText().toString().equals(oldPassword.getText().toString())){
							String password=newPassword.getText().toString();
							 byte[] data = qkPt
							 .modifyPassword(password);
							 // The frame is written only if discovery found a write
							 // characteristic; otherwise pwCheckFlag stays 1 and no reply will
							 // close the screen.
							 if(bluedemo.mReadCharacteristic != null ) {
							 bluedemo.mReadCharacteristic.setValue(data);
							 bluedemo.mBluetoothLeService.writeCharacteristic(bluedemo.mReadCharacteristic);
							 pwCheckFlag=2;
							 }
						}
					}
				}
				else {
					showMessageDialog(getResources().getString(R.string.alert_pw1));
				}
				
			}
		});

	}

	/**
	 * Rebuilds a device frame from notification chunks. A 40-character chunk starting "AA55"
	 * starts a new frame, a 16-character chunk is appended, and any other chunk clears the buffer.
	 * For example 40 + 16 = 56 is parsed, while a second 16-character tail makes 72 and no longer
	 * matches. Chunks shorter than 4 characters are ignored entirely.
	 */
	private void displayData(String data) {
		if(data != null && data.length() >= 4){
		if (data != null) {
			if ((data.length() == 40) && (data.substring(0, 4).equals("AA55"))) {
				qkDataStr = "";
				qkDataStr = data;
			} else if (data.length() == 16) {
				qkDataStr = qkDataStr + data;
			} else {
				qkDataStr = "";
			}

			if (qkDataStr.length() == 56) {
				// The full frame is stored on QKCARLoginActivity.qkPt, and the rectify area's
				// click listener is installed only after the first full frame; later frames
				// replace it with an equal one.
				QKCARLoginActivity.qkPt.setProtocoldata(qkDataStr);
				rlDrectify.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap sends control command 5, built by this class's qkPt.
						byte[] data = qkPt
								.sendControlCommand(5);
						if (bluedemo.mReadCharacteristic != null) {
							bluedemo.mReadCharacteristic.setValue(data);
							bluedemo.mBluetoothLeService
									.writeCharacteristic(bluedemo.mReadCharacteristic);
						}
					}
				});
			}
		}
		 // Checked for every chunk of 4 or more characters, apart from the rebuilding above; the
		 // "AA53" test is already covered by the startsWith check.
		 if (pwCheckFlag==2
					&& data.substring(0, 4).equals("AA53")
					&& data.startsWith("AA5301")) {
				 LogUtils.i("----"+data);
				 finish();
			 }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads bluedemo from the application on each resume; registering here and unregistering
		// in onPause keeps broadcasts away from a paused screen.
		bluedemo = MyCarApp.getInstance().bluedemo;
		registerGattReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterGattReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public void showMessageDialog(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				QKChangePwdActivity.this);
		builder.setMessage(info);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Overwrites the settings row with fid 1 using bound parameters; returns false only when
	 * execSQL throws, and an update that matches no row still returns true.
	 */
	public boolean updateData(int _remPassword, int _autoload,
			String _strPassword, int _iLanguage, String _deviceName,
			String _deviceAddress) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update [QKTB] set " + "strPassword = ?,"
				+ "deviceName=?,deviceAddress=?," + "remPassword=?,"
				+ "autoLoad=?," + "iLanguage=?" + " where fid=1";
		try {
			db.execSQL(sql, new Object[] { _strPassword, _deviceName,
					_deviceAddress, _remPassword, _autoload, _iLanguage });
			db.close();
		} catch (SQLException sqle) {
			return false;
		}

		return true;
	}

	/**
	 * Changes only the language of row fid 1, with the int joined into the SQL text.
	 */
	public boolean updateDataLanguage(int _iLanguage) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update [QKTB] set " + "iLanguage="
				+ String.valueOf(_iLanguage) + " where fid=1";
		try {
			db.execSQL(sql);
			db.close();
		} catch (SQLException sqle) {
			return false;
		}

		return true;
	}
	/**
	 * Set when the activity is built; onResume assigns it again.
	 */
	private ConnectBlueUtil bluedemo = MyCarApp.getInstance().bluedemo;
	/**
	 * Set when service ffe5 is found and never reset in this class; it picks the split read/notify
	 * layout here and in startReadCharacteristic.
	 */
	boolean isNew = false;
	/**
	 * Chooses the characteristics bluedemo uses and records their UUIDs in SampleGattAttributes.
	 * When service ffe5 exists, its ffe9 characteristic is used for writes and ffe4 of service
	 * ffe0 for notifications. Otherwise the last characteristic of the last service serves both
	 * roles. A null or empty service or characteristic list posts message 34 and stops.
	 */
	private void setGattCharacteristic() {
		List<BluetoothGattService> gattServices = bluedemo.mBluetoothLeService.getSupportedGattServices();
		//此处是确定哪个服务可用
		if (gattServices == null || gattServices.size() <= 0) {
			LogUtils.i("服务数量出错");
			handler.sendEmptyMessage(34);
			return;
		}
		for (BluetoothGattService gattService: gattServices) {
			if (gattService.getUuid().toString().equals("0000ffe5-0000-1000-8000-00805f9b34fb")) {
				isNew = true;
				bluedemo.mReadService = gattService;
			}
		}
		if(isNew) {
			for (BluetoothGattService gattService: gattServices) {
				if (gattService.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
					bluedemo.mNotifyService = gattService;
				}
			}
			List<BluetoothGattCharacteristic>  gattCharacteristics = bluedemo.mReadService.getCharacteristics();
			List<BluetoothGattCharacteristic>  gattNotifyCharacteristics = bluedemo.mNotifyService.getCharacteristics();
			if (gattCharacteristics == null)  {
				LogUtils.i("特征值null");
				handler.sendEmptyMessage(34);
				return;
			}
			if (gattCharacteristics.size() <= 0) {
				LogUtils.i("特征值出错");
				handler.sendEmptyMessage(34);
				return;
			}
			//此处是确定哪个特征可读
			for (BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics) {
				if (gattCharacteristic.getUuid().toString().equals("0000ffe9-0000-1000-8000-00805f9b34fb")) {
					bluedemo.mReadCharacteristic = gattCharacteristic;
				}
			}

			for (BluetoothGattCharacteristic gattCharacteristic: gattNotifyCharacteristics) {
				if (gattCharacteristic.getUuid().toString().equals("0000ffe4-0000-1000-8000-00805f9b34fb")) {
					bluedemo.mNotifyCharacteristic = gattCharacteristic;
				}
			}
			SampleGattAttributes.QK_RUN_DATA_SERVICE=bluedemo.mReadService.getUuid().toString();
			SampleGattAttributes.QK_RUN_DATA_CHARA=bluedemo.mNotifyCharacteristic.getUuid().toString();

		}else{
			// 旧设备：取最后一个服务的最后一个特征
			 bluedemo.mReadService = gattServices.get(gattServices.size()-1);

			List<BluetoothGattCharacteristic>  gattCharacteristics = bluedemo.mReadService.getCharacteristics();

			if (gattCharacteristics == null)  {
				handler.sendEmptyMessage(34);
				return;
			}
			if (gattCharacteristics.size() <= 0) {
				handler.sendEmptyMessage(34);
				return;
			}
			// In this layout one characteristic both receives the password write and produces the
			// replies.
			bluedemo.mReadCharacteristic = gattCharacteristics.get(gattCharacteristics.size()-1);
			SampleGattAttributes.QK_RUN_DATA_SERVICE=bluedemo.mReadService.getUuid().toString();
			SampleGattAttributes.QK_RUN_DATA_CHARA=bluedemo.mReadCharacteristic.getUuid().toString();
		}

	}
	/**
	 * Created with the thread that builds the activity, so the alert appears there even when the
	 * receiver reports the failure.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 34://蓝牙失败
					// The dialog's confirm and cancel callbacks are empty, so the screen stays
					// open after a failure.
					Dialog.showRadioDialog(QKChangePwdActivity.this,getString(R.string.blue_broke),
							new Dialog.DialogClickListener(){
								@Override
								public void confirm() {
								}

								@Override
								public void cancel() {
								}
							});
					break;
			}
		};
	};
	/**
	 * In the new layout it only turns on notifications for the ffe4 characteristic. In the old
	 * layout it may drop an earlier notify characteristic and request a read, then subscribe to
	 * notifications on the read characteristic itself.
	 */
	private void startReadCharacteristic() {
		if(isNew){
			bluedemo.mBluetoothLeService.setCharacteristicNotification(
					bluedemo.mNotifyCharacteristic, true);
		}
		else{
			if(bluedemo.mReadCharacteristic != null) {
				int charaProp = bluedemo.mReadCharacteristic.getProperties();
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					if (bluedemo.mNotifyCharacteristic != null) {
						bluedemo.mBluetoothLeService.setCharacteristicNotification(
								bluedemo.mNotifyCharacteristic, false);
						bluedemo.mNotifyCharacteristic = null;
					}
					bluedemo.mBluetoothLeService.readCharacteristic(bluedemo.mReadCharacteristic);
				}
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					bluedemo.mNotifyCharacteristic = bluedemo.mReadCharacteristic;
					bluedemo.mBluetoothLeService.setCharacteristicNotification(
							bluedemo.mReadCharacteristic, true);
				}
			}
		}
	}

	/**
	 * Covers the four BluetoothLeService actions that GattUpdateReceiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * Creates a new receiver on each call; onResume calls it.
	 */
	public void registerGattReceiver() {
		mGattUpdateReceiver = new GattUpdateReceiver();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * The null check and reset make a second call do nothing.
	 */
	public void unregisterGattReceiver() {
		if (mGattUpdateReceiver != null) {
			LogUtils.i("广播接收者"+mGattUpdateReceiver);
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
	}

	private class GattUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				LogUtils.i("蓝牙已连接");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				LogUtils.i("蓝牙断开连接");
				handler.sendEmptyMessage(34);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				LogUtils.i("发现主页服务了");
				// setGattCharacteristic must run first, because startReadCharacteristic uses the
				// characteristics it stores on bluedemo.
				setGattCharacteristic();
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE
					.equals(action)) {
				displayData(intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	}
}
