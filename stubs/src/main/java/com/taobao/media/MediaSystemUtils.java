// Stand-in for the Taobao media SDK's process-wide settings.
package com.taobao.media;

import android.app.Application;

public class MediaSystemUtils {
    public static Application sApplication;
    public static boolean sIsApkDebug;
}
