package com.alibaba.intl.android.container.base;

/**
 * Receives the result of a container module call (a JS bridge or native API call).
 */
public interface ResultCallback {
    void sendResult(Result result);
}
