package com.galnetra.android.toast.lifecycle;

/**
 * The foreground-activity tracker of the toast library, under the name this package uses: both
 * toast packages share the one tracker.
 */
public final class ForegroundActivityManager {

    private ForegroundActivityManager() {
    }

    public static com.alibaba.intl.android.toastcompat.dpltoast.lifecycle.ForegroundActivityManager getInstance() {
        return com.alibaba.intl.android.toastcompat.dpltoast.lifecycle.ForegroundActivityManager.getInstance();
    }
}
