/*
 * Contract for attaching a ToastWindow to a lifecycle source, detaching it again, and getting a
 * WindowManager.
 */
package com.galnetra.android.toast.lifecycle;

import android.view.WindowManager;

import unnamed.ToastWindow;

public interface IWindowLifecycleMonitor {

    void register(ToastWindow customToastImpl);

    void unregister();

    WindowManager getWindowManager();
}
