/*
 * Shows live readings from a connected balance car over Bluetooth LE and warns the rider when the
 * link drops. A broadcast receiver, registered only between onResume and onPause, passes GATT
 * events here. When services are discovered, setGattCharacteristic finds the read and notify
 * endpoints in the shared ConnectBlueUtil, and startReadCharacteristic then turns on
 * notifications. Each incoming data string goes to displayData, which joins fragments into one
 * 56-character packet, parses it through the shared protocol object on QKCARLoginActivity and
 * fills the text views. Any failure or disconnect posts message 34 to the handler, which shows a
 * dialog.
 */
package com.obmemex.qkcar.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmemex.balanceqkcar.R;
import com.obmemex.base.BaseActivity;
import com.obmemex.base.MyCarApp;
import com.obmemex.qkcar.util.ConnectBlueUtil;
import com.obmemex.qkcar.util.Dialog;
import com.obmemex.qkcar.util.LogUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Screen whose text views are bound by ViewUtils injection in onCreate, so they are null until
 * after that call.
 */
public class CarDetailActivity extends BaseActivity
{

    @ViewInject(R.id.mileTextView)
    private TextView mMile; // 里程
    @ViewInject(R.id.speedTextView)
    private TextView mSpeed; // 车速
    @ViewInject(R.id.patternTextView)
    private TextView mMode; // 模式
    @ViewInject(R.id.protectionTextView)
    private TextView mProtection; // 保护原因
    @ViewInject(R.id.volTextView)
    private TextView mVol; // 实时电压
    @ViewInject(R.id.stateTextView)
    private TextView mState; // 车状态
    @ViewInject(R.id.productmode)
    private TextView mProductMode; // 产品类型
    @ViewInject(R.id.batteryTextView)
    private TextView mBattery; // 电池剩余电量
    @ViewInject(R.id.calTextView)
    private TextView mCal; // 热量

    @ViewInject(R.id.backBtn)
    private ImageButton mBackbtn;
    private boolean mConnected = false;
    private String mDeviceName; // 设备名字
    private String mDeviceAddress; // 设备MAC地址
    /**
     * Reassembly buffer for one protocol packet; it keeps its contents between broadcasts, so
     * fragments from separate notifications build up here.
     */
    private String qkDataStr = ""; // 蓝牙接收到的字符串，用来进行协议处理
    /**
     * Connection holder shared through the application singleton; onResume reads it again so this
     * screen uses whatever connection is current.
     */
    private ConnectBlueUtil bluedemo = MyCarApp.getInstance().bluedemo;

    public static int nowMile = 0;

