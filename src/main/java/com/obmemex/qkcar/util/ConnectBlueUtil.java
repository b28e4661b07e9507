/*
 * Drives one Bluetooth LE link through BluetoothLeService. bindblue binds the service,
 * registerGattReceiver listens for its broadcasts, and connectblue asks it to connect to the
 * address held in QkApp.qdinstance. Broadcasts then move the state along: connect and disconnect
 * set mConnected, and service discovery picks the read and notify services and characteristics by
 * fixed UUID and turns on notifications. Each data broadcast is kept so displayforblue can return
 * its text. connectblue does nothing until the service connection has delivered the service, and
 * stopblue acts only while MyCarApp reports isIsloginBLE.
 */
package com.obmemex.qkcar.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.BluetoothLeService;
import com.obmemex.qkcar.activity.QkApp;
import com.obmemex.qkcar.activity.SampleGattAttributes;

import java.util.List;

public class ConnectBlueUtil {
	// 广播接收者
	private GattUpdateReceiver mGattUpdateReceiver;
	/**
	 * Read only in bindblue's log line; connectblue refreshes it from QkApp before each connect.
	 */
	private String mDeviceAddress;
	/**
	 * Written by the receiver on connect and disconnect broadcasts, and by setmConnected.
	 */
	private boolean mConnected = false;
	public BluetoothLeService mBluetoothLeService;
	public BluetoothGattCharacteristic mNotifyCharacteristic, mReadCharacteristic;
	public BluetoothGattService mReadService, mNotifyService;
	private Context context;
	/**
	 * Latest ACTION_DATA_AVAILABLE intent; null until the first one arrives.
	 */
	private Intent lastDataIntent;
	
	/**
	 * Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected runs.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			LogUtils.i("服务开启");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// A failed initialize is only logged; the service reference stays set.
			if (!mBluetoothLeService.initialize()) {
				LogUtils.i("服务初始化失败");

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes connectblue return early and disconnectblue skip the
			// disconnect call.
			mBluetoothLeService = null;
		}
	};
	// 过滤出来有用的Service状态处理
	private void setGattCharacteristic() {
		// Runs on each services-discovered broadcast. Matched services and characteristics are
		// stored in fields and not cleared here, so a later discovery without a match keeps the
		// earlier ones; with several matches the last one wins.
		List<BluetoothGattService> gattServices = mBluetoothLeService
				.getSupportedGattServices();// 遍历获取设备支持的所有Services
		if (gattServices == null || gattServices.size() <= 0)
			return;
		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().toString()
					.equals("0000ffe5-0000-1000-8000-00805f9b34fb")) {
				mReadService = gattService;
			}
			if (gattService.getUuid().toString()
					.equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
				mNotifyService = gattService;
			}
		}
		// Both services must be found before any characteristic is looked up.
		if (mReadService == null || mNotifyService == null)
			return;
		List<BluetoothGattCharacteristic> gattCharacteristics = mReadService
				.getCharacteristics();// 遍历获取读取Service的所有characteristic
		if (gattCharacteristics == null)
			return;
		// Loops through available Characteristics.
		for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
			if (gattCharacteristic.getUuid().toString()
					.equals("0000ffe9-0000-1000-8000-00805f9b34fb")) {
				mReadCharacteristic = gattCharacteristic;
			}
		}
		for (BluetoothGattCharacteristic gattCharacteristic : mNotifyService.getCharacteristics()) {
			if (gattCharacteristic.getUuid().toString()
					.equals("0000ffe4-0000-1000-8000-00805f9b34fb")) {
				mNotifyCharacteristic = gattCharacteristic;
			}
		}
		// Only the read characteristic gates publishing; the notify one may still be null and is
		// checked in startReadCharacteristic.
		if (mReadCharacteristic == null)
			return;
		// Publishes the chosen service and characteristic UUID strings through static fields of
		// SampleGattAttributes.
		SampleGattAttributes.QK_RUN_DATA_SERVICE = mReadService.getUuid()
				.toString();
		SampleGattAttributes.QK_RUN_DATA_CHARA = mReadCharacteristic.getUuid()
				.toString();
	}

	// 开始用于数据读取
	private void startReadCharacteristic() {
		// Without a notify characteristic, notifications are not enabled.
		if (mNotifyCharacteristic != null) {
			mBluetoothLeService.setCharacteristicNotification(
					mNotifyCharacteristic, true);
		}
	}

	// 广播
	private class GattUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the four actions added in makeGattUpdateIntentFilter reach this method.
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				LogUtils.i("蓝牙已连接");
				mConnected = true;
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				LogUtils.i("蓝牙断开连接");
				mConnected = false;
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				LogUtils.i("发现主页服务了");
				setGattCharacteristic();
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				LogUtils.i("数据回调"+intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
				// Keeping the whole intent lets displayforblue read EXTRA_DATA again at any later
				// time.
				lastDataIntent=intent;
				displayforblue();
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
	 * This context is used for binding and by stopblue for unregistering.
	 */
	public ConnectBlueUtil(Context con) {
		this.context = con;

	}

