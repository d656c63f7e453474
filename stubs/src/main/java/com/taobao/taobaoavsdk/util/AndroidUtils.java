// Stand-in for the Taobao AV SDK's Android helpers.
package com.taobao.taobaoavsdk.util;

import android.content.Context;

public class AndroidUtils {

    /** "true" (any case) is true; anything else, null included, is false. */
    public static boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value);
    }

    /** Appends the builder's query text to the URL (with ? or &); the URL as it is when there is none. */
    public static String appendUri(String uri, StringBuilder query) {
        if (uri == null || query == null || query.length() == 0) return uri;
        String q = query.charAt(0) == '?' || query.charAt(0) == '&' ? query.substring(1) : query.toString();
        return uri + (uri.contains("?") ? "&" : "?") + q;
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent", "");
    }

    /** Highest CPU frequency in kHz; 0 when it cannot be read. */
    public static int getCpuMaxFreq() {
        return 0;
    }
}
