// Stand-in for the Taobao AV SDK's storage helper: the video cache lives in the app's cache directory.
package com.taobao.taobaoavsdk.cache.library;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    public static File getIndividualCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "video-cache");
        dir.mkdirs();
        return dir;
    }
}
