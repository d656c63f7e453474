package com.alibaba.intl.core.compat;

import android.content.Context;
import android.os.Environment;

import java.io.File;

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

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static File getExternalStoragePublicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }
}
