/*
 * Pluggable toast backend: initForegroundActivityManager runs once with the application, then
 * createToast builds toasts, showToast displays a request and cancelToast hides it.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.config;

import android.app.Application;

import com.alibaba.intl.android.toastcompat.dpltoast.style.IToastStyle;

/**
 * How toasts are created, shown and cancelled.
 */
public interface IToastStrategy {

    void initForegroundActivityManager(Application application);

    IToast createToast(IToastStyle<?> style);

    void showToast(ToastParams params);

    void cancelToast();
}
