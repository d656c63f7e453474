// Stand-in for the UT analytics SDK exposure helpers: a view tagged "ignore" is left out of exposure.
package com.ut.mini.exposure;

import android.view.View;

public class ExposureUtils {

    private static final int IGNORE_TAG_KEY = 0x7f0affff;

    public static void setIgnoreTagForExposureView(View view) {
        if (view != null) {
            view.setTag(IGNORE_TAG_KEY, Boolean.TRUE);
        }
    }

    public static void clearIgnoreTagForExposureView(View view) {
        if (view != null) {
            view.setTag(IGNORE_TAG_KEY, null);
        }
    }
}
