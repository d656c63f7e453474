package com.alibaba.android.sourcingbase.framework.startup;

/**
 * The launch type of this process, recorded once by the first page that knows it (for example a
 * share entry).
 */
public class StartupRecord {
    private static volatile String sLauncherSysType;

    public static String getLauncherSysType() {
        return sLauncherSysType;
    }

    public static void setLauncherSysType(String launcherSysType) {
        sLauncherSysType = launcherSysType;
    }
}
