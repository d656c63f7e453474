// Stand-in for ijkplayer's player interface (not served): what the Taobao player views read of a player.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    long getCurrentPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void setVolume(float left, float right);

    interface OnVideoClickListener {
        void onClick(int x, int y, int width, int height, int action, String extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
