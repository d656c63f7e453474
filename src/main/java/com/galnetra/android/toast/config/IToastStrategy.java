/*
 * The toast backend: set up foreground-activity tracking first, then create, show and cancel
 * toasts through it.
 */
package com.galnetra.android.toast.config;

import android.app.Application;

import com.galnetra.android.toast.style.IToastStyle;

import unnamed.ToastConfig;

/**
 * How toasts are created, shown and cancelled.
 */
public interface IToastStrategy {

    void initForegroundActivityManager(Application application);

    IToast createToast(IToastStyle<?> style);

    void showToast(ToastConfig config);

    void cancelToast();
}
