// Stand-in for the media SDK's "common2" player overlay: the cover overlay, keeping the video's length (seconds) to show.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import android.content.Context;

public class Common2UIControllerAdapter extends CoverImageUIControllerAdapter {

    private int duration;

    public Common2UIControllerAdapter(Context context) {
        super(context);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
