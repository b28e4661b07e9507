// Stand-in for xUtils 2's HttpException: a failed request (an error status or an I/O failure).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.exceptionCode = 0;
    }

    /** HTTP status of the answer, or 0 when no answer came. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
