package com.alibaba.android.intl.crash;

/**
 * What a crash report is stamped with: the app key, version, build and app id.
 */
public class CrashParameter {
    public final String appKey;
    public final String appVersion;
    public final String buildId;
    public final String appId;
    public final boolean debug;
    public boolean enableCatchNativeException;

    public CrashParameter(String appKey, String appVersion, boolean catchNative, String buildId,
                          boolean debug, String appId) {
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.enableCatchNativeException = catchNative;
        this.buildId = buildId;
        this.debug = debug;
        this.appId = appId;
    }
}
