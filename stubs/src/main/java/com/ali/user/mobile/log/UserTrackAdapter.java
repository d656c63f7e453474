// Stand-in for the login SDK's UserTrackAdapter: its tracking events go to the UT analytics
// stand-in (com.ut.mini), as custom events (page, event id, args, properties) or control clicks.
package com.ali.user.mobile.log;

import android.app.Activity;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Every overload ends in a hit built and sent through the default tracker; the shorter sendUT and
 * sendControlUT forms pass null for the args they leave out, and sendUT copies the Properties into
 * a new map, which is empty when none are given.
 */
public class UserTrackAdapter {

    public static void sendUT(String page, String eventName, Properties properties) {
        sendUT(page, eventName, null, null, properties);
    }

    public static void sendUT(String page, String eventName, String arg1, Properties properties) {
        sendUT(page, eventName, arg1, null, properties);
    }

    public static void sendUT(String page, String eventName, String arg1, String arg2, Properties properties) {
        UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(eventName);
        builder.setEventPage(page);
        builder.setProperty(UTHitBuilders.FIELD_ARG1, arg1);
        builder.setProperty(UTHitBuilders.FIELD_ARG2, arg2);
        builder.setProperties(toMap(properties));
        UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
    }

    public static void sendControlUT(String page, String controlName) {
        sendControlUT(page, controlName, null, null, null);
    }

    public static void sendControlUT(String page, String controlName, String arg1, String arg2, Map<String, String> properties) {
        UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(page, controlName);
        builder.setProperty(UTHitBuilders.FIELD_ARG1, arg1);
        builder.setProperty(UTHitBuilders.FIELD_ARG2, arg2);
        builder.setProperties(properties);
        UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
    }

    /** Names the page the activity shows (with its properties) for page tracking. */
    public static void updatePageName(Activity activity, String pageName, Map<String, String> properties) {
        UTAnalytics.getInstance().getDefaultTracker().updatePageName(activity, pageName);
        if (properties != null) {
            UTAnalytics.getInstance().getDefaultTracker().updatePageProperties(activity, properties);
        }
    }

    public static void skipPage(Activity activity) {
    }

    public static void pageDisAppear(Activity activity) {
    }

    private static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new HashMap<>();
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                map.put(key, properties.getProperty(key));
            }
        }
        return map;
    }
}
