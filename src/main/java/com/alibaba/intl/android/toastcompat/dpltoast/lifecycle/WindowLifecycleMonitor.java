/*
 * Ties a toast's visibility to one activity. register keeps only a weak reference to the toast and
 * subscribes this object to activity lifecycle callbacks: from API 29 on the activity itself, and
 * before that on the Application, which reports every activity, so each callback first checks that
 * the activity is the monitored one. Pausing that activity cancels the toast. Destroying it
 * cancels the toast, unregisters, and drops the activity. After that, getWindowManager returns
 * null.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.toastcompat.dpltoast.impl.CustomToastImpl;

import java.lang.ref.WeakReference;

/**
 * 监听Activity的生命周期，在页面退出的时候取消吐司显示
 *
 */
public class WindowLifecycleMonitor implements IWindowLifecycleMonitor, Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so holding the monitor does not keep a dismissed toast alive; each use re-reads get()
     * because it may be cleared at any time.
     */
    private WeakReference<CustomToastImpl> mCustomToastImpl;
    private Activity mActivity;
    /**
     * Guards against subscribing twice: repeated register calls only replace the toast reference.
     */
    private boolean isRegistered;

    public WindowLifecycleMonitor(Activity activity){
        this.mActivity = activity;
    }

    /**
     * Returns null both before any activity is set and after destruction, so callers must handle
     * null before adding toast windows.
     */
    @Override
    public WindowManager getWindowManager() {
        if (mActivity != null) {// 判空
            if(mActivity.isDestroyed()){
                return null;
            }
            return mActivity.getWindowManager();
        } else {
            return null;
        }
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
        // Identity check is needed because before API 29 the Application reports pauses of every
        // activity, not only this one.
        if (mActivity == activity) {
            if (mCustomToastImpl != null && mCustomToastImpl.get() != null) {
                mCustomToastImpl.get().cancel();
            }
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
        if (mCustomToastImpl != null && mCustomToastImpl.get() != null) {
            mCustomToastImpl.get().cancel();
        }
        // Must run before mActivity is cleared, since unregister reaches the registration target
        // through mActivity and skips it when that is null.
        unregister();// 注销
        mActivity = null;
    }

    @Override
    public void register(CustomToastImpl cancelDisplay) {
        mCustomToastImpl = new WeakReference<>(cancelDisplay);
        if (!isRegistered && mActivity != null) {// 注册
            if (Build.VERSION.SDK_INT >= 29) {
                mActivity.registerActivityLifecycleCallbacks(this);
            } else {// 适配android Q 以前的版本
                mActivity.getApplication().registerActivityLifecycleCallbacks(this);
            }
            isRegistered = true;
        }
    }

    @Override
    public void unregister() {// 注销
        // Cleared first, so even when nothing was registered, later lifecycle callbacks find no
        // toast to cancel.
        mCustomToastImpl = null;
        if (isRegistered && mActivity != null) {
            if (Build.VERSION.SDK_INT >= 29) {
                mActivity.unregisterActivityLifecycleCallbacks(this);
            } else {// 适配android Q 以前的版本
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
            isRegistered = false;
        }
    }
}
