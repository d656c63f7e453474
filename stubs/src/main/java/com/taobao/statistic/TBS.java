// Stand-in for the legacy TBS user-tracking facade: page button clicks and custom events go to the
// UT analytics stand-in (com.ut.mini).
package com.taobao.statistic;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * commitEvent names its hit by String.valueOf(arg1), ignores eventId, arg2 and arg3, and keeps
 * only "key=value" entries with a non-empty key; buttonClicked sends a control hit with an empty
 * page.
 */
public class TBS {
    public static class Page {
        public static void buttonClicked(String name) {
            UTAnalytics.getInstance().getDefaultTracker().send(new UTHitBuilders.UTControlHitBuilder("", name).build());
        }
    }

    public static class Ext {
        public static void commitEvent(String page, int eventId, Object arg1, Object arg2, Object arg3, String... kvs) {
            UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(String.valueOf(arg1));
            builder.setEventPage(page);
            Map<String, String> map = new HashMap<>();
            if (kvs != null) {
                for (String kv : kvs) {
                    int eq = kv == null ? -1 : kv.indexOf('=');
                    if (eq > 0) {
                        map.put(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                }
            }
            builder.setProperties(map);
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
        }

        public static void commitEventEnd(String eventName, Properties properties) {
            UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(eventName);
            Map<String, String> map = new HashMap<>();
            if (properties != null) {
                for (String key : properties.stringPropertyNames()) {
                    map.put(key, properties.getProperty(key));
                }
            }
            builder.setProperties(map);
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
        }
    }
}
