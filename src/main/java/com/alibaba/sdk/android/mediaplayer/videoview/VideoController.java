package com.alibaba.sdk.android.mediaplayer.videoview;

/**
 * A video view that a list can start, pause and release as it scrolls. The token names the video
 * it plays, so a release followed by a start of the same video can be told apart.
 */
public interface VideoController {

    void start();

    void pause();

    void release();

    /** Names the video played; by default this view itself. */
    default String getVideoToken() {
        return String.valueOf(System.identityHashCode(this));
    }

    /** Whether this view may play while another one plays. */
    default boolean allowMultiInstance() {
        return false;
    }
}
