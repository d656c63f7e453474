/*
 * Implements each VideoStateListener callback as an empty method, so a listener can extend this
 * class and override only the events it needs. No callback here has any side effect, and every
 * method is a no-op.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

public class VideoStateListenerAdapter implements VideoStateListener {
    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPrepared(long videoDuration) {

    }

    @Override
    public void onVideoPlay() {

    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {

    }

    @Override
    public void onVideoViewSizeChanged(int videoWidth, int videoHeight, int videoViewWidth, int videoViewHeight) {

    }


    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onVideoProgress(int progress, int maxProgress, float duration) {

    }

    @Override
    public void onVideoError(String appCode, String errorMsg) {

    }

    @Override
    public void onMediaRecycled() {

    }

    @Override
    public void onRenderedFirstFrame(int firstPosition, int secondPosition) {

    }
    @Override
    public void onVideoRelease() {

    }
}
