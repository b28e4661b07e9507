/*
 * Reads and writes string and boolean preferences in one private file. Every accessor opens that
 * file through getSp, so any context reaches the same storage, even an activity that is not
 * attached yet.
 */
package com.obmemex.qkcar.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmemex.base.MyCarApp;

/** The app's one preferences file, always reached through the application context. */
public class SharedPreferencesUtils {

    private static final String FILE_NAME = "qkcar";

    public SharedPreferencesUtils() {
    }

    /**
     * Prefers the given context's application context. It falls back to the app singleton when
     * that call throws or returns null, and both paths open the same file.
     */
    private static SharedPreferences getSp(Context context) {
        Context app = null;
        try {
            app = context.getApplicationContext();
        } catch (RuntimeException e) {
            // An activity not attached yet (used from a field initialiser) has no base context.
        }
        if (app == null) {
            app = MyCarApp.getInstance();
        }
        return app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread, and its boolean result is discarded.
        getSp(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).commit();
    }

    public static SharedPreferences.Editor getEdit(Context context) {
        return getSp(context).edit();
    }
}
