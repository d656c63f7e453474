package com.alibaba.intl.android.picture.track;

/**
 * Receives every finished image load.
 */
public interface ImageInfoTracker {

    void onSuccess(TrackInfo trackInfo);

    void onError(TrackInfo trackInfo);
}
