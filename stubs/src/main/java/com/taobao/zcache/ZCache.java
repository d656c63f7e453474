// Stand-in for the ZCache offline-package SDK entry (com.taobao.zcache.ZCache): with no package
// server there are no packages to fetch; init keeps the application context, and the set-up calls
// keep the environment, debug switch, config and app identity they are given.
package com.taobao.zcache;

import android.content.Context;

public final class ZCache {
    private static volatile Context context;

    private static volatile Environment env = Environment.Release;
    private static volatile boolean debug;
    private static volatile ZCacheConfig config;
    private static volatile String[] app;

    private ZCache() {
    }

    public static void setEnv(Environment environment) {
        env = environment;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setConfig(ZCacheConfig zCacheConfig) {
        config = zCacheConfig;
    }

    public static void setup(String appKey, String appVersion, String channel) {
        app = new String[]{appKey, appVersion, channel};
    }

    public static void init(Context ctx) {
        context = ctx;
    }
}
