package com.alibaba.intl.android.network.exception;

/**
 * A call into a service that failed before or outside the network request.
 */
public class InvokeException extends Exception {

    public InvokeException(String message) {
        super(message);
    }

    public InvokeException(String message, Throwable cause) {
        super(message, cause);
    }
}
