package com.alibaba.intl.core.compat;

import android.content.Context;

/**
 * Storage rules of the app: set once at start. With target SDK 30 rules on, files are picked and
 * saved through the system's document and media APIs instead of raw storage paths.
 */
public class EnvironmentCompat {

    private static boolean sEnableTargetSDK30;
    private static String sFileProviderAuthority;

    public static void init(Context context, boolean enableTargetSDK30, String fileProviderAuthority) {
        sEnableTargetSDK30 = enableTargetSDK30;
        sFileProviderAuthority = fileProviderAuthority;
    }

    public static boolean isEnableTargetSDK30() {
        return sEnableTargetSDK30;
    }
}
