// Stand-in for the chat service's demo UI, kept on the phone (no network).
package com.easemob.chatuidemo;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.applib.model.HXSDKModel;

/** Keeps the four message settings in the SharedPreferences file "chat_standin"; each defaults to on. */
public class DemoHXSDKModel extends HXSDKModel {
    private final SharedPreferences prefs;

    public DemoHXSDKModel(Context context) {
        prefs = context.getSharedPreferences("chat_standin", Context.MODE_PRIVATE);
    }

    private void put(String key, boolean on) {
        prefs.edit().putBoolean(key, on).commit();
    }

    @Override
    public void setSettingMsgNotification(boolean on) {
        put("setting.notification", on);
    }

    @Override
    public void setSettingMsgSound(boolean on) {
        put("setting.sound", on);
    }

    @Override
    public void setSettingMsgVibrate(boolean on) {
        put("setting.vibrate", on);
    }

    @Override
    public void setSettingMsgSpeaker(boolean on) {
        put("setting.speaker", on);
    }

    @Override
    public boolean getSettingMsgNotification() {
        return prefs.getBoolean("setting.notification", true);
    }

    @Override
    public boolean getSettingMsgSound() {
        return prefs.getBoolean("setting.sound", true);
    }

    @Override
    public boolean getSettingMsgVibrate() {
        return prefs.getBoolean("setting.vibrate", true);
    }

    @Override
    public boolean getSettingMsgSpeaker() {
        return prefs.getBoolean("setting.speaker", true);
    }
}
