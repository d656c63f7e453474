package com.alibaba.intl.android.kpswitch.util;

import android.content.Context;

import com.alibaba.intl.android.header.utils.ScreenUtils;

/**
 * Height of the system status bar, for pages that lay themselves out below it.
 */
public final class StatusBarHeightUtil {

    private StatusBarHeightUtil() {
    }

    /** In pixels; 0 without a context. */
    public static int getStatusBarHeight(Context context) {
        return context == null ? 0 : ScreenUtils.getStatusBarHeight(context);
    }
}
