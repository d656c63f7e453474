// Stand-in for the UT analytics SDK: builders of one log record (a hit) as a string map.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static final String FIELD_PAGE = "PAGE";
    public static final String FIELD_EVENT_ID = "EVENTID";
    public static final String FIELD_ARG1 = "ARG1";
    public static final String FIELD_ARG2 = "ARG2";
    public static final String FIELD_ARG3 = "ARG3";

    public static class UTHitBuilder {
        protected final Map<String, String> hit = new HashMap<>();

        public UTHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        hit.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return this;
        }

        public UTHitBuilder setProperty(String key, String value) {
            if (key != null && value != null) {
                hit.put(key, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    /** A control (click) on a page: event 2101. */
    public static class UTControlHitBuilder extends UTHitBuilder {
        public UTControlHitBuilder(String pageName, String controlName) {
            setProperty(FIELD_PAGE, pageName);
            setProperty(FIELD_EVENT_ID, "2101");
            setProperty(FIELD_ARG1, pageName + "_" + controlName);
        }
    }

    /** A custom event: event 19999 with the label as ARG1. */
    public static class UTCustomHitBuilder extends UTHitBuilder {
        public UTCustomHitBuilder(String eventLabel) {
            setProperty(FIELD_EVENT_ID, "19999");
            setProperty(FIELD_ARG1, eventLabel);
        }

        public UTCustomHitBuilder setEventPage(String pageName) {
            setProperty(FIELD_PAGE, pageName);
            return this;
        }
    }
}
