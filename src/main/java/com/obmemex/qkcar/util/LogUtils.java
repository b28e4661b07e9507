/*
 * Logs info messages under one fixed tag, a null message printed as "null".
 */
package com.obmemex.qkcar.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "qkcar";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
