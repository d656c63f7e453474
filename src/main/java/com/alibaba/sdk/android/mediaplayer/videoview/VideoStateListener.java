package com.alibaba.sdk.android.mediaplayer.videoview;

/**
 * Callbacks of a video view's playback state.
 */
public interface VideoStateListener {

    void onLoadingChanged(boolean loading);

    void onVideoStart();

    void onVideoPrepared(long videoDuration);

    void onVideoPlay();

    void onVideoSizeChanged(int videoWidth, int videoHeight);

    void onVideoViewSizeChanged(int videoWidth, int videoHeight, int videoViewWidth, int videoViewHeight);

    void onVideoPause();

    void onVideoComplete();

    void onVideoProgress(int progress, int maxProgress, float duration);

    void onVideoError(String appCode, String errorMsg);

    void onMediaRecycled();

    void onRenderedFirstFrame(int firstPosition, int secondPosition);

    void onVideoRelease();

    /** A looping video reached its end and starts over. */
    default void onLoopCompletion() {
    }

    /** A player asks every player to take this mute state. */
    default void onRequestGlobalMuteState(boolean isMute) {
    }
}
