// Stand-in for the Taobao AV SDK's cache environment: one (inactive) caching proxy per process and
// the file a URL would be cached in.
package com.taobao.taobaoavsdk.cache;

import android.content.Context;

import com.taobao.taobaoavsdk.cache.library.HttpProxyCacheServer;
import com.taobao.taobaoavsdk.cache.library.StorageUtils;

import java.io.File;

public class PlayerEnvironment {
    private static HttpProxyCacheServer proxy;

    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null) {
            proxy = new HttpProxyCacheServer();
        }
        return proxy;
    }

    public static String getCompleteCachePath(Context context, String url) {
        if (context == null || url == null) return null;
        return new File(StorageUtils.getIndividualCacheDirectory(context), Integer.toHexString(url.hashCode()) + ".download").getAbsolutePath();
    }
}
