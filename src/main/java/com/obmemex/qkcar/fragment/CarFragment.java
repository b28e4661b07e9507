/*
 * Shows live riding status from a connected Bluetooth LE device and sends control commands back to
 * it. GattUpdateReceiver turns service broadcasts into calls. Service discovery runs
 * setGattCharacteristic and then startReadCharacteristic, which pick the write and notify
 * characteristics on the ConnectBlueUtil shared through MyCarApp. Data broadcasts feed
 * displayData, and a disconnect posts message 34 to the handler, which shows a warning dialog.
 * displayData joins text chunks into one 56-character frame, decodes it with
 * QKCARLoginActivity.qkPt, refreshes the speed, battery, mileage, mode and state widgets, and
 * rebinds the four control buttons. The receiver is registered only while the fragment is resumed
 * and not hidden.
 */
package com.obmemex.qkcar.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseFragment;
import com.obmemex.base.MainDrawA;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.activity.BluetoothLeService;
import com.obmemex.qkcar.activity.CarDetailActivity;
import com.obmemex.qkcar.activity.QKCARLoginActivity;
import com.obmemex.qkcar.activity.QKChangePwdActivity;
import com.obmemex.qkcar.activity.QkProtocol;
import com.obmemex.qkcar.activity.SampleGattAttributes;
import com.obmemex.qkcar.activity.ScanDeviceActivity;
import com.obmemex.qkcar.util.ConnectBlueUtil;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.view.RoundProgressBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Home screen fragment whose view fields are filled by xUtils ViewUtils.inject from their
 * ViewInject ids, so they are null until onCreateView has run.
 */
public class CarFragment extends BaseFragment {
	/**
	 * Current broadcast receiver; it is non-null only between registerGattReceiver and
	 * unregisterGattReceiver.
	 */
	private GattUpdateReceiver mGattUpdateReceiver;
	private Typeface lanting;
	private Typeface corbert;

	@ViewInject(R.id.car_batterytext)
	private TextView tvBatt;
	@ViewInject(R.id.middle_speed)
	private TextView tvSpeed;
	@ViewInject(R.id.middle_mode)
	private TextView tvMode;
	@ViewInject(R.id.cal_text)
	private TextView tvCal;
	@ViewInject(R.id.middle_mile)
	private TextView tvMile;
	@ViewInject(R.id.current_mile)
	private TextView tvCurMile;
	@ViewInject(R.id.car_battery)
	private RoundProgressBar RPB;
	@ViewInject(R.id.home_middle_text)
	private TextView tvMiddleText;
	@ViewInject(R.id.car_start_iv)
	private ImageView mStartIv;
	@ViewInject(R.id.car_lock_iv)
	private ImageView mLockIv;
	@ViewInject(R.id.car_mode_iv)
	private ImageView mModeIv;
	@ViewInject(R.id.car_booster_iv)
	private ImageView mHelpIv;

	private String mDeviceName;
	private String mDeviceAddress;
	private boolean mConnected = false;

	/**
	 * Frame buffer: holds a 40-character header chunk until its 16-character tail arrives, giving
	 * the 56 characters displayData decodes.
	 */
	private String qkDataStr = "";
	/**
	 * Drawing parameters for the round battery gauge, set up once in onCreateView.
	 */
	private MainDrawA parm = new MainDrawA();
	@ViewInject(R.id.open_LL)
	private LinearLayout OpenLL;
	@ViewInject(R.id.lock_LL)
	private LinearLayout LockLL;
	@ViewInject(R.id.mode_LL)
	private LinearLayout ModeLL;
	@ViewInject(R.id.help_LL)
	private LinearLayout HelpLL;
	@ViewInject(R.id.open_text)
	private TextView mOpenTv;
	@ViewInject(R.id.lock_text)
	private TextView mLockTv;
	@ViewInject(R.id.pattern_text)
	private TextView mModeTv;
	@ViewInject(R.id.power_text)
	private TextView mHelpTv;
	/**
	 * Last mode value seen by displayData; a frame whose mode differs from it toggles the mode
	 * button highlight.
	 */
	private int stylemode;
	/**
	 * True until the first complete frame, which records the starting mode without counting it as
	 * a change.
	 */
	private boolean issetmode = true;
	/**
	 * Alternates on each mode change, so successive changes switch the mode button between
	 * highlighted and plain.
	 */
	private boolean ischange = false;
	/**
	 * True when the last frame's state was anything other than locked.
	 */
	private boolean isopen;
	private boolean isfirst;

