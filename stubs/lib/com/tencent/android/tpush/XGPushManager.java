// Stand-in for XG push's XGPushManager: there is no push service, so registration always fails.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    public static final int ERROR_NO_SERVICE = -1;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (callback != null) {
            callback.onFail(null, ERROR_NO_SERVICE, "no push service is reachable");
        }
    }
}
