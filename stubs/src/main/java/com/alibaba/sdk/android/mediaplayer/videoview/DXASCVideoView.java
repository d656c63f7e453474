// Stand-in for the media SDK's DinamicX video view: keeps the rendered settings and the play state; it has no renderer.
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData;

public class DXASCVideoView extends FrameLayout {
    private DXRenderingData data;
    private boolean playing;
    private boolean released;

    public DXASCVideoView(Context context) {
        super(context);
    }

    /** Takes the settings; with autoStart set, playback starts at once. */
    public void render(DXRenderingData data) {
        this.data = data;
        released = false;
        playing = data != null && data.autoStart && data.videoUrl != null && !data.videoUrl.isEmpty();
    }

    public void start() {
        if (!released && data != null && data.videoUrl != null && !data.videoUrl.isEmpty()) playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void release() {
        playing = false;
        released = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public DXRenderingData getRenderingData() {
        return data;
    }
}