    /**
     * Message 34 is the single code handled here: it opens a disconnect dialog, and because both
     * callbacks are empty the dialog only informs the rider.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 34: {
                    Dialog.showRadioDialog(CarDetailActivity.this, "蓝牙中断，请重新连接",
                            new Dialog.DialogClickListener() {
                                @Override
                                public void confirm() {

                                }

                                @Override
                                public void cancel() {

                                }
                            });
                }
                break;
                default:
                    break;
            }
        }
    };

    // 用于显示数据的函数
    private void displayData(String data) {
        // Input shorter than 4 characters is ignored and leaves the buffer as it is; any other
        // length besides 40 with an AA55 header, or 16, clears it.
        if (data != null && data.length() >= 4) {
            // 协议头为AA55，长度为40协议包存入刷新字符串
            if (data.length() == 40 && data.substring(0, 4).equals("AA55")) {
                qkDataStr = "";
                qkDataStr = data;
            } else if (data.length() == 16) {
                qkDataStr = qkDataStr + data;
            } else
                qkDataStr = "";
            // 判断长度是否为56
            if (qkDataStr.length() == 56) {
                QKCARLoginActivity.qkPt.setProtocoldata(qkDataStr);// 设置协议数据
                // Speed comes in tenths, so a raw 123 is shown as 12.3.
                double fSpeed = QKCARLoginActivity.qkPt.retSpeed() / 10.0f;
                mSpeed.setText(String.format("%2.1f", fSpeed)); // 设置车速
                double fBattv = (float) (QKCARLoginActivity.qkPt.retBatV());
                mVol.setText(String.format("%2.1f", (fBattv))); // 设置实时电压
                // The battery level is scaled so that 7 means 100 percent. For example, 5 gives
                // 71.43, which is floored and shown as "71%".
                double fBatt = QKCARLoginActivity.qkPt.retBatVStat() * 100.0f / 7.0f;
                mBattery.setText(String.format("%2d", Math.round(Math.floor(fBatt))) + "%"); // 设置电量
                // Mileage also comes in tenths: a raw 1250 is shown as 125.0.
                double fMile = QKCARLoginActivity.qkPt.retMile() / 10.0f;
                mMile.setText(String.format("%2.1f", (fMile))); // 设置里程数
                int iMode = QKCARLoginActivity.qkPt.retMode();
                // A mode other than 0, 1 or 2 leaves the view with its previous text.
                if (iMode == 0)
                    mMode.setText(R.string.normal);
                else if (iMode == 1)
                    mMode.setText(R.string.night);
                else if (iMode == 2)
                    mMode.setText(R.string.lowspeed);

                String strState = this.getString(R.string.def_middle_text);
                int iState = QKCARLoginActivity.qkPt.retStat();

                // Unknown state codes fall back to the idle label, not the placeholder text.
                switch (iState) {
                    case 0:
                        strState = this.getString(R.string.dstop);
                        break;
                    case 1:
                        strState = this.getString(R.string.didle);
                        break;
                    case 2:
                        strState = this.getString(R.string.drun);
                        break;
                    case 3:
                        strState = this.getString(R.string.dlock);
                        break;
                    case 4:
                        strState = this.getString(R.string.dprotect);
                        break;
                    case 5:
                        strState = this.getString(R.string.drectify);
                        break;
                    case 6:
                        strState = this.getString(R.string.drectifyfail);
                        break;
                    case 7:
                        strState = this.getString(R.string.daid);
                        break;
                    default:
                        strState = this.getString(R.string.didle);
                }
                mState.setText(strState);
                String strPro = this.getString(R.string.nothing);
                // The cause is matched as a hex string, so only single-bit values 0x01 to 0x80
                // have labels. A value with more than one bit set, such as 3 (text "3"), shows
                // "nothing".
                String sProtect = Integer.toHexString(QKCARLoginActivity.qkPt.retProtCause());

                switch (sProtect) {
                    case "1":
                        strPro = this.getString(R.string.overcurrent);
                        break;
                    case "2":
                        strPro = this.getString(R.string.lowvolt);
                        break;
                    case "4":
                        strPro = this.getString(R.string.angle);
                        break;
                    case "8":
                        strPro = this.getString(R.string.sway);
                        break;
                    case "10":
                        strPro = this.getString(R.string.overcurrentw);
                        break;
                    case "20":
                        strPro = this.getString(R.string.volw);
                        break;
                    case "40":
                        strPro = this.getString(R.string.onefoot);
                        break;
                    case "80":
                        strPro = this.getString(R.string.freefoot);
                        break;
                    default:
                        strPro = this.getString(R.string.nothing);
                }
                mProtection.setText(strPro);
                String strType = this.getString(R.string.relaxation);
                int iType = QKCARLoginActivity.qkPt.retProductType();

                // Unknown product types keep the default relaxation label.
                switch (iType) {
                    case 1:
                        strType = this.getString(R.string.relaxation);
                        break;
                    case 2:
                        strType = this.getString(R.string.crosscountry);
                        break;
                    case 3:
                        strType = this.getString(R.string.shilly);
                        break;
                    case 4:
                        strType = this.getString(R.string.spirit);
                        break;

                    default:
                        break;
                }

                mProductMode.setText(strType);

                // The first packet parsed after the app sets this flag records the current mileage
                // as the trip baseline and clears the flag, so later packets measure from that
                // point.
                if (MyCarApp.getInstance().isIschangeBLE()) {
                    MyCarApp.getInstance().setNowmile(QKCARLoginActivity.qkPt.retMile());
                    MyCarApp.getInstance().setIschangeBLE(false);
                }

                // Trip distance is current minus baseline mileage, in tenths. For example, 1250 -
                // 1200 gives 5.0, and the calorie view shows 5.0 × 15 = 75.0.
                double fnowMile = (QKCARLoginActivity.qkPt.retMile() - MyCarApp.getInstance().getNowmile()) / 10.0f;
                LogUtils.i("==" + fnowMile + "---" + QKCARLoginActivity.qkPt.retMile());
                mCal.setText(String.format("%2.1f", fnowMile * 15));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_setting_activity2);
        // Injection must run before solve, because mBackbtn is only set by it.
        ViewUtils.inject(this);
        solve();
    }

    private void solve() {
        mBackbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CarDetailActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device name and address are read again on every resume from the shared instance, and
        // the receiver is registered so updates arrive only while the screen is in the foreground.
        mDeviceName = QkApp.qdinstance.device_name;
        mDeviceAddress = QkApp.qdinstance.device_address;
        bluedemo = MyCarApp.getInstance().bluedemo;

        registerGattReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so a paused screen gets no
        // GATT broadcasts.
        unregisterGattReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // bluetoothle有多个服务，读取用的和notify用的不在同一个service中
    // 连接成功后，查找所有服务，然后根据服务uuid找到需要读取的service
    // 然后再找数据所在的characteristic
    private void setGattCharacteristic() {
        // Both service references are cleared before the search, so a stale service from an
        // earlier connection can't hide one that is missing now. An empty or null service list
        // posts the disconnect message.
        List<BluetoothGattService> gattServices = bluedemo.mBluetoothLeService.getSupportedGattServices();
        if (gattServices != null && gattServices.size() > 0) {
            bluedemo.mReadService = null;
            bluedemo.mNotifyService = null;
            for (BluetoothGattService gattService : gattServices) {
                // 先对第一个服务
                if (gattService.getUuid().toString().equals("0000ffe5-0000-1000-8000-00805f9b34fb")) {
                    bluedemo.mReadService = gattService;
                }
                // 对第二个服务
                if (gattService.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                    bluedemo.mNotifyService = gattService;
                }
            }
            // 检查下，看是否为空
            if (bluedemo.mReadService == null || bluedemo.mNotifyService == null) {
                handler.sendEmptyMessage(34);
                return;
            }
            List<BluetoothGattCharacteristic> gattCharacteristics = bluedemo.mReadService.getCharacteristics();
            List<BluetoothGattCharacteristic> gattNotifyCharacteristics = bluedemo.mNotifyService.getCharacteristics();
            if (gattCharacteristics != null && gattCharacteristics.size() > 0) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().equals("0000ffe9-0000-1000-8000-00805f9b34fb")) {
                        bluedemo.mReadCharacteristic = gattCharacteristic;
                    }
                }

                // The notify characteristic is cleared before its search so that its null check
                // reflects only this connection's services.
                bluedemo.mNotifyCharacteristic = null;
                for (BluetoothGattCharacteristic gattCharacteristic : gattNotifyCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().equals("0000ffe4-0000-1000-8000-00805f9b34fb")) {
                        bluedemo.mNotifyCharacteristic = gattCharacteristic;
                    }
                }
                if (bluedemo.mNotifyCharacteristic == null) {
                    handler.sendEmptyMessage(34);
                    return;
                }
                // The service and characteristic IDs that were found are published to shared
                // static fields for other code to read.
                SampleGattAttributes.QK_RUN_DATA_SERVICE = bluedemo.mReadService.getUuid().toString();
                SampleGattAttributes.QK_RUN_DATA_CHARA = bluedemo.mNotifyCharacteristic.getUuid().toString();
            } else {
                handler.sendEmptyMessage(34);
            }
        } else {
            handler.sendEmptyMessage(34);
        }
    }

    // 开始读取特征值，也就是设置notify为true，之后数据会自动推送过来
    private void startReadCharacteristic() {
        // This depends on mNotifyCharacteristic having been set by setGattCharacteristic, which is
        // why the receiver calls the two methods in that order.
        bluedemo.mBluetoothLeService.setCharacteristicNotification(bluedemo.mNotifyCharacteristic, true);
    }

    /**
     * These four actions are all the events that onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private GattUpdateReceiver mGattUpdateReceiver;

    public void registerGattReceiver() {
        mGattUpdateReceiver = new GattUpdateReceiver();
        // From TIRAMISU on, the overload with a flag is used, and RECEIVER_NOT_EXPORTED means only
        // broadcasts from inside the app reach the receiver. Older releases lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    public void unregisterGattReceiver() {
        // The null check and the reset after it make repeated calls harmless; without them a
        // second unregister would throw for a receiver that is not registered.
        if (mGattUpdateReceiver != null) {
            LogUtils.i("广播接收者" + mGattUpdateReceiver);
            unregisterReceiver(mGattUpdateReceiver);
            mGattUpdateReceiver = null;
        }
    }

    private class GattUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A connect event is only logged. A disconnect warns the rider, service discovery sets
            // up notifications, and data events pass the text payload to displayData.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                LogUtils.i("蓝牙已连接");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                LogUtils.i("蓝牙断开连接");
                handler.sendEmptyMessage(34);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                LogUtils.i("发现主页服务了");
                setGattCharacteristic();
                startReadCharacteristic();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                displayData(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    }
}
