package com.alibaba.android.intl.accs.interfaces;

import android.content.Context;

/**
 * Receives ACCS data that carries a business type header.
 */
public interface AccsBusinessDataListener {
    void onBusinessDataArrived(Context context, String serviceId, Object businessType, String dataId, byte[] data, String userId);
}
