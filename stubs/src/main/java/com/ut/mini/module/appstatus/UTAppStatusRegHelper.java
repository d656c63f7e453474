// Stand-in for the UT analytics SDK's app-status registry: registered callbacks get the
// application's activity lifecycle, and onSwitchForeground / onSwitchBackground when the count
// of started activities leaves or reaches zero. The application is the process's current one.
package com.ut.mini.module.appstatus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UTAppStatusRegHelper {
    private static final List<UTAppStatusCallbacks> CALLBACKS = new CopyOnWriteArrayList<>();
    private static Application attachedTo;
    private static int startedActivities;

    private UTAppStatusRegHelper() {
    }

    public static void registerAppStatusCallbacks(UTAppStatusCallbacks callbacks) {
        if (callbacks == null) {
            return;
        }
        attach();
        if (!CALLBACKS.contains(callbacks)) {
            CALLBACKS.add(callbacks);
        }
    }

    public static void unRegisterAppStatusCallbacks(UTAppStatusCallbacks callbacks) {
        CALLBACKS.remove(callbacks);
    }

    private static synchronized void attach() {
        Application app = currentApplication();
        if (app == null || app == attachedTo) {
            return;
        }
        attachedTo = app;
        startedActivities = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivityCreated(activity, state);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                boolean toForeground = startedActivities++ == 0;
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivityStarted(activity);
                if (toForeground) {
                    for (UTAppStatusCallbacks c : CALLBACKS) c.onSwitchForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities = Math.max(0, startedActivities - 1);
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivityStopped(activity);
                if (startedActivities == 0) {
                    for (UTAppStatusCallbacks c : CALLBACKS) c.onSwitchBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivitySaveInstanceState(activity, state);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (UTAppStatusCallbacks c : CALLBACKS) c.onActivityDestroyed(activity);
            }
        });
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
