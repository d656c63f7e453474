/*
 * Converts dp to pixels with the system display density, rounding half up; 10 dp at density 2.75
 * gives 28.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.util;

import android.content.res.Resources;

/**
 * Sizes for the toasts.
 */
public class DPLToastUtil {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
