// Stand-in for the media SDK's full player controls: a plain overlay that keeps the cover, the loading-progress switch and the screen-switch listener.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class CompleteUIControllerAdapter {
    public interface OnScreenSwitchListener {
        void onToFullScreen();

        void onToNormalScreen();
    }

    private final FrameLayout view;
    private String coverImageUrl;
    private boolean needLoadingProgress;
    private OnScreenSwitchListener screenSwitchListener;
    private boolean fullScreen;

    public CompleteUIControllerAdapter(Context context) {
        view = new FrameLayout(context);
    }

    public View getView() {
        return view;
    }

    public void setCoverImageUrl(String url) { coverImageUrl = url; }

    public String getCoverImageUrl() { return coverImageUrl; }

    public void setNeedLoadingProgress(boolean need) { needLoadingProgress = need; }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) { screenSwitchListener = listener; }

    /** Switches the controls between full screen and normal and tells the listener. */
    public void toggleScreen() {
        fullScreen = !fullScreen;
        if (screenSwitchListener == null) return;
        if (fullScreen) screenSwitchListener.onToFullScreen();
        else screenSwitchListener.onToNormalScreen();
    }
}
