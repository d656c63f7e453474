// Stand-in for the media SDK's "common3" player overlay: the cover overlay, keeping the video's length (seconds) and the mute state to show.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;

public class Common3UIControllerAdapter extends CoverImageUIControllerAdapter {

    private int duration;
    private boolean mute;

    public Common3UIControllerAdapter(Context context) {
        super(context);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }
}
