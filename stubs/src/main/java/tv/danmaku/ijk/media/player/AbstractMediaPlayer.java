// Stand-in for ijkplayer's player base (not served): a play clock with no decoder. Length and
// position are kept in milliseconds; the length is what the owner was told (0 = unknown).
package tv.danmaku.ijk.media.player;

import android.os.SystemClock;

public abstract class AbstractMediaPlayer implements IMediaPlayer {

    protected long duration;
    protected long position;
    protected long startedAt = -1;
    protected float speed = 1f;
    protected float volume = 1f;
    protected boolean looping;
    protected String playUrl;

    public void setDataSource(String url) {
        playUrl = url;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void startClock() {
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    public void stopClock() {
        position = getCurrentPosition();
        startedAt = -1;
    }

    public void seekTo(long ms) {
        boolean running = startedAt >= 0;
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        startedAt = running ? SystemClock.uptimeMillis() : -1;
    }

    public void setSpeed(float speed) {
        boolean running = startedAt >= 0;
        position = getCurrentPosition();
        startedAt = running ? SystemClock.uptimeMillis() : -1;
        this.speed = speed;
    }

    @Override
    public long getCurrentPosition() {
        long now = startedAt < 0 ? position : position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setVolume(float left, float right) {
        volume = Math.max(left, right);
    }

    public float getVolume() {
        return volume;
    }
}
