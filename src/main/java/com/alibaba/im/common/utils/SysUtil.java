package com.alibaba.im.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app is in the foreground, and listeners told when it goes to the background and
 * comes back. The started activities are counted once the first caller arrives; before an activity
 * has started, the process importance decides.
 */
public class SysUtil {

    public interface AppLifecycleListener {
        void background();

        void foreground();
    }

    private static final List<AppLifecycleListener> sListeners = new CopyOnWriteArrayList<>();
    private static int sStartedCount = -1;
    private static boolean sRegistered;
    private static boolean sVisibleAtRegister;
    private static final Set<Activity> sStarted = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private static boolean isProcessVisible() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isForeground() {
        ensureRegistered();
        if (sStartedCount < 0) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }
        return sStartedCount > 0;
    }

    public static void registerLifecycleListener(AppLifecycleListener listener) {
        ensureRegistered();
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void unregisterLifecycleListener(AppLifecycleListener listener) {
        sListeners.remove(listener);
    }

    private static synchronized void ensureRegistered() {
        if (sRegistered) {
            return;
        }
        android.content.Context context = SourcingBase.getInstance().getApplicationContext();
        if (!(context instanceof Application)) {
            return;
        }
        sRegistered = true;
        sVisibleAtRegister = isProcessVisible();
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                boolean wasBackground = sStartedCount == 0 || (sStartedCount < 0 && !sVisibleAtRegister);
                sStarted.add(activity);
                sStartedCount = Math.max(sStartedCount, 0) + 1;
                if (wasBackground) {
                    for (AppLifecycleListener l : sListeners) {
                        l.foreground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (sStartedCount <= 0 || !sStarted.remove(activity)) {
                    // An activity started before registering stops with none counted: the next
                    // start may come back from the background.
                    if (sStartedCount < 0) {
                        sVisibleAtRegister = false;
                    }
                    return;
                }
                sStartedCount--;
                if (sStartedCount == 0) {
                    for (AppLifecycleListener l : sListeners) {
                        l.background();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
