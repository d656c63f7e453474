/*
 * Applies ZCache setup parameters through ZCacheBridge in a fixed order: environment and debug
 * flag first, then an optional config, and setup with app key, version and channel last.
 */
package unnamed;

import com.taobao.zcache.ZCacheConfig;

@Deprecated
public class ZCacheInitializer {
    public static void configure(ZCacheSetupParams params) {
        ZCacheBridge.setEnv(ZCacheSetupParams.toEnv(params.env));
        ZCacheBridge.setDebug(params.debug);
        // A config is built only when a release prefix is set or the update interval is positive;
        // otherwise setConfig is not called.
        if (params.configPrefixRelease != null || params.zipPrefixRelease != null || params.configUpdateInterval > 0) {
            ZCacheConfig config = new ZCacheConfig();
            config.configPrefixRelease = params.configPrefixRelease;
            config.zipPrefixRelease = params.zipPrefixRelease;
            config.configUpdateInterval = params.configUpdateInterval;
            ZCacheBridge.setConfig(config);
        }
        ZCacheBridge.setup(params.appKey, params.appVersion, params.channel);
    }

    public static void reset() {
        // Calls setup with app key, version and channel all null.
        ZCacheBridge.setup(null, null, null);
    }

    public static void initialize() {
    }
}
