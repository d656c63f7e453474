// Stand-in for the ZCache offline-package SDK entry (com.taobao.zcache.ZCache): with no package
// server there are no packages to fetch; init keeps the application context, and the set-up calls
// keep the environment, debug switch, config and app identity they are given; the package list a
// refresh hands over ("name@version" entries) is kept as the packages to have.
package com.taobao.zcache;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ZCache {
    private static volatile Context context;

    private static volatile Environment env = Environment.Release;
    private static volatile boolean debug;
    private static volatile ZCacheConfig config;
    private static volatile String[] app;
    private static volatile List<String> packages = Collections.emptyList();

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

    /** The packages to have ("name@version"), replacing the list before. */
    public static void updatePackages(List<String> list) {
        packages = Collections.unmodifiableList(new ArrayList<>(list));
    }

    public static List<String> getPackages() {
        return packages;
    }
}
