package com.alibaba.android.intl.hybrid.interfaces;

import android.content.Intent;

/**
 * Receives the hosting activity's result for a Google Pay sheet; returns true when it took the
 * result.
 */
public interface IGooglePaymentCallback {
    boolean callback(int requestCode, int resultCode, Intent data);
}
