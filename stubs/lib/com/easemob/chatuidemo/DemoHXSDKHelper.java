// Stand-in for the chat service's demo UI, kept on the phone (no network).
package com.easemob.chatuidemo;

import android.content.Context;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.applib.model.HXSDKModel;

public class DemoHXSDKHelper extends HXSDKHelper {
    private final UserProfileManager userProfileManager = new UserProfileManager();

    public static DemoHXSDKHelper getInstance() {
        return (DemoHXSDKHelper) HXSDKHelper.getInstance();
    }

    @Override
    protected HXSDKModel createModel(Context context) {
        return new DemoHXSDKModel(context);
    }

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }
}
