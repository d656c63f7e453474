// Stand-in for the media SDK's constants: scheme-relative URLs are completed with https.
package com.alibaba.sdk.android.mediaplayer.utils;

public class ModuleConstantUtil {
    public static String getURLSchema() {
        return "https:";
    }
}
