// Stand-in for the media SDK's player-control interface (here in src/main/java: it takes the app's
// VideoStateListener). The methods every player view answers are abstract; the rest do nothing
// unless a view has them.
package com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter;

import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.videoview.VideoStateListener;

public interface IVideoPlayerControl {

    void start();

    void pause();

    void stop();

    void release();

    void reset();

    boolean isPlaying();

    boolean isLoading();

    boolean isMute();

    void setMute(boolean isMute);

    float getVolume();

    void setVolume(float volume);

    void setSpeed(float speed);

    void seek(long timeInMillis);

    void seek(float ratio);

    int getVideoWidth();

    int getVideoHeight();

    float getAspectRatio();

    String getVideoId();

    void setVideoAspectRatio(VideoAspectRatio aspectRatio);

    void addVideoStateListener(VideoStateListener listener);

    default void removeVideoStateListener(VideoStateListener listener) {
    }

    default void prepare() {
    }

    default float getSpeed() {
        return 1f;
    }

    default void setLoopPlay(boolean loopPlay) {
    }

    default boolean isLandscapeScreen() {
        return false;
    }

    default void requestGlobalMuteState(boolean isMute) {
    }

    default void setOutStartTime(long startTime) {
    }
}
