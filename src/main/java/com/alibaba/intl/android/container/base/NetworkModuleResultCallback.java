package com.alibaba.intl.android.container.base;

/** A result callback that takes network module answers as they are, without a second parse. */
public interface NetworkModuleResultCallback extends ResultCallback {
    void sendResult(NetworkModuleResult result);
}
