// Stand-in for the login SDK's StringUtil: whether an app (by package name) is installed.
package com.ali.user.mobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class StringUtil {
    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
