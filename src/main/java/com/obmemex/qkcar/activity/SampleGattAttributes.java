package com.obmemex.qkcar.activity;

/** The scooter's GATT UUIDs. */
public class SampleGattAttributes {

    /** Service and characteristic of the current connection, set by the screens that find them. */
    public static String QK_RUN_DATA_SERVICE;
    public static String QK_RUN_DATA_CHARA;

    /** The descriptor that switches notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
