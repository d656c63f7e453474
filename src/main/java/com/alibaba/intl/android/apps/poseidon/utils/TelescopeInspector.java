/*
 * Measures, per activity, the uptime milliseconds from onActivityCreated to the first
 * onActivityResumed after it, once initTelescope has been called with enable true. The registered
 * lifecycle callback keeps each creation time in a map keyed by the activity instance. A resume
 * takes that entry out and stores the cost under the activity's class name, and a destroy drops
 * the entry if the activity never resumed. Later enabled calls do nothing, and getPageCosts hands
 * out a copy taken under the class lock.
 */
package com.alibaba.intl.android.apps.poseidon.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Page performance inspection: once started, the time from each page's creation to its first
 * resume is measured and logged with the app key and channel.
 */
public class TelescopeInspector {

    private static final String TAG = "TelescopeInspector";
    /**
     * Volatile so isStarted can read it without the lock; it is only written under the class lock
     * in initTelescope.
     */
    private static volatile boolean sStarted;
    /**
     * Guarded by TelescopeInspector.class. A class measured again keeps its first position, and
     * only its value is replaced.
     */
    private static final Map<String, Long> sPageCosts = new LinkedHashMap<>();

    public static synchronized void initTelescope(Application application, boolean enable,
                                                  final String appKey, final String channel) {
        // A disabled call leaves sStarted false, so a later call with enable true can still
        // register the callbacks.
        if (!enable || sStarted) {
            return;
        }
        sStarted = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Weak keys stop this map from keeping an activity alive on their own.
            private final Map<Activity, Long> created = new java.util.WeakHashMap<>();

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                created.put(activity, SystemClock.uptimeMillis());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Removing the entry makes only the first resume after creation count; a resume
                // after a pause finds null and is skipped.
                Long start = created.remove(activity);
                if (start != null) {
                    // Example: created at uptime 1000, resumed at 1350, so the cost is 350 ms.
                    long cost = SystemClock.uptimeMillis() - start;
                    synchronized (TelescopeInspector.class) {
                        sPageCosts.put(activity.getClass().getName(), cost);
                    }
                    Log.i(TAG, activity.getClass().getSimpleName() + " shown in " + cost + "ms ["
                            + appKey + "/" + channel + "]");
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears the entry of an activity destroyed before it ever resumed.
                created.remove(activity);
            }
        });
    }

    public static boolean isStarted() {
        return sStarted;
    }

    /** The last measured time to show, per page class. */
    public static synchronized Map<String, Long> getPageCosts() {
        return new LinkedHashMap<>(sPageCosts);
    }
}
