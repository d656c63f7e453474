// Stand-in for the FreeBlock dynamic-card SDK's failure tracker: writes the failures to the Android log.
package com.alibaba.intl.android.freeblock.monitor;

import android.util.Log;

public class FreeBlockTracker {

    private static final String TAG = "FreeBlock";

    public static void trackDXDownloadFailed(String url, String message) {
        Log.w(TAG, "template download failed: " + url + " " + message);
    }

    public static void trackDecodeFailed() {
        Log.w(TAG, "template decode failed");
    }
}
