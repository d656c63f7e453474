package unnamed;

import com.taobao.zcache.Environment;
import com.taobao.zcache.ZCache;
import com.taobao.zcache.ZCacheConfig;

import java.util.List;

/**
 * Hands the offline-package cache its set-up (ZCacheInitializer) and the refreshed package list
 * (AscZCacheWorkManager) through the ZCache entry.
 */
public class ZCacheBridge {

    public static void setEnv(Environment env) {
        ZCache.setEnv(env);
    }

    public static void setDebug(boolean debug) {
        ZCache.setDebug(debug);
    }

    public static void setConfig(ZCacheConfig config) {
        ZCache.setConfig(config);
    }

    public static void setup(String appKey, String appVersion, String channel) {
        ZCache.setup(appKey, appVersion, channel);
    }

    public static void updatePackages(List<String> packages) {
        ZCache.updatePackages(packages);
    }
}
