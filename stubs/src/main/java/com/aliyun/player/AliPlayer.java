// Stand-in for the Aliyun player engine (not served): a player with no decoder and no renderer.
// It walks the engine's states on the main looper as the real one reports them: prepare() reports
// prepared (or an error without a source), start() reports started and a first rendered frame,
// pause/stop/seek act on a play clock, and when a length is known for the source
// (setMediaDuration; there is no demuxer to read one) the end is reported as completion, or as a
// looping start when looping. Nothing is fetched.
package com.aliyun.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.videoview.AliDisplayView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AliPlayer implements IPlayer {

    private static final Map<String, Long> MEDIA_DURATIONS = new ConcurrentHashMap<>();

    /** Gives the length of the media at a URL (the stand-in cannot read it). */
    public static void setMediaDuration(String url, long durationMs) {
        MEDIA_DURATIONS.put(url, durationMs);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean released;
    private int state = idle;
    private String url;
    private long duration;
    private long position;
    private long startedAt;
    private boolean renderedFirstFrame;
    private boolean loop;
    private float volume = 1f;
    private float speed = 1f;
    private PlayerConfig config = new PlayerConfig();
    private ScaleMode scaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private String traceId;
    private PlayerScene playerScene;
    private Surface surface;
    private AliDisplayView displayView;

    private OnCompletionListener onCompletionListener;
    private OnPreparedListener onPreparedListener;
    private OnRenderingStartListener onRenderingStartListener;
    private OnPreRenderFrameCallback onPreRenderFrameCallback;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnStateChangedListener onStateChangedListener;
    /**
     * Never called in this stub, nor are the video-size listener and pre-render callback, whereas
     * the SDK player reports buffering, frame size and frames through them.
     */
    private OnLoadingStatusListener onLoadingStatusListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            if (state != started) return;
            if (loop) {
                position = 0;
                startedAt = SystemClock.uptimeMillis();
                if (onInfoListener != null) onInfoListener.onInfo(new InfoBean(InfoCode.LoopingStart, 0));
                scheduleEnd();
            } else {
                position = duration;
                setState(completion);
                if (onCompletionListener != null) onCompletionListener.onCompletion();
            }
        }
    };

    AliPlayer(Context context) {
        this.context = context;
    }

    private void setState(int newState) {
        state = newState;
        if (onStateChangedListener != null) onStateChangedListener.onStateChanged(newState);
    }

    private long currentPosition() {
        if (state == started) {
            // The SDK reads the position from playback; here it comes from the clock: at position
            // 2000 ms, 3000 ms after start at speed 1.5, it gives 2000 + 4500 = 6500, capped at
            // the duration when one is known (6000 gives 6000).
            long now = position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
            return duration > 0 ? Math.min(now, duration) : now;
        }
        return position;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (duration > 0) {
            // The SDK ends at the stream's real end; here the end is only timed: duration 10000,
            // position 4000, speed 2 posts it after 3000 ms, and with duration 0 nothing is
            // posted, so playback never completes.
            handler.postDelayed(endOfMedia, Math.max(0, (long) ((duration - position) / speed)));
        }
    }

    public void setDataSource(UrlSource source) {
        url = source == null ? null : source.getUri();
        if (state == idle) state = initalized;
    }

    public void prepare() {
        handler.post(() -> {
            if (released) return;
            if (url == null || url.isEmpty()) {
                setState(error);
                if (onErrorListener != null) onErrorListener.onError(new ErrorInfo(ErrorCode.ERROR_LOADING_TIMEOUT, "no data source", ""));
                return;
            }
            Long known = MEDIA_DURATIONS.get(url);
            duration = known == null ? 0 : known;
            position = 0;
            setState(prepared);
            if (onPreparedListener != null) onPreparedListener.onPrepared();
        });
    }

    public void start() {
        if (released || (state != prepared && state != paused && state != completion && state != started)) return;
        if (state == completion) position = 0;
        if (state != started) {
            startedAt = SystemClock.uptimeMillis();
            setState(started);
        }
        if (!renderedFirstFrame) {
            renderedFirstFrame = true;
            if (onRenderingStartListener != null) onRenderingStartListener.onRenderingStart();
        }
        scheduleEnd();
    }

    public void pause() {
        if (state != started) return;
        position = currentPosition();
        handler.removeCallbacks(endOfMedia);
        setState(paused);
    }

    public void stop() {
        if (state == idle || state == stopped) return;
        position = currentPosition();
        handler.removeCallbacks(endOfMedia);
        setState(stopped);
    }

    public void seekTo(long positionMs) {
        position = duration > 0 ? Math.max(0, Math.min(positionMs, duration)) : Math.max(0, positionMs);
        if (state == started) {
            startedAt = SystemClock.uptimeMillis();
            scheduleEnd();
        }
        if (onInfoListener != null) onInfoListener.onInfo(new InfoBean(InfoCode.CurrentPosition, position));
    }

    public long getDuration() {
        return duration;
    }

    public long getPlayedDuration() {
        return currentPosition();
    }

    /**
     * Always 0 here, as nothing is decoded, whereas the SDK gives the video's frame size once it
     * is known.
     */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public MediaInfo getMediaInfo() {
        return state >= prepared && state != error ? new MediaInfo() : null;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setSpeed(float speed) {
        if (speed <= 0) return;
        position = currentPosition();
        startedAt = SystemClock.uptimeMillis();
        this.speed = speed;
        if (state == started) scheduleEnd();
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setScaleMode(ScaleMode mode) {
        scaleMode = mode;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setOption(int option, int value) {
    }

    public void setPlayerScene(PlayerScene scene) {
        playerScene = scene;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDisplayView(AliDisplayView view) {
        displayView = view;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }

    public void setOnRenderingStartListener(OnRenderingStartListener l) { onRenderingStartListener = l; }

    public void setOnPreRenderFrameCallback(OnPreRenderFrameCallback l) { onPreRenderFrameCallback = l; }

    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }

    public void setOnStateChangedListener(OnStateChangedListener l) { onStateChangedListener = l; }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) { onLoadingStatusListener = l; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChangedListener = l; }

    public void release() {
        handler.removeCallbacks(endOfMedia);
        released = true;
        state = idle;
    }

    public void releaseAsync() {
        release();
    }

    public boolean isReleased() {
        return released;
    }
}
