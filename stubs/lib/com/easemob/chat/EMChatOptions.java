// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob.chat;

public class EMChatOptions {
    /**
     * These flags are stored but never read here, while the SDK acts on them.
     */
    private boolean notificationEnable = true;
    private boolean noticeBySound = true;
    private boolean noticedByVibrate = true;
    private boolean useSpeaker = true;

    public void setNotificationEnable(boolean enable) {
        notificationEnable = enable;
    }

    public void setNoticeBySound(boolean sound) {
        noticeBySound = sound;
    }

    public void setNoticedByVibrate(boolean vibrate) {
        noticedByVibrate = vibrate;
    }

    public void setUseSpeaker(boolean speaker) {
        useSpeaker = speaker;
    }
}
