/*
 * Ties a toast window to one Activity's lifecycle. register keeps a weak reference to the window
 * and subscribes this object to lifecycle callbacks, and pausing or destroying that Activity hides
 * the window. From Android Q the callbacks are attached to the Activity itself. Before that they
 * go through the Application, which reports every activity, so each handler compares the reported
 * activity with the tracked one. Destruction also unregisters and drops the Activity reference,
 * after which register does nothing and getWindowManager returns null.
 */
package com.galnetra.android.toast.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import unnamed.ToastWindow;

public class WindowLifecycleMonitor implements IWindowLifecycleMonitor, Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so this monitor alone does not keep the window reachable; get() may return null, which
     * both handlers check.
     */
    private WeakReference<ToastWindow> mCustomToastImpl;

    private boolean isRegistered;

    private Activity mActivity;

    public WindowLifecycleMonitor(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void register(ToastWindow customToast) {
        // The window reference is replaced on every call, but isRegistered ensures the callback is
        // added only once.
        mCustomToastImpl = new WeakReference<>(customToast);
        if (!isRegistered && mActivity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mActivity.registerActivityLifecycleCallbacks(this);
            } else {
                mActivity.getApplication().registerActivityLifecycleCallbacks(this);
            }
            isRegistered = true;
        }
    }


    @Override
    public void unregister() {
        mCustomToastImpl = null;
        if (isRegistered && mActivity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mActivity.unregisterActivityLifecycleCallbacks(this);
            } else {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
            isRegistered = false;
        }
    }

    @Override
    public WindowManager getWindowManager() {
        if (mActivity != null) {
            // A destroyed Activity's window manager is not handed out; callers get null, as when
            // the Activity was released.
            if (mActivity.isDestroyed()){
                return null;
            }
            return mActivity.getWindowManager();
        }
        return null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        ToastWindow window = mCustomToastImpl != null ? mCustomToastImpl.get() : null;
        if (mActivity == activity && window != null) {
            window.hide();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (mActivity != activity) {
            return;
        }
        ToastWindow window = mCustomToastImpl != null ? mCustomToastImpl.get() : null;
        if (window != null) {
            window.hide();
        }
        // Unregister runs before mActivity is cleared, because it needs the Activity to reach the
        // right callback registry.
        unregister();
        // With the Activity gone, later register, unregister and getWindowManager calls do nothing
        // or return null.
        mActivity = null;
    }

}
