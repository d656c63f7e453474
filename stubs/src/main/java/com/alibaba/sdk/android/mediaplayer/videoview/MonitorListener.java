// Stand-in for the media SDK's playback-quality monitor callbacks of a player view.
package com.alibaba.sdk.android.mediaplayer.videoview;

public interface MonitorListener {
    void monitorInit();

    void monitorStart();

    void monitorPause();

    void monitorRenderFirstFrame();

    void monitorError(String errorCode, String errorExtra);

    void monitorCompletion();

    void monitorLoopCompletion();

    void monitorRelease();

    void monitorStop();

    void monitorLoadingChanged(boolean isLoading);
}