	@ViewInject(R.id.car_speed_RL)
	private RelativeLayout mSpeedRL;
	private RotateAnimation rotate;
	/**
	 * Angle the speed dial was left at by the last animation, so the next rotation starts from
	 * where the dial shows.
	 */
	private float myfromdegress = 0;

	@ViewInject(R.id.car_drectify)
	private Button mXiangqing;
	private View myview;
	@ViewInject(R.id.title_onetv)
	private TextView mTitleLeft;
	@ViewInject(R.id.title_threebt)
	private ImageButton mTitleSet;
	@ViewInject(R.id.title_onebt)
	private ImageView mTitleBack;
	@ViewInject(R.id.title_text)
	private TextView mTitleText;
	@ViewInject(R.id.setting)
	private ImageButton tbSetting;

	// 曲客协议解析类
	QkProtocol qkPt = new QkProtocol();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated before injection because ViewUtils.inject looks up the annotated
		// ids inside it.
		View v = inflater.inflate(R.layout.fragment_car, container, false);
		myview = v;
		ViewUtils.inject(this, v);
		mTitleText.setText(R.string.myscooter);
		mTitleBack.setVisibility(View.GONE);
		mTitleSet.setBackgroundResource(R.drawable.set);
		mTitleLeft.setVisibility(View.VISIBLE);
		mTitleLeft.setText(R.string.menu_scan);
		// Two colours go to the gauge's colour list before the first maindraw call, and it starts
		// at 5 out of 100 until a frame supplies real battery data.
		parm.getColorArray().add(0xFF699BCC);
		parm.getColorArray().add(0xFFE1797D);
		parm.setProgress(5);
		parm.setMax(100);
		RPB.maindraw(parm);
		// Title and detail buttons are wired once here; the control buttons are bound later,
		// inside displayData.
		solve();
		return v;
	}

	/**
	 * 配置控件动画
	 */
	private void setAnim(View v, double speed) {
		// Maps speed to an angle of 6 degrees per unit, so 30 gives 180 degrees; a speed of 12.5
		// rotates to 75 degrees about the view's centre.
		rotate = new RotateAnimation(myfromdegress, (float) (speed * 180 / 30),
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setDuration(300);
		// Keeps the end angle after the 300 ms rotation instead of snapping back to the start.
		rotate.setFillAfter(true);
		v.setAnimation(rotate);
		// Stored so the next call rotates from this angle rather than from zero.
		myfromdegress = (float) (speed * 180 / 30);
		rotate.startNow();

	}

	/**
	 * 拼接并解析蓝牙数据，刷新界面
	 */
	public void displayData(String data) {
		// Null data and chunks shorter than 4 characters leave the buffer unchanged.
		if (data != null) {
			LogUtils.i("测试--蓝牙数据" + data);
			if (data.length() >= 4) {
				// A 40-character chunk starting with AA55 begins a new frame and drops any partial
				// one.
				if (data.length() == 40 && data.substring(0, 4).equals("AA55")) {
					qkDataStr = "";
					qkDataStr = data;
				} else if (data.length() == 16) {
					// A 16-character chunk is appended to whatever is buffered; 40 plus 16 gives
					// the 56 needed, while a second tail makes 72 and is ignored until the next
					// header.
					qkDataStr = qkDataStr + data;
				} else {
					// Any other chunk length discards the partial frame.
					qkDataStr = "";
				}
				if (qkDataStr.length() == 56) {

					// Decoding goes through the shared parser held by QKCARLoginActivity, not the
					// qkPt field that the click handlers use to build commands.
					QKCARLoginActivity.qkPt.setProtocoldata(qkDataStr);

					// Raw speed is in tenths: a value of 125 shows as 12.5.
					double fCurSpeed = (QKCARLoginActivity.qkPt.retSpeed()) / 10.0f;
					tvSpeed.setText(String.format("%2.1f", fCurSpeed));

					// 动态的速度

					setAnim(mSpeedRL, fCurSpeed);

					// 电池电量
					float fBatVPct = QKCARLoginActivity.qkPt.retBatVStat() * 100.0f / (7.0f);
					// Battery value is scaled against 7: a reading of 5 gives 500/7 = 71.43,
					// floored to 71%, which is also the gauge progress.
					tvBatt.setText(String.format("%2d", Math.round(Math
							.floor(fBatVPct)))
							+ "%");
					RPB.setProgress((int) Math.round(Math.floor(fBatVPct)));
					
					// 骑行里程
					double fRunMile = (QKCARLoginActivity.qkPt.retMile()) / 10.0f;
					// Raw mileage is in tenths: 12345 becomes 1234.5, floored to 1234 and
					// zero-padded to 001234.
					tvMile.setText(String.format("%06d", Math.round(Math
							.floor(fRunMile))));

					/**************************************************************************
					 * 骑行模式 0 标准模式 1 夜间低速 2 低速模式
					 **************************************************************************/
					int iMode = QKCARLoginActivity.qkPt.retMode();
					// Modes 0 and 2 also set the mode icon here; the change check below may then
					// set it again.
					if (iMode == 0) {
						tvMode.setText(R.string.normal);
						mModeTv.setText(R.string.normal);
						mModeIv.setImageResource(R.drawable.mode);
					} else if (iMode == 1) {
						tvMode.setText(R.string.night);
						mModeTv.setText(R.string.night);

					} else if (iMode == 2) {
						tvMode.setText(R.string.lowspeed);
						mModeTv.setText(R.string.lowspeed);
						mModeIv.setImageResource(R.drawable.mode_on);
					}

					// 定义模式变量，对应模式
					if (issetmode) {
						// On the first frame the current mode becomes the baseline and the button
						// starts plain.
						stylemode = iMode;
						ModeLL.setBackgroundResource(R.color.transparent);
						mModeTv.setTextColor(getResources().getColor(
								R.color.white_text));
						issetmode = false;
					}

					// Only a change of mode since the previous frame flips the highlight; the new
					// mode then becomes the baseline.
					if (iMode != stylemode) {
						if (ischange) {
							ModeLL.setBackgroundResource(R.color.transparent);
							mModeTv.setTextColor(getResources().getColor(
									R.color.white_text));
							mModeIv.setImageResource(R.drawable.mode);
							ischange = false;
						} else if (!ischange) {
							ModeLL.setBackgroundResource(R.drawable.progressbtnbg);
							mModeTv.setTextColor(getResources().getColor(
									R.color.white));
							mModeIv.setImageResource(R.drawable.mode_on);
							ischange = true;
						}
						stylemode = iMode;
					}

					/**************************************************************************
					 * 运行状态 0 停止 1 待机 2 运行 3 锁车 4 保护 5 校准中 6 校准失败 7 开机助力
					 **************************************************************************/
					// 提示文字
					String strMiddleText = getString(R.string.def_middle_text);
					// State codes 0 to 7 map to the labels listed above; any other code is shown
					// as idle.
					int iState = QKCARLoginActivity.qkPt.retStat();

					switch (iState) {
					case 0:
						strState = getString(R.string.dstop);
						break;
					case 1:
						strState = getString(R.string.didle);
						break;
					case 2:
						strState = getString(R.string.drun);
						break;
					case 3:
						strState = getString(R.string.dlock);
						break;
					case 4:
						strState = getString(R.string.dprotect);
						break;
					case 5:
						strState = getString(R.string.drectify);
						break;
					case 6:
						strState = getString(R.string.drectifyfail);
						break;
					case 7:
						strState = getString(R.string.daid);
						break;

					default:
						strState = getString(R.string.didle);
						break;
					}

					// The state label and the floored battery percentage fill the two placeholders
					// of the def_middle_text format string.
					strMiddleText = String.format(strMiddleText, strState,
							String.format("%2d",
									Math.round(Math.floor(fBatVPct)))
									+ "%");

					tvMiddleText.setText(strMiddleText);

					// 切换蓝牙后重新记录起始里程
					if (MyCarApp.getInstance().isIschangeBLE()) {
						// After a device switch the current odometer value becomes the trip start,
						// and the flag is cleared so this happens once per switch.
						MyCarApp.getInstance().setNowmile(
								QKCARLoginActivity.qkPt.retMile());
						MyCarApp.getInstance().setIschangeBLE(false);
						isfirst = false;
					}

					// Trip distance is odometer minus trip start in tenths: 12345 minus 12300
					// gives 4.5.
					double tripMile = (QKCARLoginActivity.qkPt.retMile() - MyCarApp
							.getInstance().getNowmile()) / 10.0f;

					// Calories are taken as 15 per unit of trip distance, so 4.5 shows 67.5.
					tvCurMile.setText(String.format("%2.1f", tripMile));
					// 骑行卡路里的计算
					tvCal.setText(String.format("%2.1f", tripMile * 15));

					// 启动停止信息
					if (strState.equals(getString(R.string.dstop))) {
						mOpenTv.setText(getString(R.string.dstop));
						mOpenTv.setTextColor(getResources().getColor(
								R.color.white_text));
						mStartIv.setImageResource(R.drawable.start);
						OpenLL.setBackgroundResource(getResources().getColor(R.color.transparent));
					} else {
						mOpenTv.setText(getString(R.string.turnon));
						mOpenTv.setTextColor(getResources().getColor(
								R.color.white));
						mStartIv.setImageResource(R.drawable.start_on);
						OpenLL.setBackgroundResource(R.drawable.progressbtnbg);
					}

					// 构造用户操作请求数据

					OpenLL.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Command 1 is written to the write characteristic; with none chosen
							// yet the click does nothing. Each complete frame sets a new listener,
							// replacing the previous one.
							byte[] command = qkPt
									.sendControlCommand(0x01);
							if (bluedemo.mReadCharacteristic != null) {
								bluedemo.mReadCharacteristic
										.setValue(command);
								bluedemo.mBluetoothLeService
										.writeCharacteristic(bluedemo.mReadCharacteristic);
							}

						}
					});

					// 锁车信息初始化

					if (strState.equals(getString(R.string.dlock))) {
						// The lock button shows locked only for state 3; every other state shows
						// unlocked.
						isopen = false;
						mLockTv.setText(getString(R.string.lock));
						mLockTv.setTextColor(getResources().getColor(
								R.color.white));
						mLockIv.setImageResource(R.drawable.mylock_on);
						LockLL.setBackgroundResource(R.drawable.progressbtnbg);
					} else {
						isopen = true;
						mLockTv.setText(getString(R.string.unlock));
						mLockTv.setTextColor(getResources().getColor(
								R.color.white_text));
						mLockIv.setImageResource(R.drawable.mylock);
						LockLL.setBackgroundResource(getResources().getColor(R.color.transparent));
					}

					// 构造用户操作请求数据

					LockLL.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Command 2 goes to the write characteristic in the same way as the
							// start button.
							byte[] command = qkPt.sendControlCommand(2);
							if (bluedemo.mReadCharacteristic != null) {
								bluedemo.mReadCharacteristic
										.setValue(command);
								bluedemo.mBluetoothLeService
										.writeCharacteristic(bluedemo.mReadCharacteristic);
							}

						}
					});

					// 助力信息
					if (strState.equals(getString(R.string.daid))) {
						mHelpTv.setText(getString(R.string.daid));
						mHelpTv.setTextColor(getResources().getColor(R.color.white));
						mHelpIv.setImageResource(R.drawable.booster_on);
						HelpLL.setBackgroundResource(R.drawable.progressbtnbg);
					} else {
						mHelpTv.setText(getString(R.string.daid));
						mHelpTv.setTextColor(getResources().getColor(
								R.color.white_text));
						mHelpIv.setImageResource(R.drawable.booster);
						HelpLL.setBackgroundResource(getResources().getColor(R.color.transparent));
					}

					// The mode button sends command 3 and is rebound on every complete frame like
					// the others.
					ModeLL.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							byte[] command = qkPt
									.sendControlCommand(3);
							if (bluedemo.mReadCharacteristic != null) {
								bluedemo.mReadCharacteristic
										.setValue(command);
								bluedemo.mBluetoothLeService
										.writeCharacteristic(bluedemo.mReadCharacteristic);
							}

						}
					});

					// The assist button sends command 6.
					HelpLL.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							byte[] command = qkPt
									.sendControlCommand(6);
							if (bluedemo.mReadCharacteristic != null) {
								bluedemo.mReadCharacteristic
										.setValue(command);
								bluedemo.mBluetoothLeService
										.writeCharacteristic(bluedemo.mReadCharacteristic);
							}

						}
					});
				}
			}
		}
	}

	/**
	 * 设置标题栏和详情按钮的点击事件
	 */
	private void solve() {
		// The scan screen can always be opened; the other two buttons below open their screens
		// only when MyCarApp reports a logged-in BLE session.
		mTitleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent todevice = new Intent(getActivity(),
						ScanDeviceActivity.class);
				startActivity(todevice);
			}
		});

		mXiangqing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyCarApp.getInstance().isIsloginBLE()) {
					Intent todel = new Intent(getActivity(),
							CarDetailActivity.class);
					startActivity(todel);
				}
			}
		});

		mTitleSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyCarApp.getInstance().isIsloginBLE()) {
					Intent toset = new Intent(getActivity(),
							QKChangePwdActivity.class);
					startActivity(toset);
				}
			}
		});

	}

	/**
	 * Public static counter that nothing in this class reads or writes.
	 */
	public static int nowMile = 0;
	/**
	 * Captured at construction and taken again in onResume, so the fragment follows the connection
	 * helper MyCarApp currently holds.
	 */
	private ConnectBlueUtil bluedemo = MyCarApp.getInstance().bluedemo;
	/**
	 * Label of the last decoded state; the button sections of displayData compare it with the
	 * state strings.
	 */
	private String strState;

	@Override
	public void onResume() {
		super.onResume();
		// Reset on each resume; a device switch handled in displayData sets it back to false.
		isfirst = true;
		bluedemo = MyCarApp.getInstance().bluedemo;
		// A hidden fragment registers no receiver here; onHiddenChanged registers it once the
		// fragment is shown.
		if (!isHidden()) {
			registerGattReceiver();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding stops the updates and showing resumes them, so only the visible fragment
		// processes device data.
		if (hidden) {
			unregisterGattReceiver();
		} else {
			registerGattReceiver();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the null check in unregisterGattReceiver makes
		// it harmless when hiding already removed it.
		unregisterGattReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void showMessageDialog(String info) {
		// Simple alert with the given message and an OK button that only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(info);
		builder.setTitle(R.string.alert);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 获取协议支持
	 */
	boolean isNew = false;

	/**
	 * Relies on a service discovery having finished, since it reads the services list from the BLE
	 * service; message 34 reports each lookup failure.
	 */
	private void setGattCharacteristic() {
		// 服务的集合
		List<BluetoothGattService> gattServices = bluedemo.mBluetoothLeService
				.getSupportedGattServices();
		// Null or empty service list means discovery gave nothing usable, so the user gets the
		// disconnect dialog.
		if (gattServices == null || gattServices.size() <= 0) {
			LogUtils.i("服务数量出错");
			handler.sendEmptyMessage(34);
			return;
		}
		// Shared with startReadCharacteristic, which must run after this method to pick the
		// matching notification path.
		isNew = false;
		// Without a break, the last service with the ffe5 UUID wins.
		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().toString()
					.equals("0000ffe5-0000-1000-8000-00805f9b34fb")) {
				isNew = true;
				bluedemo.mReadService = gattService;
			}
		}
		// Layout with ffe5: commands go to characteristic ffe9 of that service and notifications
		// come from characteristic ffe4 of service ffe0.
		if (isNew) {
			// Cleared first so a service left over from an earlier device cannot pass the check
			// below.
			bluedemo.mNotifyService = null;
			for (BluetoothGattService gattService : gattServices) {
				if (gattService.getUuid().toString()
						.equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
					bluedemo.mNotifyService = gattService;
				}
			}
			// Without the ffe0 service there is nothing to receive data from, so the setup stops.
			if (bluedemo.mNotifyService == null) {
				handler.sendEmptyMessage(34);
				return;
			}
			// 特征的集合
			List<BluetoothGattCharacteristic> gattCharacteristics = bluedemo.mReadService
					.getCharacteristics();
			List<BluetoothGattCharacteristic> gattNotifyCharacteristics = bluedemo.mNotifyService
					.getCharacteristics();

			if (gattCharacteristics == null) {
				LogUtils.i("特征值null");
				handler.sendEmptyMessage(34);
				return;
			}
			if (gattCharacteristics.size() <= 0) {
				LogUtils.i("特征值出错");
				handler.sendEmptyMessage(34);
				return;
			}

			// Picks characteristic ffe9 as the write target.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (gattCharacteristic.getUuid().toString()
						.equals("0000ffe9-0000-1000-8000-00805f9b34fb")) {
					bluedemo.mReadCharacteristic = gattCharacteristic;
				}
			}
			// Cleared first so only an ffe4 characteristic found on this device is accepted.
			bluedemo.mNotifyCharacteristic = null;
			for (BluetoothGattCharacteristic gattCharacteristic : gattNotifyCharacteristics) {
				if (gattCharacteristic.getUuid().toString()
						.equals("0000ffe4-0000-1000-8000-00805f9b34fb")) {
					bluedemo.mNotifyCharacteristic = gattCharacteristic;
				}
			}
			if (bluedemo.mNotifyCharacteristic == null) {
				handler.sendEmptyMessage(34);
				return;
			}
			// Publishes the chosen UUIDs through SampleGattAttributes static fields for other
			// classes to use.
			SampleGattAttributes.QK_RUN_DATA_SERVICE = bluedemo.mReadService
					.getUuid().toString();
			SampleGattAttributes.QK_RUN_DATA_CHARA = bluedemo.mNotifyCharacteristic
					.getUuid().toString();
		} else {
			// Layout without ffe5: the last service and its last characteristic serve for both
			// writing and receiving.
			bluedemo.mReadService = gattServices.get(gattServices.size() - 1);
			// 特征的集合
			List<BluetoothGattCharacteristic> gattCharacteristics = bluedemo.mReadService
					.getCharacteristics();
			if (gattCharacteristics == null) {
				handler.sendEmptyMessage(34);
				return;
			}
			if (gattCharacteristics.size() <= 0) {
				handler.sendEmptyMessage(34);
				return;
			}
			// The same characteristic becomes the write target, and startReadCharacteristic later
			// enables its notifications.
			bluedemo.mReadCharacteristic = gattCharacteristics
					.get(gattCharacteristics.size() - 1);
			// 设置获取服务和写入服务
			SampleGattAttributes.QK_RUN_DATA_SERVICE = bluedemo.mReadService
					.getUuid().toString();
			SampleGattAttributes.QK_RUN_DATA_CHARA = bluedemo.mReadCharacteristic
					.getUuid().toString();
		}
	}

	/**
	 * 连接读写服务
	 */

	private void startReadCharacteristic() {
		// ffe5 layout: only notifications on ffe4 are enabled; data then arrives as
		// ACTION_DATA_AVAILABLE broadcasts.
		if (isNew) {
			bluedemo.mBluetoothLeService.setCharacteristicNotification(
					bluedemo.mNotifyCharacteristic, true);
		} else {
			// With no write characteristic chosen, nothing is read or enabled.
			if (bluedemo.mReadCharacteristic != null) {
				final int charaProp = bluedemo.mReadCharacteristic
						.getProperties();
				// 读
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					// If there is an active notification on a characteristic,
					// clear it first.
					if (bluedemo.mNotifyCharacteristic != null) {
						// Any earlier notification is turned off and forgotten before reading.
						bluedemo.mBluetoothLeService.setCharacteristicNotification(
								bluedemo.mNotifyCharacteristic, false);
						bluedemo.mNotifyCharacteristic = null;
					}
					// Requests one read of the characteristic.
					bluedemo.mBluetoothLeService
							.readCharacteristic(bluedemo.mReadCharacteristic);
				}
				// 通知
				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// The same characteristic is recorded as the notify one and its notifications
					// are turned on.
					bluedemo.mNotifyCharacteristic = bluedemo.mReadCharacteristic;
					bluedemo.mBluetoothLeService.setCharacteristicNotification(
							bluedemo.mReadCharacteristic, true);
				}
			}
		}
	}

	/**
	 * 监听设定
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// The four actions sent by BluetoothLeService that GattUpdateReceiver handles.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * 蓝牙断开连接
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 34 shows the broken-connection dialog; both callbacks are empty, so either
			// button only dismisses it.
			switch (msg.what) {
			// 蓝牙断开连接
			case 34:
				Dialog.showRadioDialog(getActivity(),
						getString(R.string.blue_broke),
						new Dialog.DialogClickListener() {
							@Override
							public void confirm() {
							}

							@Override
							public void cancel() {
							}
						});
			}
		}
	};

	/**
	 * 注册监听
	 */
	public void registerGattReceiver() {
		// A new receiver is made on each call, and its reference is what unregisterGattReceiver
		// later removes.
		mGattUpdateReceiver = new GattUpdateReceiver();
		// From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter());
		}
	}

	/**
	 * 解绑注册监听
	 */
	public void unregisterGattReceiver() {
		// The null check lets onPause and onHiddenChanged both call this without unregistering
		// twice.
		if (mGattUpdateReceiver != null) {
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			// Cleared so a later call is a no-op until the next registration.
			mGattUpdateReceiver = null;
		}
	}

	/**
	 * 状态监听
	 */
	private class GattUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connecting is only logged; setup waits for the services-discovered broadcast.
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				LogUtils.i("蓝牙已连接");
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				LogUtils.i("蓝牙断开连接");
				// Shows the disconnect dialog via the handler.
				handler.sendEmptyMessage(34);

			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// Discovery is where characteristics are chosen and reading starts, in that order,
				// because startReadCharacteristic depends on isNew and the fields set by
				// setGattCharacteristic.
				LogUtils.i("发现主页服务了");
				// 设定读写特征
				setGattCharacteristic();
				// 开启读取和通知
				startReadCharacteristic();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// 显示数据
				displayData(intent
						.getStringExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	}
}
