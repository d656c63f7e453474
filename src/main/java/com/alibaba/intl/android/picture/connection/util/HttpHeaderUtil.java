package com.alibaba.intl.android.picture.connection.util;

import java.util.Map;

/**
 * Request headers of image loads.
 */
public class HttpHeaderUtil {

    public static final String ACCEPT = "Accept";
    private static final String ACCEPT_DEFAULT = "image/webp,image/*,*/*;q=0.8";
    private static final String ACCEPT_AVIF = "image/avif," + ACCEPT_DEFAULT;

    /** An "Accept" value given in the extra data wins; else AVIF is offered first when enabled. */
    public static String getAcceptForHeader(Map<String, ?> extData, boolean enableAvif) {
        if (extData != null && extData.get(ACCEPT) instanceof String) {
            return (String) extData.get(ACCEPT);
        }
        return enableAvif ? ACCEPT_AVIF : ACCEPT_DEFAULT;
    }
}
