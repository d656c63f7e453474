package unnamed;

import com.taobao.zcache.Environment;

/**
 * What the offline-package cache (ZCache) is set up with: the server environment (0 release,
 * 1 pre-release, 2 daily/debug), the debug switch, optional config and package URL prefixes and
 * update interval, and the app's key, version and channel.
 */
public class ZCacheSetupParams {
    public int env;
    public boolean debug;
    public String configPrefixRelease;
    public String zipPrefixRelease;
    public int configUpdateInterval;
    public String appKey;
    public String appVersion;
    public String channel;

    public static Environment toEnv(int env) {
        switch (env) {
            case 1:
                return Environment.PreRelease;
            case 2:
                return Environment.Debug;
            default:
                return Environment.Release;
        }
    }
}
