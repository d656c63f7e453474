/*
 * Sets a view's background drawable, and does nothing when the view is null.
 */
package com.alibaba.intl.android.material.dialog.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Small helpers for dialog views.
 */
public class DialogUtils {

    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }
}