	public boolean ismConnected() {
		return mConnected;
	}

	public void setmConnected(boolean mConnected) {
		this.mConnected = mConnected;
	}

	/**
	 * Must precede connectblue; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	public void bindblue() {
		LogUtils.i("bind"+mDeviceAddress);
		Intent gattServiceIntent = new Intent(context,BluetoothLeService.class);
		context.bindService(gattServiceIntent, mServiceConnection,Context.BIND_AUTO_CREATE);
		LogUtils.i("bind完成");
	}
	public void stopblue() {
		// When isIsloginBLE is false or no receiver is held, nothing is unregistered and no
		// disconnect is sent.
		if (MyCarApp.getInstance().isIsloginBLE()) {
			if (mGattUpdateReceiver != null) {
				LogUtils.i("广播接收者"+mGattUpdateReceiver);
				// Uses the constructor's context, while registerGattReceiver registers with the
				// context passed to it.
				context.unregisterReceiver(mGattUpdateReceiver);
				mGattUpdateReceiver=null;
				disconnectblue();
			}
		}
	}
	public void registerGattReceiver(Context con){
		// Each call creates a new receiver and overwrites the field, so unregistering reaches only
		// the latest one.
		mGattUpdateReceiver=new GattUpdateReceiver();
		con.registerReceiver(mGattUpdateReceiver,makeGattUpdateIntentFilter());
	}
	public void unregisterGattReceiver(Context con){
		if (MyCarApp.getInstance().isIsloginBLE()) {
			if (mGattUpdateReceiver != null) {
				LogUtils.i("广播接收者"+mGattUpdateReceiver);
				con.unregisterReceiver(mGattUpdateReceiver);
				mGattUpdateReceiver=null;
			}
		}
	}

	public void connectblue() {
		LogUtils.i("准备调用connect");
		// Read fresh on each call; a null or empty address means no connect attempt.
		mDeviceAddress = QkApp.qdinstance.device_address;
		LogUtils.i("lanya "+mDeviceAddress);
		if (!TextUtils.isEmpty(mDeviceAddress)) {
			LogUtils.i("调用connect"+mDeviceAddress);
			// Returns if the service has not been delivered by onServiceConnected yet.
			if (mBluetoothLeService==null) {
				LogUtils.i("service为空");
				return;
			}
			mBluetoothLeService.connect(mDeviceAddress);
		}
	}
	public void disconnectblue() {
		LogUtils.i("调用断开连接");
		if (mBluetoothLeService!=null) {
			mBluetoothLeService.disconnect();
		}
	}
	// 返回最近一次接收到的蓝牙数据
	public String displayforblue() {
		// Returns null when no data has arrived or the last EXTRA_DATA was null or empty;
		// otherwise it returns that string.
		String data =null;
		
		if (lastDataIntent!=null) {
			data=	lastDataIntent.getStringExtra(BluetoothLeService.EXTRA_DATA);
		}

		if (TextUtils.isEmpty(data)) {
				return null;
			} 
		return data;

	}

}
