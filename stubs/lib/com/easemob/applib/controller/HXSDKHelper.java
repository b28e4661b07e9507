// Stand-in for the chat service's demo UI, kept on the phone (no network).
package com.easemob.applib.controller;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.applib.model.HXSDKModel;
import com.easemob.chat.EMChatManager;

/** The one helper the app creates; the last one constructed is the instance. */
public abstract class HXSDKHelper {
    private static HXSDKHelper instance;

    protected Context appContext;
    private HXSDKModel model;

    protected HXSDKHelper() {
        instance = this;
    }

    public static HXSDKHelper getInstance() {
        return instance;
    }

    public void onInit(Context context) {
        appContext = context.getApplicationContext();
        model = createModel(appContext);
        EMChatManager.getInstance().init(appContext);
    }

    protected abstract HXSDKModel createModel(Context context);

    public HXSDKModel getModel() {
        return model;
    }

    public boolean isLogined() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    /** Logs out at once; the push-token flag means nothing here. */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout();
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
