package com.alibaba.intl.android.toastcompat.dpltoast.lifecycle;

import android.view.WindowManager;

import com.alibaba.intl.android.toastcompat.dpltoast.impl.CustomToastImpl;

/**
 * Links a window toast to its activity's lifecycle and gives it the activity's window manager.
 */
public interface IWindowLifecycleMonitor {

    void register(CustomToastImpl customToast);

    void unregister();

    WindowManager getWindowManager();
}
