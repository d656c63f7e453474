// Stand-in for the Taobao media SDK's video view (the Taobao player engine is not served). It holds a
// stand-in player with a play clock and no decoder or renderer, and reports to its listeners as the
// SDK does: startVideo() prepares (onMediaPrepared), playVideo() starts (onMediaStart the first time,
// onMediaPlay, then a rendering-start info, what = 3), pauseVideo/closeVideo report pause/close, and
// when a length is known for the path (setMediaDuration; there is no demuxer) its end is reported as
// completion, or as a loop completion when looping. Nothing is fetched.
package com.taobao.mediaplay.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.taobao.adapter.FirstRenderAdapter;
import com.taobao.mediaplay.MediaContext;
import com.taobao.mediaplay.model.MediaLiveWarmupConfig;
import com.taobao.taobaoavsdk.recycle.MediaPlayerRecycler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.TaobaoMediaPlayer;

public class TextureVideoView {

    private static final Map<String, Long> MEDIA_DURATIONS = new ConcurrentHashMap<>();

    /** Gives the length of the media at a path (the stand-in cannot read it). */
    public static void setMediaDuration(String path, long durationMs) {
        MEDIA_DURATIONS.put(path, durationMs);
    }

    public final MediaPlayerRecycler mMediaPlayerRecycler;
    private final MediaContext mediaContext;
    private final TextureView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<IMediaPlayLifecycleListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    private final Set<IMediaPlayer.OnVideoClickListener> clickListeners = new CopyOnWriteArraySet<>();
    private final Set<IMediaPlayer.OnVideoSizeChangedListener> sizeListeners = new CopyOnWriteArraySet<>();
    private IMediaLoopCompleteListener loopCompleteListener;
    private IMediaRecycleListener recycleListener;
    private FirstRenderAdapter firstRenderAdapter;
    private Map<String, String> monitorData = new HashMap<>();
    private String videoPath;
    private boolean prepared;
    private boolean playing;
    private boolean started;
    private boolean renderingStarted;
    private boolean recycled;
    private boolean looping;
    private MediaAspectRatio aspectRatio = MediaAspectRatio.DW_FIT_CENTER;
    private Surface surface;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            TaobaoMediaPlayer player = player();
            if (!playing || player == null) return;
            if (looping) {
                player.seekTo(0);
                if (loopCompleteListener != null) loopCompleteListener.onLoopCompletion();
                scheduleEnd();
            } else {
                player.stopClock();
                playing = false;
                for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaComplete();
            }
        }
    };

    public TextureVideoView(MediaContext mediaContext, String token) {
        this.mediaContext = mediaContext;
        view = new TextureView(mediaContext.mContext);
        mMediaPlayerRecycler = new MediaPlayerRecycler(token);
        mMediaPlayerRecycler.mMediaPlayer = new TaobaoMediaPlayer();
    }

    private TaobaoMediaPlayer player() {
        return (TaobaoMediaPlayer) mMediaPlayerRecycler.mMediaPlayer;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        TaobaoMediaPlayer player = player();
        if (player != null && player.getDuration() > 0) {
            handler.postDelayed(endOfMedia, Math.max(0, player.getDuration() - player.getCurrentPosition()));
        }
    }

    public View getView() {
        return view;
    }

    public String getToken() {
        return mMediaPlayerRecycler.mToken;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setMonitorData(Map<String, String> data) {
        monitorData = data == null ? new HashMap<>() : data;
    }

    /** Prepares the player on the main looper; playing starts with playVideo(). */
    public void startVideo() {
        if (recycled) {
            recycled = false;
            mMediaPlayerRecycler.mMediaPlayer = new TaobaoMediaPlayer();
            prepared = false;
            renderingStarted = false;
        }
        handler.post(() -> {
            TaobaoMediaPlayer player = player();
            if (player == null || recycled) return;
            if (videoPath == null || videoPath.isEmpty()) {
                for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaError(player, 1, -1004);
                return;
            }
            player.setDataSource(videoPath);
            Long known = MEDIA_DURATIONS.get(videoPath);
            player.setDuration(known == null ? 0 : known);
            if (firstRenderAdapter != null) player.setFirstRenderAdapter(firstRenderAdapter);
            prepared = true;
            for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaPrepared(player);
        });
    }

    public void playVideo() {
        TaobaoMediaPlayer player = player();
        if (!prepared || playing || player == null) return;
        playing = true;
        player.startClock();
        if (!started) {
            started = true;
            for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaStart();
        }
        for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaPlay();
        if (!renderingStarted) {
            renderingStarted = true;
            for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaInfo(player, 3, 0, 0, null);
        }
        scheduleEnd();
    }

    public void pauseVideo(boolean auto) {
        TaobaoMediaPlayer player = player();
        if (!playing || player == null) return;
        playing = false;
        player.stopClock();
        handler.removeCallbacks(endOfMedia);
        for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaPause(auto);
    }

    public void closeVideo() {
        TaobaoMediaPlayer player = player();
        handler.removeCallbacks(endOfMedia);
        if (player != null) player.stopClock();
        playing = false;
        prepared = false;
        started = false;
        for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaClose();
    }

    /** Gives the player back; the view plays again only after startVideo(). */
    public void destroy() {
        handler.removeCallbacks(endOfMedia);
        playing = false;
        prepared = false;
        recycled = true;
        mMediaPlayerRecycler.mMediaPlayer = null;
        if (recycleListener != null) recycleListener.onMediaRecycled();
    }

    public void seekTo(int position) {
        TaobaoMediaPlayer player = player();
        if (player == null) return;
        player.seekTo(position);
        if (playing) scheduleEnd();
        for (IMediaPlayLifecycleListener l : lifecycleListeners) l.onMediaSeekTo(position);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPlayRate(float rate) {
        TaobaoMediaPlayer player = player();
        if (player != null && rate > 0) {
            player.setSpeed(rate);
            if (playing) scheduleEnd();
        }
    }

    public void setVolume(float volume) {
        TaobaoMediaPlayer player = player();
        if (player != null) player.setVolume(volume, volume);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Ignores both arguments in this stub: nothing is rendered, so the surface size is never used.
     */
    public void setSurfaceSize(int width, int height) {
    }

    public void setAspectRatio(MediaAspectRatio ratio) {
        aspectRatio = ratio;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isRecycled() {
        return recycled;
    }

    /**
     * Fixed false in this stub, which keeps no media cache, so no play counts as served from a
     * cache.
     */
    public boolean isHitCache() {
        return false;
    }

    public long getDuration() {
        TaobaoMediaPlayer player = player();
        return player == null ? 0 : player.getDuration();
    }

    /**
     * Always 0 in this stub, which decodes no frames, whereas a real video view reports the width
     * of the decoded video once it is known.
     */
    public int getVideoWidth() {
        return 0;
    }

    /**
     * Always 0 for the same reason as the width: no frame is decoded here, so no height is ever
     * known.
     */
    public int getVideoHeight() {
        return 0;
    }

    /** Width over height of the video; 0 while no frame size is known. */
    public float getAspectRatio() {
        return 0f;
    }

    public void setFirstRenderAdapter(FirstRenderAdapter adapter) {
        firstRenderAdapter = adapter;
        TaobaoMediaPlayer player = player();
        if (player != null && adapter != null) player.setFirstRenderAdapter(adapter);
    }

    /**
     * Empty body in this stub: the config is ignored and no live stream is warmed up, matching
     * MediaContext.getWarmupFlag() always returning false.
     */
    public void warmupLiveStream(MediaLiveWarmupConfig config) {
    }

    public void registerIMediaLifecycleListener(IMediaPlayLifecycleListener listener) {
        if (listener != null) lifecycleListeners.add(listener);
    }

    public void unregisterIVideoLifecycleListener(IMediaPlayLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void registerIVideoLoopCompleteListener(IMediaLoopCompleteListener listener) {
        loopCompleteListener = listener;
    }

    public void registerVideoRecycleListener(IMediaRecycleListener listener) {
        recycleListener = listener;
    }

    public void registerOnVideoClickListener(IMediaPlayer.OnVideoClickListener listener) {
        if (listener != null) clickListeners.add(listener);
    }

    public void unregisterOnVideoClickListener(IMediaPlayer.OnVideoClickListener listener) {
        clickListeners.remove(listener);
    }

    public void registerOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        if (listener != null) sizeListeners.add(listener);
    }

    public void unregisterOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        sizeListeners.remove(listener);
    }
}
