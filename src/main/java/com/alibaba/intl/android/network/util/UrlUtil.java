package com.alibaba.intl.android.network.util;

import android.net.Uri;

import java.util.Map;

/**
 * URL building of the plain HTTP channel.
 */
public class UrlUtil {

    /**
     * Appends the parameters, encoded, to the URL's query (after any query it already has).
     */
    public static String buildGetUrl(String url, Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
