/*
 * Lists nearby Bluetooth LE devices while the screen is in the foreground and lets the user pick
 * one to log in to. Scanning starts in onResume and stops in onPause, and each device joins the
 * list once. A pick stores the name and address on QkApp.qdinstance and in row 1 of QKTB, clears
 * the Bluetooth login flag, sets picked and opens the login screen. When the screen resumes with
 * picked set and the login flag true, it goes to the main screen and closes.
 */
package com.obmemex.qkcar.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.util.ConnectBlueUtil;
import com.obmemex.qkcar.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scooter search: lists the Bluetooth LE devices found; a pick keeps the device (QkApp.qdinstance and the
 * QKTB row) and opens the password login. After a successful login it goes on to the main screen.
 */
public class ScanDeviceActivity extends BaseActivity {
	@ViewInject(R.id.title_backRL)
	private RelativeLayout mBackRL;
	@ViewInject(R.id.title_text)
	private TextView mTitle;
	@ViewInject(R.id.scan_list)
	private ListView mList;

	/**
	 * Kept in discovery order; list rows and item clicks index straight into it by position.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private BluetoothLeScanner scanner;
	/**
	 * Stays true after the first pick, so every later resume checks whether the login succeeded.
	 */
	private boolean picked;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows use the platform two-line item and are reused through convertView; both
				// colors are set on every call.
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2,
						parent, false);
			}
			TextView name = (TextView) convertView.findViewById(android.R.id.text1);
			TextView address = (TextView) convertView.findViewById(android.R.id.text2);
			name.setTextColor(Color.WHITE);
			address.setTextColor(Color.LTGRAY);
			name.setText(nameOf(devices.get(position)));
			address.setText(devices.get(position).getAddress());
			return convertView;
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// BluetoothDevice equality is by address, so repeated advertisements from one device
			// add only one row.
			if (!devices.contains(result.getDevice())) {
				devices.add(result.getDevice());
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scandevice);
		ViewUtils.inject(this);
		mTitle.setText(R.string.menu_scan);
		// Bluetooth service: bound here already, so it is ready when the login screen connects
		MyCarApp app = MyCarApp.getInstance();
		if (app.bluedemo == null) {
			app.bluedemo = new ConnectBlueUtil(getApplicationContext());
			app.bluedemo.bindblue();
		}
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so the click position is the index into devices.
				pick(devices.get(position));
			}
		});
		mBackRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// picked alone is not enough. After a failed or abandoned login the flag is still false,
		// so the screen falls through and starts scanning again.
		if (picked && MyCarApp.getInstance().isIsloginBLE()) {
			// Login succeeded: back to the main screen (the one below, or a new one after the scooter start)
			startActivity(new Intent(this, QKMainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return;
		}
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bt = manager == null ? null : manager.getAdapter();
		// No scanner when there is no manager, no adapter or Bluetooth is off; the screen then
		// only shows the toast and does not scan.
		scanner = bt == null || !bt.isEnabled() ? null : bt.getBluetoothLeScanner();
		if (scanner == null) {
			showToast(getString(R.string.blue_off));
			return;
		}
		scanner.startScan(scanCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			// Nulled so that a second pause does not stop the scan again, and so the next resume
			// fetches a fresh scanner.
			scanner = null;
		}
	}

	private String nameOf(BluetoothDevice device) {
		String name = device.getName();
		// A null or empty name shows the unknown_device text.
		return name == null || name.length() == 0 ? getString(R.string.unknown_device) : name;
	}

	private void pick(BluetoothDevice device) {
		QkApp.qdinstance.device_name = nameOf(device);
		QkApp.qdinstance.device_address = device.getAddress();
		saveDevice(QkApp.qdinstance.device_name, QkApp.qdinstance.device_address);
		// New device: not logged in until its password is checked
		MyCarApp.getInstance().setIsloginBLE(false);
		picked = true;
		startActivity(new Intent(this, QKCARLoginActivity.class));
	}

	/** Stores the device in row 1 of QKTB, creating the table and its row first as QkApp does. */
	private void saveDevice(String name, String address) {
		SQLiteDatabase db = openOrCreateDatabase("qkdata", MODE_PRIVATE, null);
		try {
			// Each step can be repeated safely. The table is created only if missing, and "insert
			// or ignore" keeps an existing row 1 with its password settings. The update then
			// changes only the name and address.
			db.execSQL("CREATE TABLE IF NOT EXISTS QKTB(fid INTEGER PRIMARY KEY,remPassword INTEGER,"
					+ "autoLoad INTEGER,strPassword VARCHAR,iLanguage INTEGER,deviceName VARCHAR,deviceAddress VARCHAR)");
			db.execSQL("insert or ignore into QKTB(fid,remPassword,autoLoad,strPassword,iLanguage,deviceName,deviceAddress)"
					+ " values (1,0,0,'000000',1,'','')");
			db.execSQL("update QKTB set deviceName=?,deviceAddress=? where fid=1",
					new Object[] { name, address });
		} catch (SQLException e) {
			LogUtils.i("QKTB " + e);
		} finally {
			// Closed in finally on both the success and the error path.
			db.close();
		}
	}
}
