/*
 * Sets up the settings database and moves the user on to the next screen. onCreate opens "qkdata",
 * creates table QKTB, adds the fid 1 row on first run, loads the rows into the static qdinstance
 * and applies the saved language to the resources. It then starts QKMainActivity when autoLoad is
 * set, or ScanDeviceActivity otherwise.
 */
package com.obmemex.qkcar.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import java.util.Locale;

public class QkApp extends Activity {
	/**
	 * Static settings snapshot filled by selectData; QKChangePwdActivity reads its language to
	 * pick fonts.
	 */
	public static qkdata qdinstance = new qkdata();
	public SQLiteOpenHelper dbHelper;
	public static final String DATABASE_PATH = "/data/data/com.example.qkcar/databases";
	public static final String DATABASE_NAME = "qkbase.db";
	public static String outFileName = DATABASE_PATH + "/" + DATABASE_NAME;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Same "qkdata" database name that QKChangePwdActivity opens.
		dbHelper = new SQLiteOpenHelper(QkApp.this, "qkdata", null, 1) {

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			}

			@Override
			public void onCreate(SQLiteDatabase db) {

			}
		};
		// The table must exist before the row is added, and the row must be loaded before its
		// language and autoLoad flag are read.
		createTable();
		addData();
		selectData();
		QkApp.switchLanguage(qdinstance.iLanguage, QkApp.this);
		if (qdinstance.autoLoad) {
			Intent intent = new Intent(QkApp.this, QKMainActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(QkApp.this, ScanDeviceActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Sets the locale on the given activity's resources, so strings loaded afterwards use it;
	 * views already inflated keep their text.
	 */
	public static void switchLanguage(Locale language, Activity activity) {

		Resources resources = activity.getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		config.locale = language; // 语言
		resources.updateConfiguration(config, dm);

	}

	public boolean createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS QKTB("
				+ "fid INTEGER PRIMARY KEY,remPassword INTEGER,autoLoad INTEGER,strPassword VARCHAR,iLanguage INTEGER,deviceName VARCHAR,deviceAddress VARCHAR)";
		try {
			db.execSQL(sql);
			db.close();
		} catch (SQLException sqle) {
			return false;
		}
		return true;
	}

	/**
	 * Adds the default row only when QKTB is empty: fid 1, language 1 (Chinese, as selectData maps
	 * it), autoLoad and remPassword off, with a default password and empty device fields.
	 */
	public boolean addData() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select count(*) as icount from QKTB";
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToNext()) {
			int _count = c.getInt(c.getColumnIndex("icount"));
			if (_count == 0) {
				sql = "insert into QKTB(fid,remPassword,autoLoad,strPassword,iLanguage,deviceName,deviceAddress) values (1,0,0,'000000',1,'','')";
				try {
					db.execSQL(sql);
					db.close();
				} catch (SQLException sqle) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Copies each row into qdinstance, so with several rows the last one wins. Any nonzero flag
	 * means true. iLanguage 1 maps to Chinese and 2 to English; other values leave the earlier
	 * locale unchanged.
	 */
	public void selectData() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String table = "QKTB";
		String[] columns = { "remPassword", "autoLoad", "strPassword",
				"iLanguage", "deviceName", "deviceAddress" };
		Cursor c = db.query(table, columns, null, null, null, null, null);
		while (c.moveToNext()) {
			int _remPassword = c.getInt(c.getColumnIndex("remPassword"));
			if (_remPassword == 0) {
				qdinstance.remPassword = false;
			} else {
				qdinstance.remPassword = true;
			}
			int _autoLoad = c.getInt(c.getColumnIndex("autoLoad"));
			if (_autoLoad == 0) {
				qdinstance.autoLoad = false;
			} else {
				qdinstance.autoLoad = true;
			}
			qdinstance.strPassword = c.getString(c.getColumnIndex("strPassword"));
			int _iLanguage = c.getInt(c.getColumnIndex("iLanguage"));
			if (_iLanguage == 1) {
				qdinstance.iLanguage = Locale.CHINESE;
			} else if (_iLanguage == 2) {
				qdinstance.iLanguage = Locale.ENGLISH;
			}
			qdinstance.device_name = c.getString(c.getColumnIndex("deviceName"));
			qdinstance.device_address = c.getString(c.getColumnIndex("deviceAddress"));
		}
		c.close();
		db.close();
	}
}
