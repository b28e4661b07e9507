/*
 * Login screen for a Bluetooth LE device: it asks the shared connection in MyCarApp to connect,
 * and while the page is resumed a broadcast receiver handles GATT events. When services are
 * discovered it picks the service and characteristics to use, stores them in the shared bluedemo
 * object and in SampleGattAttributes, and turns on reads or notifications. The login button writes
 * a password command and starts a five-second timer. A reply starting "AA5401" stops the timer,
 * saves the settings to the local SQLite row fid=1 and to shared preferences, sets the app login
 * flags and closes the page. The timer running out shows the wrong-password dialog; a disconnect
 * or missing GATT attribute shows a dialog whose confirm closes the page.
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.util.ConnectBlueUtil;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.SharedPreferencesUtils;
import com.obmemex.qkcar.util.ToolsUtils;

import java.util.List;
import java.util.Locale;

/*
 *登录页面
 */
public class QKCARLoginActivity extends BaseActivity {
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	private final static String TAG = QKCARLoginActivity.class.getSimpleName();
	private String mDeviceName;
	private String mDeviceAddress;
	private boolean isclick;
	/**
	 * One static protocol object shared by all instances; its checkPassword builds the bytes the
	 * login button writes.
	 */
	public static QkProtocol qkPt = new QkProtocol();
	/*
	 * 全局变量区
	 */
	public SQLiteOpenHelper dbHelper;
	/**
	 * Taken from the app singleton when the activity is built; GATT setup and the login button
	 * both read and write its service and characteristic fields.
	 */
	private ConnectBlueUtil bluedemo = MyCarApp.getInstance().bluedemo;
	private GattUpdateReceiver mGattUpdateReceiver;
	private boolean mConnected = false;
	private EditText etPassword;// 密码输入框
	private ImageButton ibLoad;// 登录按钮
	private int pwCheckFlag = 1;// 密码检验标识 1密码未检验 2 密码已发送待校验
	private TimeCount time;
	/**
	 * Set true by setGattCharacteristic when service ffe5 is found; it picks the branch in
	 * startReadCharacteristic.
	 */
	boolean isNew = false;
	/**
	 * GATT setup, the receiver and the timer post these codes instead of building dialogs
	 * themselves, so all dialog work runs through this handler.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 34:// 显示加载等待框
				showPD(QKCARLoginActivity.this);
				break;
			case 51:// 取消加载等待框
				canclePD(QKCARLoginActivity.this);
				break;
			case 85:// 显示密码错误信息
				Dialog.showRadioDialog(QKCARLoginActivity.this,
						getString(R.string.bluelogin_wrongpwd),
						new Dialog.DialogClickListener() {
							@Override
							public void confirm() {

							}

							@Override
							public void cancel() {
							}
						});
				break;
			case 102:// 关闭当前页面并提醒
				Dialog.showRadioDialog(QKCARLoginActivity.this,
						getString(R.string.blue_broke), new Dialog.DialogClickListener() {
							@Override
							public void confirm() {
								finish();
							}

							@Override
							public void cancel() {
							}
						});
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Picks the GATT attributes in one of two layouts: if service ffe5 exists, it is the write
	 * service with characteristic ffe9, and service ffe0 with characteristic ffe4 gives
	 * notifications. Otherwise the last service and its last characteristic are used. Any missing
	 * piece posts 102, whose dialog closes the page on confirm.
	 */
	private void setGattCharacteristic() {
		List<BluetoothGattService> gattServicesSet = bluedemo.mBluetoothLeService
				.getSupportedGattServices();
		// A null or empty service list cannot be used, so it goes straight to the disconnect
		// dialog.
		if (gattServicesSet != null && gattServicesSet.size() > 0) {
			for (BluetoothGattService gattService : gattServicesSet) {
				if (gattService.getUuid().toString()
						.equals("0000ffe5-0000-1000-8000-00805f9b34fb")) {
					isNew = true;
					bluedemo.mReadService = gattService;
				}
			}
			if (isNew) {
				// Cleared first so that a service from an earlier discovery cannot pass the null
				// check below.
				bluedemo.mNotifyService = null;
				for (BluetoothGattService gattService : gattServicesSet) {
					if (gattService.getUuid().toString()
							.equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
						bluedemo.mNotifyService = gattService;
					}
				}
				if (bluedemo.mNotifyService == null) {
					handler.sendEmptyMessage(102);
					return;
				}
				List<BluetoothGattCharacteristic> gattCharacteristicsSet = bluedemo.mReadService
						.getCharacteristics();
				List<BluetoothGattCharacteristic> gattNCharacteristicsSet = bluedemo.mNotifyService
						.getCharacteristics();
				if (gattCharacteristicsSet == null) {
					LogUtils.i("特征值null");
					handler.sendEmptyMessage(102);
					return;
				} else {
					if (gattCharacteristicsSet.size() <= 0) {
						LogUtils.i("特征值出错");
						handler.sendEmptyMessage(102);
						return;
					}
				}
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicsSet) {
					if (gattCharacteristic.getUuid().toString()
							.equals("0000ffe9-0000-1000-8000-00805f9b34fb")) {
						bluedemo.mReadCharacteristic = gattCharacteristic;
					}
				}
				// Cleared before the search for the same reason, so that a null result means ffe4
				// is absent.
				bluedemo.mNotifyCharacteristic = null;
				for (BluetoothGattCharacteristic gattCharacteristic : gattNCharacteristicsSet) {
					if (gattCharacteristic.getUuid().toString()
							.equals("0000ffe4-0000-1000-8000-00805f9b34fb")) {
						bluedemo.mNotifyCharacteristic = gattCharacteristic;
					}
				}
				if (bluedemo.mNotifyCharacteristic == null) {
					handler.sendEmptyMessage(102);
					return;
				}
				// Records the chosen UUIDs in SampleGattAttributes' static fields.
				SampleGattAttributes.QK_RUN_DATA_SERVICE = bluedemo.mReadService
						.getUuid().toString();
				SampleGattAttributes.QK_RUN_DATA_CHARA = bluedemo.mNotifyCharacteristic
						.getUuid().toString();
				return;
			} else {
				// Fallback layout: with four services, index 3 is taken.
				bluedemo.mReadService = gattServicesSet
						.get(gattServicesSet.size() - 1);
				List<BluetoothGattCharacteristic> gattCharacteristicsSet = bluedemo.mReadService
						.getCharacteristics();
				if (gattCharacteristicsSet == null) {
					handler.sendEmptyMessage(102);
					return;
				} else {
					if (gattCharacteristicsSet.size() <= 0) {
						handler.sendEmptyMessage(102);
						return;
					}
				}
				bluedemo.mReadCharacteristic = gattCharacteristicsSet
						.get(gattCharacteristicsSet.size() - 1);
				SampleGattAttributes.QK_RUN_DATA_SERVICE = bluedemo.mReadService
						.getUuid().toString();
				SampleGattAttributes.QK_RUN_DATA_CHARA = bluedemo.mReadCharacteristic
						.getUuid().toString();
				return;
			}
		} else {
			LogUtils.i("服务数量出错");
			handler.sendEmptyMessage(102);
			return;
		}
	}

	/**
	 * Must run after setGattCharacteristic, as the receiver calls them in that order. In the ffe5
	 * layout it only enables notification on ffe4. Otherwise the single characteristic is both
	 * read and made the notify characteristic.
	 */
	private void startReadCharacteristic() {
		if (isNew) {
			bluedemo.mBluetoothLeService.setCharacteristicNotification(
					bluedemo.mNotifyCharacteristic, true);
		} else {
			if (bluedemo.mReadCharacteristic != null) {
				final int charaProp = bluedemo.mReadCharacteristic
						.getProperties();
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					// Notification on an earlier notify characteristic is turned off before the
					// read, and the field is cleared.
					if (bluedemo.mNotifyCharacteristic != null) {
						bluedemo.mBluetoothLeService
								.setCharacteristicNotification(
										bluedemo.mNotifyCharacteristic, false);
						bluedemo.mNotifyCharacteristic = null;
					}
					bluedemo.mBluetoothLeService
							.readCharacteristic(bluedemo.mReadCharacteristic);
				}
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					bluedemo.mNotifyCharacteristic = bluedemo.mReadCharacteristic;
					bluedemo.mBluetoothLeService
							.setCharacteristicNotification(
									bluedemo.mReadCharacteristic, true);
				}
			}
		}
	}
	/**
	 * Handles the four actions from makeGattUpdateIntentFilter. Data arrives as a string extra and
	 * goes to displayData.
	 */
	private class GattUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				LogUtils.i("蓝牙已连接");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				LogUtils.i("蓝牙断开连接");
				// Loss of the link shows the dialog that closes this page.
				handler.sendEmptyMessage(102);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				LogUtils.i("发现主页服务了");
				setGattCharacteristic();
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				String result = intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA);
				displayData(result);
			}
		}
	}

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
	 * From API 33 the overload with RECEIVER_NOT_EXPORTED keeps the receiver private to the app;
	 * older versions lack that overload.
	 */
	public void registerGattReceiver() {
		// 注册一个接收广播
		mGattUpdateReceiver = new GattUpdateReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter());
		}
	}

	/**
	 * The null check and reset make repeated calls harmless; with onResume and onPause this keeps
	 * the receiver active only while the page is in front.
	 */
	public void unregisterGattReceiver() {
		if (mGattUpdateReceiver != null) {
			LogUtils.i("广播接收者" + mGattUpdateReceiver);
			this.unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Connection starts here; discovered services reach the page only once onResume has
		// registered the receiver.
		MyCarApp.getInstance().bluedemo.connectblue();

		// The helper creates and upgrades nothing, so updateData relies on table QKTB already
		// existing in "qkdata"; if it is missing, execSQL throws SQLException and updateData
		// returns false.
		dbHelper = new SQLiteOpenHelper(this, "qkdata", null, 1) {

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			}

			public void onCreate(SQLiteDatabase db) {

			}
		};
		setContentView(R.layout.qk_login_activity);
		// Total and interval are both five seconds; ticks show the waiting dialog and the finish
		// shows the wrong-password dialog.
		time = new TimeCount(5 * 1000, 5 * 1000);
		etPassword = (EditText) findViewById(R.id.logintext);
		ibLoad = (ImageButton) findViewById(R.id.btlogin);
		ibLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passwords under six characters, e.g. "12345", get the alert_pw1 dialog and are
				// not sent.
				if (etPassword.getText().length() < 6) {

					showMessageDialog(getResources().getString(
							R.string.alert_pw1));
					etPassword.setFocusable(true);
				} else {
					String spass = etPassword.getText().toString();
					byte[] command = qkPt.checkPassword(spass);
					ToolsUtils.byte2Hex(command);
					// Nothing is sent until GATT setup has chosen a characteristic, so a click
					// before discovery does nothing.
					if (MyCarApp.getInstance().bluedemo.mReadCharacteristic != null) {
						isclick = true;
						MyCarApp.getInstance().bluedemo.mReadCharacteristic
								.setValue(command);
						MyCarApp.getInstance().bluedemo.mBluetoothLeService
								.writeCharacteristic(MyCarApp.getInstance().bluedemo.mReadCharacteristic);

						// The timer starts and the flag becomes 2 so that displayData accepts the
						// reply.
						time.start();
						pwCheckFlag = 2;
					}
				}

			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 通过解析 特定的返回来做不同的操作
	 * 
	 * @param data
	 */
	private void displayData(String data) {

		// Replies are parsed only while a check is pending. A reply needs at least 40 characters
		// and header "AA54". "AA5401…" is success. "AA5402…" only resets the flag to 1, so the
		// still-running timer later shows the wrong-password dialog. Shorter replies or other
		// headers leave the flag at 2.
		if (pwCheckFlag == 2) {// 当正在校验密码时
			if (data.length() >= 40) {
				String keyType = data.substring(0, 4);
				if (keyType.equals("AA54")) {// 解析数据头判断是否为运行数据
					if (data.substring(0, 6).equals("AA5401")) {
						// 密码成功 则更新本地数据库，并隐藏当前页面
						int remPassword = 0;
						int autoload = 0;
						String strPassword = QkApp.qdinstance.strPassword;
						String _deviceName = QkApp.qdinstance.device_name;
						String _deviceAddress = QkApp.qdinstance.device_address;
						int iLanguage = 1;
						if (QkApp.qdinstance.remPassword)
							remPassword = 1;
						if (QkApp.qdinstance.autoLoad)
							autoload = 1;
						if (QkApp.qdinstance.iLanguage
								.equals(Locale.ENGLISH))
							iLanguage = 2;
						// The timer is cancelled before anything else so that its onFinish cannot
						// show the wrong-password dialog after a success.
						time.cancel();
						handler.sendEmptyMessage(51);
						updateData(remPassword, autoload, strPassword,
								iLanguage, _deviceName, _deviceAddress);
						// The typed password is also kept in shared preferences under key "blue".
						SharedPreferencesUtils.putString(this, "blue",
								etPassword.getText().toString());
						MyCarApp.getInstance().setIsloginBLE(true);
						MyCarApp.getInstance().setIschangeBLE(true);
						this.finish();

					}
					pwCheckFlag = 1;// 校验过之后便置为未校验状态
				}
			}
		} else if (pwCheckFlag == 2) {// 当密码已经在校验中
			pwCheckFlag = 1;
			Dialog.showRadioDialog(QKCARLoginActivity.this,
					getString(R.string.alert_pw2), new Dialog.DialogClickListener() {
						@Override
						public void confirm() {

						}

						@Override
						public void cancel() {
						}
					});
		}
	}

	/**
	 * 页面恢复时重置点击标识
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume because onPause unregisters it; GATT events that arrive while
		// paused are not received.
		registerGattReceiver();
		isclick = false;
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

	/**
	 * Plain alert with the app's title and one OK button that just closes it.
	 */
	public void showMessageDialog(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * 更新数据库
	 * 
	 * @param _remPassword
	 * @param _autoload
	 * @param _strPassword
	 * @param _iLanguage
	 * @param _deviceName
	 * @param _deviceAddress
	 * @return true 更新成功 false 更新失败
	 */
	public boolean updateData(int _remPassword, int _autoload, String _strPassword, int _iLanguage,
			String _deviceName, String _deviceAddress) {
		// Updates only row fid=1 with bound arguments. String.valueOf stores a null name or
		// address as the text "null". The method returns false on SQLException.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update [QKTB] set strPassword = ?,deviceName=?"
				+ ",deviceAddress=?,remPassword=?"
				+ ",autoLoad=?"
				+ ",iLanguage=? " + "where fid=1";
		try {
			db.execSQL(sql, new Object[] { String.valueOf(_strPassword),
					String.valueOf(_deviceName), String.valueOf(_deviceAddress),
					_remPassword, _autoload, _iLanguage });
			db.close();
			return true;
		} catch (SQLException e1) {
			return false;
		}
	}

	public boolean updateDataLanguage(int _iLanguage) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The integer is appended to the SQL text; for 2 it runs "update [QKTB] set iLanguage=2
		// where fid=1".
		String sql = "update [QKTB] set iLanguage=" + String.valueOf(_iLanguage) + " "
				+ "where fid=1";
		try {
			db.execSQL(sql);
			db.close();
			return true;
		} catch (SQLException e1) {
			return false;
		}
	}

	/* 倒计时执行方法 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发

			// The waiting dialog is removed before the wrong-password dialog is shown, since the
			// handler runs the messages in order.
			handler.sendEmptyMessage(51);
			handler.sendEmptyMessage(85);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick posts 34, which shows the waiting dialog while the password check is
			// pending.
			handler.sendEmptyMessage(34);
		}
	}
}
