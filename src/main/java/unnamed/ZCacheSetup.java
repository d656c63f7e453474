package unnamed;

import android.content.Context;

import com.taobao.zcache.ZCache;
import com.taobao.zcache.ZCacheConfig;

/**
 * Starts ZCache (offline web packages) and gives it where package configs and zips come from.
 */
public class ZCacheSetup {
    private static volatile ZCacheConfig config;

    public static void init(Context context) {
        ZCache.init(context == null ? null : context.getApplicationContext());
    }

    public static void setConfig(ZCacheConfig zCacheConfig) {
        config = zCacheConfig;
    }

    public static ZCacheConfig getConfig() {
        return config;
    }
}
