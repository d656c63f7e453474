// Stand-in for the media SDK's callbacks from a live core (the shared RTC player) to the view showing it.
package com.alibaba.sdk.android.mediaplayer.videoview.live_core;

public interface OnCoreStateListener {
    void onCoreRelease();

    void onVideoSizeChanged(int width, int height);

    void onVideoError(String what, String extra);

    void onBindLoseRunnable();

    void onRenderedFirstFrame(int width, int height);

    void onLoadingChanged(boolean isLoading);
}
