/*
 * Sends two monitor events about entering the foreground: the class of the first activity shown at
 * startup, and each switch to the foreground with the launch context that brought the app there.
 */
package com.alibaba.intl.android.tc.util;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;

import com.alibaba.intl.android.tc.flowin.TcLaunchContext;

/**
 * Tracking of how the app comes to the foreground.
 */
public class TcTracker {

    public static void trackStartupFirstActivity(Activity activity) {
        // A null activity is sent as an empty class name rather than failing.
        MonitorTrackInterface.getInstance().sendCustomEvent("TcStartupFirstActivity",
                new TrackMap("activity", activity == null ? "" : activity.getClass().getName()));
    }

    public static void trackSwitchForeground(TcLaunchContext launchContext, Activity activity,
                                             boolean isColdStart, long switchForegroundTimes) {
        TrackMap trackMap = new TrackMap();
        // launchContext must not be null: its flow type, URL, uuid and start type are read
        // directly.
        trackMap.addMap("flowType", launchContext.flowType);
        trackMap.addMap("url", launchContext.flowInUrl);
        trackMap.addMap("uuid", launchContext.uuid);
        trackMap.addMap("startType", launchContext.startType);
        trackMap.addMap("activity", activity == null ? "" : activity.getClass().getName());
        trackMap.addMap("isColdStart", isColdStart);
        // The count is passed through as given; counting the switches is the caller's job.
        trackMap.addMap("switchForegroundTimes", switchForegroundTimes);
        MonitorTrackInterface.getInstance().sendCustomEvent("TcSwitchForeground", trackMap);
    }
}
