package com.alibaba.android.intl.accs.interfaces;

import android.content.Context;

/**
 * Receives ACCS data that carries a tag header (and no business type).
 */
public interface AccsTagListener {
    void onAccsDataArrived(Context context, String userId, Object tag, String dataId, byte[] data);
}
