package com.alibaba.intl.android.toastcompat.dpltoast.config;

import com.alibaba.intl.android.toastcompat.dpltoast.style.IToastStyle;

/**
 * One toast request: its text, its duration (Toast.LENGTH_SHORT, LENGTH_LONG, larger values milliseconds;
 * -1 unset), and the strategy and style to use (the defaults when null).
 */
public class ToastParams {

    public CharSequence text;
    public int duration = -1;
    public IToastStyle<?> style;
    public IToastStrategy strategy;
}
