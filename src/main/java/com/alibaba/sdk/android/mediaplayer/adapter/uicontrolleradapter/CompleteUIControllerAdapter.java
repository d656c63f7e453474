// Stand-in for the media SDK's full player controls: a cover overlay that keeps the loading-progress
// switch and the screen-switch listener.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;

public class CompleteUIControllerAdapter extends CoverImageUIControllerAdapter {
    public interface OnScreenSwitchListener {
        void onToFullScreen();

        void onToNormalScreen();
    }

    private boolean needLoadingProgress;
    private OnScreenSwitchListener screenSwitchListener;
    private boolean fullScreen;
    private boolean mute;
    private int totalTime;

    public CompleteUIControllerAdapter(Context context) {
        super(context);
    }

    public void setNeedLoadingProgress(boolean need) {
        needLoadingProgress = need;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** The video's length in seconds, for the time display. */
    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        screenSwitchListener = listener;
    }

    /** Switches the controls between full screen and normal and tells the listener. */
    public void toggleScreen() {
        fullScreen = !fullScreen;
        if (screenSwitchListener == null) return;
        if (fullScreen) screenSwitchListener.onToFullScreen();
        else screenSwitchListener.onToNormalScreen();
    }
}
