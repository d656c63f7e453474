// Stand-in for the Aliyun player's global settings: the local cache settings are kept, nothing is
// cached as no stand-in player downloads media.
package com.aliyun.player;

public class AliPlayerGlobalSettings {

    static boolean localCacheEnabled;
    static String localCacheDir;
    static long cacheMaxCapacityMB;

    public static void enableLocalCache(boolean enable, int maxBufferMemoryKB, String localCacheDir) {
        localCacheEnabled = enable;
        AliPlayerGlobalSettings.localCacheDir = localCacheDir;
    }

    public static void setCacheFileClearConfig(long expireMin, long maxCapacityMB, long freeStorageMB) {
        cacheMaxCapacityMB = maxCapacityMB;
    }

    public interface OnGetBackupUrlCallback {
        String getBackupUrlCallback(int oriBizScene, int oriCodecType, String originalUrl);
    }

    static OnGetBackupUrlCallback backupUrlCallback;

    public static void setAdaptiveDecoderGetBackupURLCallback(OnGetBackupUrlCallback callback) {
        backupUrlCallback = callback;
    }
}
