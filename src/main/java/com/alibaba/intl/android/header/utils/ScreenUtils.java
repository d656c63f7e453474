/*
 * Converts dp to pixels and reports screen size and density from the system-wide display metrics,
 * so none of these needs a context. Only the status and navigation bar heights take one, because
 * they are read from its resources by looking up the framework dimen of that name.
 */
package com.alibaba.intl.android.header.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Screen metrics and dp conversions read from the system display metrics, so callers need no context
 * except for the bar heights, which come from the framework dimens.
 */
public class ScreenUtils {

    public static float getDeviceDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dp2pixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 5dp gives 13.75 and so 14 px.
     */
    public static int dp2px(float dp) {
        return Math.round(dp2pixel(dp));
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getFrameworkDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getFrameworkDimen(context, "navigation_bar_height");
    }

    private static int getFrameworkDimen(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 for an unknown name, so a missing dimen gives a height of 0
        // instead of an exception.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
