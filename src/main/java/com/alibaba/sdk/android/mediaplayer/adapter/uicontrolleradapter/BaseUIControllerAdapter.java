// Stand-in for the media SDK's base of player overlays (here in src/main/java: it is one of the app's
// VideoStateListeners). A plain layer over the video that hears the player's state and may hold the
// control of the player it sits on.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.mediaplayer.videoview.VideoStateListener;

public class BaseUIControllerAdapter extends FrameLayout implements VideoStateListener {

    private IVideoPlayerControl videoPlayerControl;
    private Rect videoViewMargin;

    public BaseUIControllerAdapter(Context context) {
        super(context);
    }

    public IVideoPlayerControl getVideoPlayerControl() {
        return videoPlayerControl;
    }

    public void setVideoPlayerControl(IVideoPlayerControl control) {
        videoPlayerControl = control;
    }

    /** Margins of the video inside the overlay; null = the video fills it. */
    public Rect getVideoViewMargin() {
        return videoViewMargin;
    }

    public void setVideoViewMargin(Rect margin) {
        videoViewMargin = margin;
    }

    /** Whether the overlay is showing the video in landscape full screen (never for the base). */
    public boolean isLandscapeScreen() {
        return false;
    }

    @Override public void onLoadingChanged(boolean loading) { }

    @Override public void onVideoStart() { }

    @Override public void onVideoPrepared(long videoDuration) { }

    @Override public void onVideoPlay() { }

    @Override public void onVideoSizeChanged(int videoWidth, int videoHeight) { }

    @Override public void onVideoViewSizeChanged(int videoWidth, int videoHeight, int videoViewWidth, int videoViewHeight) { }

    @Override public void onVideoPause() { }

    @Override public void onVideoComplete() { }

    @Override public void onVideoProgress(int progress, int maxProgress, float duration) { }

    @Override public void onVideoError(String appCode, String errorMsg) { }

    @Override public void onMediaRecycled() { }

    @Override public void onRenderedFirstFrame(int firstPosition, int secondPosition) { }

    @Override public void onVideoRelease() { }
}
