/*
 * Sends load outcomes to the stat monitor passed in. Both callbacks commit to it, and failures are
 * also logged as a warning with their throwable.
 */
package com.alibaba.intl.android.picture.track;

import android.util.Log;

/**
 * Commits finished loads to the stat monitor and logs the failures.
 */
public class DefaultImageInfoTracker implements ImageInfoTracker {

    private static final String TAG = "ImageInfoTracker";

    private final DefaultImageStatMonitor mMonitor;

    public DefaultImageInfoTracker(DefaultImageStatMonitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public void onSuccess(TrackInfo trackInfo) {
        mMonitor.commit(trackInfo, true);
    }

    @Override
    public void onError(TrackInfo trackInfo) {
        mMonitor.commit(trackInfo, false);
        // The warning names the engine, the entry point and the error code, and shows the model
        // object when no final url was set.
        Log.w(TAG, trackInfo.loaderName + "#" + trackInfo.fromApi + " failed: " + trackInfo.getErrorCode()
            + " for " + (trackInfo.targetUrl != null ? trackInfo.targetUrl : trackInfo.targetObject), trackInfo.throwable);
    }
}
