/*
 * Parameterless callback run once a fetch, such as a debug reload, finishes.
 */
package com.alibaba.android.intl.dp.utils;

public interface FetchCallback {
    void call();
}
