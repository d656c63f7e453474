package com.alibaba.intl.android.apps.poseidon.app.util;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;

/**
 * On old systems (Android 9 and below) watches the process for memory trouble: the trim levels
 * the system sends are logged, and the last one kept.
 */
public class BlackCodeObserver {

    private static final String TAG = "BlackCodeObserver";
    private static volatile int sLastTrimLevel = -1;

    public static void start(Application application) {
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                sLastTrimLevel = level;
                Log.w(TAG, "trim memory level " + level);
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
        });
    }

    public static int getLastTrimLevel() {
        return sLastTrimLevel;
    }
}
