// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    private final int errorCode;

    public EaseMobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
