// Stand-in for the chat service's demo UI, kept on the phone (no network).
package com.easemob.applib.model;

/** The four message settings (notification, sound, vibrate, speaker). */
public abstract class HXSDKModel {
    public abstract void setSettingMsgNotification(boolean on);

    public abstract void setSettingMsgSound(boolean on);

    public abstract void setSettingMsgVibrate(boolean on);

    public abstract void setSettingMsgSpeaker(boolean on);

    public abstract boolean getSettingMsgNotification();

    public abstract boolean getSettingMsgSound();

    public abstract boolean getSettingMsgVibrate();

    public abstract boolean getSettingMsgSpeaker();
}
