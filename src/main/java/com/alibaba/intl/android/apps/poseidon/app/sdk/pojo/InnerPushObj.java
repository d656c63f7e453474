package com.alibaba.intl.android.apps.poseidon.app.sdk.pojo;

/**
 * An in-app push as ACCS delivers it (JSON): the banner's text, picture and landing link, the
 * lowest app version code it is meant for, and how long it stays on screen.
 */
public class InnerPushObj {

    /** Shown this long (ms) when the push gives no valid time. */
    public static final int DEFAULT_SHOW_TIME = 5000;

    public String msgId;
    public String title;
    public String content;
    public String imgUrl;
    public String lpUrl;
    public String uuid;
    public String dataId;
    /** Version code the push needs at least, as text; empty for any version. */
    public String supportVersionAndroid;
    /** Display time in ms, as text. */
    public String showTime;

    /** The needed version code; 0 when absent or not a number. */
    public int getSupportVersionAndroidAsIn() {
        return parse(supportVersionAndroid, 0);
    }

    public int getShowTimeAsInt() {
        int time = parse(showTime, DEFAULT_SHOW_TIME);
        return time > 0 ? time : DEFAULT_SHOW_TIME;
    }

    private static int parse(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
