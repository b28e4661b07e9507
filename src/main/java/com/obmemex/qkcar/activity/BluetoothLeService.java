/*
 * Clients bind, get the instance through LocalBinder, then call initialize before connect, because
 * connect refuses to run without an adapter. The service holds at most one BluetoothGatt at a
 * time. gattCallback tracks the connected flag and turns link and data events into broadcasts.
 * When the link comes up, the callback sends the connected broadcast and then starts service
 * discovery, so receivers get CONNECTED before SERVICES_DISCOVERED. Read and notified bytes pass
 * through ToolsUtils.byte2Hex before they are broadcast.
 */
package com.obmemex.qkcar.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obmemex.qkcar.util.LogUtils;
import com.obmemex.qkcar.util.ToolsUtils;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the scooter and reports it through in-app broadcasts: connected,
 * disconnected, services discovered, and each value read or notified (EXTRA_DATA, upper-case hex).
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    /**
     * Written in gattCallback, which the system runs on its own thread, and read by callers in
     * getSupportedGattServices. volatile makes each thread see the other's latest write.
     */
    private volatile boolean connected;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Returns false when there is no BluetoothManager or the device has no adapter. In that case
     * bluetoothAdapter stays null and later connect calls return false.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        bluetoothAdapter = manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /** Connects to the device; the outcome comes as ACTION_GATT_CONNECTED or _DISCONNECTED. */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // For the same address with a live BluetoothGatt, this reconnects on the existing object
        // and returns its connect result, without building a new one.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        // Releases any earlier connection first, so a second BluetoothGatt is never held. This
        // also clears deviceAddress and the connected flag.
        close();
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // autoConnect is false, so this makes one direct attempt and does not wait in the
            // background for the device.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
        } catch (RuntimeException e) {
            // A malformed address, or no permission to connect.
            LogUtils.i("connect failed: " + e);
            return false;
        }
        deviceAddress = address;
        return bluetoothGatt != null;
    }

    /**
     * Keeps the BluetoothGatt object, so a later connect to the same address can reuse it. The
     * connected flag changes only when the callback reports the new state.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * After close, even a connect to the same address builds a new BluetoothGatt, because both the
     * object and deviceAddress are cleared.
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        deviceAddress = null;
        connected = false;
    }

    /** The services found on the connected device; null when not connected. */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Also checks the connected flag, so a BluetoothGatt still held after a disconnect yields
        // null rather than a stale service list.
        if (bluetoothGatt == null || !connected) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * The boolean only says the request was issued. The value arrives later in
     * onCharacteristicRead and goes out as ACTION_DATA_AVAILABLE.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && characteristic != null
                && bluetoothGatt.readCharacteristic(characteristic);
    }

    /** Sends the value the caller has already set on the characteristic. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && characteristic != null
                && bluetoothGatt.writeCharacteristic(characteristic);
    }

    /** Switches notifications on or off, locally and on the device (its 2902 descriptor). */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        if (bluetoothGatt == null || characteristic == null) {
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // If the characteristic has no client configuration descriptor, only the local routing is
        // switched and the device is never told.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(byte[] value) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA, ToolsUtils.byte2Hex(value));
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states such as connecting are ignored. status is not examined, so a
            // failed attempt that ends in STATE_DISCONNECTED still broadcasts DISCONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast. On failure, receivers waiting for
            // SERVICES_DISCOVERED get nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                LogUtils.i("service discovery failed: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // Notifications use the same action and extra as reads, so receivers cannot tell the
            // two apart from the broadcast.
            broadcastData(characteristic.getValue());
        }
    };
}
