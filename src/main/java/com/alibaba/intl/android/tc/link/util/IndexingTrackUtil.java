/*
 * Sends custom monitor events for app-link launches: a startup snapshot, a first-launch event sent
 * once per install with its channel, and one event per interception with the chosen rule. Only
 * trackFirstLaunch keeps state, a preference flag.
 */
package com.alibaba.intl.android.tc.link.util;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;

import com.alibaba.android.sourcingbase.framework.startup.StartupContext;
import com.alibaba.intl.android.tc.interceptor.pojo.IndexingRule;

import unnamed.PreferenceHelper;

/**
 * Tracking of app-link (indexing) launches.
 */
public class IndexingTrackUtil {

    /**
     * Preference key of the flag marking the first-launch event as sent; once the preference is
     * gone, for example after app data is cleared, the event is sent again.
     */
    private static final String KEY_INDEXING_FIRST_LAUNCH = "key_tc_indexing_first_launch";

    public static void logStartup(Context context, StartupContext startupContext) {
        TrackMap trackMap = new TrackMap();
        // String.valueOf writes "null" for a missing startup context instead of throwing.
        trackMap.addMap("startupContext", String.valueOf(startupContext));
        MonitorTrackInterface.getInstance().sendCustomEvent("AppIndexingStartup", trackMap);
    }

    /**
     * The first app-link launch of the install is sent once, with its channel.
     */
    public static void trackFirstLaunch(String channel) {
        Context context = com.alibaba.android.sourcingbase.SourcingBase.getInstance().getApplicationContext();
        if (PreferenceHelper.getBoolean(context, KEY_INDEXING_FIRST_LAUNCH, false)) {
            return;
        }
        // The flag is written before the event goes out, so a failing send is not retried on a
        // later launch.
        PreferenceHelper.putBoolean(context, KEY_INDEXING_FIRST_LAUNCH, true);
        MonitorTrackInterface.getInstance().sendCustomEvent("AppIndexingFirstLaunch", new TrackMap("channel", channel));
    }

    public static void trackByIntercept(String channel, String uri, String target, IndexingRule rule) {
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("channel", channel);
        trackMap.addMap("url", uri);
        trackMap.addMap("target", target);
        // The rule goes in through its toString (channel, source pattern, destination path), or as
        // "null" when there is no rule.
        trackMap.addMap("rule", String.valueOf(rule));
        MonitorTrackInterface.getInstance().sendCustomEvent("AppIndexingIntercept", trackMap);
    }
}
