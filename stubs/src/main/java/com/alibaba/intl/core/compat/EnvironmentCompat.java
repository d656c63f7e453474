// Stand-in for the compat library's EnvironmentCompat: storage locations and the scoped-storage
// switch (target SDK 30 rules), from android.os.Environment and the app's own files.
package com.alibaba.intl.core.compat;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class EnvironmentCompat {
    private static Context sContext;
    private static boolean sEnableTargetSdk30;
    private static String sFileProviderAuthority;

    public static void init(Context context, boolean enableTargetSdk30, String fileProviderAuthority) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sEnableTargetSdk30 = enableTargetSdk30;
        sFileProviderAuthority = fileProviderAuthority;
    }

    /** Scoped storage rules apply: the app keeps to its own folders from Android 10 on. */
    public static boolean isEnableTargetSDK30() {
        return sEnableTargetSdk30;
    }

    public static String getFileProviderAuthority() {
        return sFileProviderAuthority;
    }

    /** Under scoped storage (Android 10+) the app's own folder of that type; else the public one. */
    public static File getExternalStoragePublicDirectory(String type) {
        if (sEnableTargetSdk30 && sContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return sContext.getExternalFilesDir(type);
        }
        return Environment.getExternalStoragePublicDirectory(type);
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }
}
