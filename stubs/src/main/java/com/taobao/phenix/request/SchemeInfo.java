// Stand-in for the Phenix image SDK's url scheme parsing; only the "res://<id>" resource form is parsed.
package com.taobao.phenix.request;

public class SchemeInfo {

    private static final String RES_SCHEME = "res://";

    public int resId;

    public static String wrapRes(int resId) {
        return RES_SCHEME + resId;
    }

    /** The parsed url; resId stays 0 for urls other than "res://<id>". */
    public static SchemeInfo parse(String url) {
        SchemeInfo info = new SchemeInfo();
        if (url != null && url.startsWith(RES_SCHEME)) {
            try {
                info.resId = Integer.parseInt(url.substring(RES_SCHEME.length()));
            } catch (NumberFormatException ignored) {
                // not a resource id
            }
        }
        return info;
    }
}
