// Stand-in for the scooter, a Bluetooth LE device (no part of the app). Through Robolectric's Bluetooth
// shadows it shows up in scans, offers the GATT layout the app looks for (service ffe5 with write
// characteristic ffe9; service ffe0 with notify characteristic ffe4 and its 2902 descriptor) and answers
// what the app writes, the way QkProtocol and its callers read it. It notifies only once the app has
// switched notifications on through the 2902 descriptor, and sends run frames only when asked.
package stub.scooter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class Scooter {
    public static final String NAME = "Balance scooter";
    public static final String ADDRESS = "0C:1A:10:00:00:01";
    static final UUID WRITE_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_CHARA = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARA = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Six digits, as the app sends them. */
    public String password = "000000";
    /** Run-frame fields: mileage and speed in tenths; state 0 stop, 1 idle, 3 lock, 5 calibrating, 7 assist. */
    public int mileage = 12345, speed = 0, state = 0, cause = 0, voltage = 42, level = 7, mode = 0, product = 1;
    /** False: a device that offers the write service (ffe5) but not the notify service (ffe0). */
    public boolean notifyService = true;

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifyChara;
    private boolean notifying;

    private Scooter(BluetoothDevice device) {
        this.device = device;
    }

    /** Switches the phone's Bluetooth on and puts a scooter in range: what tests and the start call first. */
    public static Scooter install() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        final Scooter scooter = new Scooter(adapter.getRemoteDevice(ADDRESS));
        shadowOf(scooter.device).setName(NAME);
        shadowOf(scooter.device).setGattConnectionInterceptor(scooter::connecting);
        ScanResult advert = new ScanResult(scooter.device, null, -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advert);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
        return scooter;
    }

    public boolean isNotifying() {
        return notifying;
    }

    /** Sends one run frame as the scooter does: a 20-byte packet starting AA55, then the other 8 bytes. */
    public void sendRunFrame() {
        byte[] frame = runFrame();
        notify(Arrays.copyOfRange(frame, 0, 20));
        notify(Arrays.copyOfRange(frame, 20, 28));
    }

    /** The 28 bytes of a run frame from the fields above. */
    public byte[] runFrame() {
        ByteBuffer b = ByteBuffer.allocate(28); // big-endian, as QkProtocol reads it
        b.put((byte) 0xAA).put((byte) 0x55).putInt(mileage).putShort((short) speed).put((byte) state)
                .put((byte) cause).putShort((short) voltage).put((byte) level).put((byte) mode)
                .put((byte) 30).put((byte) 30).put((byte) 35).put((byte) product).putInt(0).putInt(0);
        int sum = 0;
        for (int i = 0; i < 26; i++) {
            sum += b.get(i) & 0xFF;
        }
        return b.putShort((short) sum).array(); // the app never checks this sum
    }

    /** Notifies one packet on ffe4; silence while notifications are off. */
    public void notify(byte[] packet) {
        if (notifying) {
            notifyChara.setValue(packet);
            phone.onCharacteristicChanged(gatt, notifyChara, packet.clone());
        }
    }

    /** Switched off: the link drops. */
    public void switchOff() {
        notifying = false;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A phone calls connectGatt: offer the services, then report the link up (from the main looper). */
    private void connecting(BluetoothGatt g) {
        gatt = g;
        notifying = false;
        final ShadowBluetoothGatt shadow = shadowOf(g);
        phone = shadow.getGattCallback();
        BluetoothGattService write = new BluetoothGattService(WRITE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notify = new BluetoothGattService(NOTIFY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChara = new BluetoothGattCharacteristic(NOTIFY_CHARA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChara.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notify.addCharacteristic(notifyChara);
        shadow.addDiscoverableService(write);
        if (notifyService) {
            shadow.addDiscoverableService(notify);
        }
        shadow.allowCharacteristicNotification(notifyChara);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getUuid().equals(CLIENT_CONFIG) && d.getCharacteristic() == notifyChara) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue().clone();
                phone.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(WRITE_CHARA)) {
                    main.post(() -> received(value));
                }
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** A command from the phone: 55, code, data, XOR of the bytes before it. Bad checksums are ignored. */
    private void received(byte[] v) {
        byte xor = 0;
        for (int i = 0; i < v.length - 1; i++) {
            xor ^= v[i];
        }
        if (v.length < 3 || v[0] != 0x55 || xor != v[v.length - 1]) {
            return;
        }
        int code = v[1] & 0xFF;
        if (code == 0x70 && v.length == 9) { // check password
            reply(0x54, digits(v).equals(password));
        } else if (code == 0x60 && v.length == 9) { // change password
            password = digits(v);
            reply(0x53, true);
        } else if (code == 0x80 && v.length == 4) { // control
            switch (v[2]) {
            case 1: // start / stop
                state = state == 0 ? 1 : 0;
                break;
            case 2: // lock / unlock
                state = state == 3 ? 1 : 3;
                break;
            case 3: // mode 0 -> 1 -> 2 -> 0
                mode = (mode + 1) % 3;
                break;
            case 5: // calibrate
                state = 5;
                break;
            case 6: // assist on / off
                state = state == 7 ? 1 : 7;
                break;
            default:
                break;
            }
        }
    }

    private static String digits(byte[] v) {
        StringBuilder s = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            s.append((char) ('0' + v[i]));
        }
        return s.toString();
    }

    /** AA, code, 01 accepted / 00 refused, padded to the 20 bytes the app waits for. */
    private void reply(int code, boolean ok) {
        byte[] r = new byte[20];
        r[0] = (byte) 0xAA;
        r[1] = (byte) code;
        r[2] = (byte) (ok ? 1 : 0);
        notify(r);
    }
}
