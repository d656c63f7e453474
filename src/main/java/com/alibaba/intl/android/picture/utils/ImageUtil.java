package com.alibaba.intl.android.picture.utils;

import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Image helpers.
 */
public class ImageUtil {

    /** {width, height} of the screen in pixels; from the system metrics when app is null. */
    public static int[] getScreenSize(Application app) {
        DisplayMetrics metrics = app != null ? app.getResources().getDisplayMetrics()
            : Resources.getSystem().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
