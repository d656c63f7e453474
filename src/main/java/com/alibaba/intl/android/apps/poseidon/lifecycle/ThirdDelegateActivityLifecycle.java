package com.alibaba.intl.android.apps.poseidon.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity-lifecycle callback that hands every event to the callbacks registered with it, in
 * registration order (and so can be replayed by ActivityPlayBackManager). It takes callbacks only
 * once it is itself registered with the application; before that they go to the system.
 */
public class ThirdDelegateActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final ThirdDelegateActivityLifecycle INSTANCE = new ThirdDelegateActivityLifecycle();

    private final List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();
    private volatile boolean attached;

    public static ThirdDelegateActivityLifecycle getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when this delegate keeps the callback; false when the application must register
     * it itself (this delegate, or any callback before the delegate is registered).
     */
    public boolean registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        if (callback == this) {
            attached = true;
            return false;
        }
        if (!attached || callback == null) {
            return false;
        }
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
        return true;
    }

    public boolean unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        synchronized (callbacks) {
            return callbacks.remove(callback);
        }
    }

    private Application.ActivityLifecycleCallbacks[] snapshot() {
        synchronized (callbacks) {
            return callbacks.toArray(new Application.ActivityLifecycleCallbacks[0]);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks callback : snapshot()) {
            callback.onActivityDestroyed(activity);
        }
    }
}
