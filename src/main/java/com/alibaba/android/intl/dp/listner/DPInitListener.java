package com.alibaba.android.intl.dp.listner;

/**
 * Told when the cached experiments are loaded (local) and when the network fetch has finished.
 */
public interface DPInitListener {
    void onInitialized();

    void onLocalInitialized();
}
