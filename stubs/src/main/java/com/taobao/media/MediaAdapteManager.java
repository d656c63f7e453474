// Stand-in for the Taobao media SDK's adapter registry: the config, measure and network adapters the app installs.
package com.taobao.media;

public class MediaAdapteManager {

    public interface IMediaConfigAdapter {
        String getConfig(String group, String key, String defaultValue);
    }

    public static IMediaConfigAdapter mConfigAdapter;
    public static Object mMeasureAdapter;
    public static Object mMediaNetworkUtilsAdapter;
}
