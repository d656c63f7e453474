/*
 * Owns at most one window toast. showWindow removes any current one, adds the view through the
 * activity's window manager with the constructor's layout params, registers with the lifecycle
 * monitor and schedules mHideRunnable; cancel undoes each step. mShownView alone records whether a
 * view is up.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.impl;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.intl.android.toastcompat.dpltoast.lifecycle.WindowLifecycleMonitor;

/**
 * Shows a toast view in an activity's own window for a while; hidden early when the activity pauses
 * or is destroyed.
 */
public class CustomToastImpl {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final WindowLifecycleMonitor mLifecycleMonitor;
    /**
     * Kept as one instance because removeCallbacks matches by identity; a fresh this::cancel would
     * never match the posted runnable.
     */
    private final Runnable mHideRunnable = this::cancel;
    protected final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
    private View mShownView;

    public CustomToastImpl(Activity activity) {
        mLifecycleMonitor = new WindowLifecycleMonitor(activity);
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable or touchable, so the toast never takes input from the activity beneath; an
        // application window type needs no overlay permission.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    /** Adds view to the window (replacing what this window showed) and hides it after durationMillis. */
    protected void showWindow(View view, int durationMillis) {
        // Cancelling first drops any pending hide and removes a view still up, so the same view is
        // never added twice, which addView rejects.
        cancel();
        WindowManager windowManager = mLifecycleMonitor.getWindowManager();
        // With no window manager or no view nothing is shown, though the previous toast is already
        // gone.
        if (windowManager == null || view == null) {
            return;
        }
        windowManager.addView(view, mParams);
        mShownView = view;
        mLifecycleMonitor.register(this);
        mHandler.postDelayed(mHideRunnable, durationMillis);
    }

    public boolean isShowing() {
        return mShownView != null;
    }

    public void cancel() {
        mHandler.removeCallbacks(mHideRunnable);
        View view = mShownView;
        // Cleared before removal so isShowing is false from here and a second cancel has nothing
        // to remove; unregister runs even when nothing was shown.
        mShownView = null;
        if (view != null) {
            WindowManager windowManager = mLifecycleMonitor.getWindowManager();
            if (windowManager != null) {
                windowManager.removeViewImmediate(view);
            }
        }
        mLifecycleMonitor.unregister();
    }
}
