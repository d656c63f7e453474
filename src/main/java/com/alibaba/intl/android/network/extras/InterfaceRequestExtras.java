package com.alibaba.intl.android.network.extras;

/**
 * Marks the holders of the default request parameters.
 */
public interface InterfaceRequestExtras {
}
