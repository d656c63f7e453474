/*
 * Registers activity-lifecycle callbacks for test runs: one keeps the screen on for each created
 * activity, the other logs each created activity whose app language does not start with the device
 * language. Both extend SimpleCallbacks and override only onActivityCreated; each init call
 * registers a new callback, so calling one twice acts twice.
 */
package com.alibaba.intl.android.apps.poseidon.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.intl.android.i18n.base.LanguageInterface;

/**
 * Support for automatic test runs: monkey runs keep the screen of each page on, and the i18n
 * monitor logs every page opened while the app language differs from the device's.
 */
public class AutomaticTestUtil {

    private static final String TAG = "AutomaticTestUtil";

    public static void initAutomaticTestEnvironment(Application application) {
        application.registerActivityLifecycleCallbacks(new SimpleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Set once at creation on the activity's own window, so no later event has to
                // repeat it.
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void initI18NMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(new SimpleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LanguageInterface languages = LanguageInterface.getInstance();
                String app = languages.getAppLanguageSettingKey();
                String system = languages.getSystemLanguage();
                // A prefix check, so a region variant counts as the same language: app "en_US" on
                // an "en" device logs nothing; a null on either side skips the log.
                if (app != null && system != null && !app.startsWith(system)) {
                    Log.i(TAG, activity.getClass().getSimpleName() + " in " + app + " on a " + system + " device");
                }
            }
        });
    }

    /**
     * Empty bodies for every lifecycle event, so the callbacks above override only the event they
     * use.
     */
    private static class SimpleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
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
        }
    }
}
