// Stand-in for the media SDK's player view and its builder: keeps the source, options and play state; it has no renderer.
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CompleteUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams;

public class DoveVideoView extends FrameLayout {
    private final Builder options;
    private boolean playing;
    private boolean released;

    private DoveVideoView(Builder builder) {
        super(builder.context);
        options = builder;
        if (builder.uiControllerAdapter != null) addView(builder.uiControllerAdapter.getView());
        // Lazy loading defers an auto start until the view is attached.
        if (builder.autoStart && !builder.lazyLoading) start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (options.autoStart && options.lazyLoading && !released) start();
    }

    public void start() {
        if (!released && options.videoUrl != null && !options.videoUrl.isEmpty()) playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        released = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getVideoUrl() {
        return options.videoUrl;
    }

    public static class Builder {
        final Context context;
        final VideoTrackParams trackParams;
        String videoId;
        String videoUrl;
        boolean autoStart;
        boolean lazyLoading;
        boolean loopPlay;
        VideoAspectRatio aspectRatio = VideoAspectRatio.FIT_CENTER;
        CompleteUIControllerAdapter uiControllerAdapter;

        public Builder(Context context, VideoTrackParams trackParams) {
            this.context = context;
            this.trackParams = trackParams;
        }

        public Builder setVideoId(String videoId) { this.videoId = videoId; return this; }

        public Builder setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; return this; }

        public Builder setAutoStart(boolean autoStart) { this.autoStart = autoStart; return this; }

        public Builder setLazyLoading(boolean lazyLoading) { this.lazyLoading = lazyLoading; return this; }

        public Builder setAspectRatio(VideoAspectRatio aspectRatio) { this.aspectRatio = aspectRatio; return this; }

        public Builder setUIControllerAdapter(CompleteUIControllerAdapter adapter) { this.uiControllerAdapter = adapter; return this; }

        public Builder setLoopPlay(boolean loopPlay) { this.loopPlay = loopPlay; return this; }

        public DoveVideoView build() {
            return new DoveVideoView(this);
        }
    }
}
