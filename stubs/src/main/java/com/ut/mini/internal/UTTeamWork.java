// Stand-in for the UT analytics SDK team-work switches: session id, exposure tracking per activity, real-time debug.
package com.ut.mini.internal;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class UTTeamWork {

    private static final UTTeamWork INSTANCE = new UTTeamWork();

    private final String utsid = UUID.randomUUID().toString();
    private final Set<Activity> exposureActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Map<String, String> realTimeDebugConfig;

    public static UTTeamWork getInstance() {
        return INSTANCE;
    }

    public String getUtsid() {
        return utsid;
    }

    /** Returns whether exposure tracking was newly started for the activity. */
    public synchronized boolean startExpoTrack(Activity activity) {
        return activity != null && exposureActivities.add(activity);
    }

    /** Returns whether exposure tracking had been on for the activity. */
    public synchronized boolean stopExpoTrack(Activity activity) {
        return activity != null && exposureActivities.remove(activity);
    }

    public void turnOnRealTimeDebug(Map<String, String> config) {
        realTimeDebugConfig = config;
    }
}
