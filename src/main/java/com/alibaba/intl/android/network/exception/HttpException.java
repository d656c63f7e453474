/*
 * Four constructors mirroring Exception's: none, message, cause, or both; each passes straight to
 * the superclass.
 */
package com.alibaba.intl.android.network.exception;

/**
 * A failed plain HTTP request.
 */
public class HttpException extends Exception {

    public HttpException() {
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
