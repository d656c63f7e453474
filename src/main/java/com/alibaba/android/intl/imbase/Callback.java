package com.alibaba.android.intl.imbase;

/**
 * Gets the one result of an asynchronous IM call.
 */
public interface Callback<T> {

    void onResult(T result);
}
