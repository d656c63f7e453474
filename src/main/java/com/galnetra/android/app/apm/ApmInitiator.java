package com.galnetra.android.app.apm;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.android.dingtalk.anrcanary.base.utils.ACUtils;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.intl.android.apps.poseidon.app.boottask.anrcanary.ANRCanaryStatisticTask;

/**
 * Starts launch monitoring: the cold start runs from the application's creation to the first
 * screen shown, and is reported once as the "appLaunch" event. ANRs the ANR canary kept on disk
 * in earlier runs are reported now (ANRCanaryStatisticTask).
 */
public class ApmInitiator {

    private volatile long launchCost = -1;

    public void executeApmInit(final Application application, final RuntimeContext runtimeContext,
                               final long applicationCreateTime) {
        ACUtils.init(application);
        ANRCanaryStatisticTask.init();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                application.unregisterActivityLifecycleCallbacks(this);
                if (applicationCreateTime <= 0) {
                    return;
                }
                launchCost = System.currentTimeMillis() - applicationCreateTime;
                TrackMap map = new TrackMap("cost", String.valueOf(launchCost));
                map.addMap("page", activity.getClass().getSimpleName());
                map.addMap("version", runtimeContext.getVersionName());
                MonitorTrackInterface.getInstance().sendCustomEvent("appLaunch", map);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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
            }
        });
    }

    /** ms from the application's creation to the first screen; -1 until then. */
    public long getLaunchCost() {
        return launchCost;
    }
}
