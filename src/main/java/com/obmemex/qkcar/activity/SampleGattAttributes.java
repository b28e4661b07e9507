package com.obmemex.qkcar.activity;

/** The scooter's GATT UUIDs. */
public class SampleGattAttributes {

    /** Service and characteristic of the current connection, set by the screens that find them. */
    public static String QK_RUN_DATA_SERVICE;
    public static String QK_RUN_DATA_CHARA;

    /** Commands are written to characteristic ffe9 of service ffe5. */
    public static final String WRITE_SERVICE = "0000ffe5-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARA = "0000ffe9-0000-1000-8000-00805f9b34fb";
    /** Frames arrive as notifications of characteristic ffe4 of service ffe0. */
    public static final String NOTIFY_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHARA = "0000ffe4-0000-1000-8000-00805f9b34fb";
    /** The descriptor that switches notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
