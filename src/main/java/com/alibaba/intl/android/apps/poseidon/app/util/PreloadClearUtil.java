package com.alibaba.intl.android.apps.poseidon.app.util;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.io.File;

/**
 * Removes the resources preloaded for pages (kept under the cache's "preload" folder) at start, so
 * a new start never shows what an earlier one fetched ahead.
 */
public class PreloadClearUtil {

    public static void clearResources() {
        File dir = new File(SourcingBase.getInstance().getApplicationContext().getCacheDir(), "preload");
        delete(dir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
