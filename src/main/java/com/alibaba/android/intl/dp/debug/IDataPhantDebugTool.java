package com.alibaba.android.intl.dp.debug;

import com.alibaba.android.intl.dp.utils.FetchCallback;

/**
 * Debug actions on the A/B client.
 */
public interface IDataPhantDebugTool {
    /** Downloads every config again, whatever version is cached; the callback runs once all are in. */
    void reload(FetchCallback callback);
}
