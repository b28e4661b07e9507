// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onProgress(int progress, String status);

    void onError(int code, String message);
}
