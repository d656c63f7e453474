/*
 * One process-wide instance receives activity lifecycle callbacks. It keeps a weak reference to
 * the most recently created or resumed activity and clears it when that same activity pauses or is
 * destroyed. register ties the listener to one application at a time, and ToastStrategy reads
 * getForegroundActivity to choose between a window toast and a system toast.
 */
package com.alibaba.intl.android.toastcompat.dpltoast.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in the foreground, so toasts can be shown in its window.
 */
public class ForegroundActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final ForegroundActivityManager sInstance = new ForegroundActivityManager();

    /**
     * Weak so tracking never keeps an activity alive; the getter yields null once it has been
     * collected.
     */
    private WeakReference<Activity> mForegroundActivity;
    private Application mApplication;

    public static ForegroundActivityManager getInstance() {
        return sInstance;
    }

    /** Starts tracking; later calls with the same application do nothing. */
    public synchronized void register(Application application) {
        if (mApplication == application) {
            return;
        }
        // Moving to a different application first drops the old registration, so callbacks never
        // arrive from both.
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public Application getApplication() {
        return mApplication;
    }

    public Activity getForegroundActivity() {
        return mForegroundActivity == null ? null : mForegroundActivity.get();
    }

    public void setForegroundActivity(Activity activity) {
        mForegroundActivity = activity == null ? null : new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on creation too, so a starting activity counts as foreground before it reaches
        // onResume.
        setForegroundActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setForegroundActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Identity check: only the tracked activity clears the field, so an older activity that
        // pauses or is destroyed after a newer one was recorded (A destroyed after B resumed)
        // leaves B in place.
        if (getForegroundActivity() == activity) {
            setForegroundActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (getForegroundActivity() == activity) {
            setForegroundActivity(null);
        }
    }
}
