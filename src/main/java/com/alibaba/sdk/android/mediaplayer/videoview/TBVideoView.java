/*
 * Wraps a TextureVideoView player in a view, turning DoveVideoInfo and init params into a
 * MediaContext plus MediaPlayControlContext, then building, laying out and starting the inner
 * player in setVideoResource. Public commands (start, pause, seek, release, volume, speed) are
 * recorded in fields such as mMethodCallState, mLastVolume and the pending seek values.
 * onMediaPrepared and fillParamsForReusePlayer replay those recorded values on a player that
 * becomes ready later or is reused. Player callbacks arrive through the implemented listener
 * interfaces and are forwarded to every entry of mVideoStateListenerSet. Buffering signals can be
 * debounced through TBVideoViewHandler on the main looper so that short stalls do not flicker the
 * loading state.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.PlaySpeed;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams;
import com.alibaba.sdk.android.mediaplayer.utils.AvgPlaySpeedUtil;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;
import com.alibaba.sdk.android.mediaplayer.utils.MediaPlayControlUtil;
import com.alibaba.sdk.android.mediaplayer.utils.PreDownloadUtil;
import com.alibaba.sdk.android.mediaplayer.utils.VideoResourcePickUtil;
import com.ta.utdid2.device.UTUtdid;
import com.taobao.mediaplay.MediaContext;
import com.taobao.mediaplay.MediaPlayControlContext;
import com.taobao.mediaplay.MediaPlayScreenType;
import com.taobao.mediaplay.model.MediaLiveWarmupConfig;
import com.taobao.mediaplay.player.IMediaLoopCompleteListener;
import com.taobao.mediaplay.player.IMediaPlayLifecycleListener;
import com.taobao.mediaplay.player.IMediaRecycleListener;
import com.taobao.mediaplay.player.IMediaRenderView;
import com.taobao.mediaplay.player.MediaAspectRatio;
import com.taobao.mediaplay.player.TextureVideoView;
import com.taobao.taobaoavsdk.recycle.MediaPlayerRecycler;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.MonitorMediaPlayer;
import tv.danmaku.ijk.media.player.NativeMediaPlayer;

import unnamed.Logger;
import unnamed.VideoUrlKeyUtil;

/**
 * 视频播放View
 */
class TBVideoView extends MonitorVideoView implements IMediaLoopCompleteListener,
        IMediaRecycleListener,
        IMediaPlayer.OnVideoClickListener,
        IMediaPlayLifecycleListener,
        IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * With filtering on, a buffering-start signal within this many milliseconds of the end is
     * dropped; e.g. duration 30000 and position 29500 give a gap of 500, which is at most 600, so
     * no loading state is raised.
     */
    private static final int FILTER_VIDEO_END_THRESHOLD = 600;
    /**
     * Delay in ms before a filtered buffering-start reaches listeners; a buffering-end arriving
     * inside this window removes the pending start, so the stall is never reported.
     */
    private static final int BUFFERING_START_FILTER_THRESHOLD_TIME = 50;
    /**
     * Buffering-end delay used when the playback position is at most 500 ms, so loading clears
     * quickly near the beginning.
     */
    private static final int BUFFERING_END_FILTER_THRESHOLD_TIME_START = 50;
    /**
     * Buffering-end delay later in playback; a new buffering-start within 200 ms cancels it, so
     * back-to-back stalls merge into one loading period.
     */
    private static final int BUFFERING_END_FILTER_THRESHOLD_TIME = 200;

    /**
     * Message codes for TBVideoViewHandler; both codes are removed together on each new signal, on
     * delivery and in release, so at most one of them is pending.
     */
    private static final int MSG_WHAT_BUFFERING_START = 1;
    private static final int MSG_WHAT_BUFFERING_END = 2;

    private static final String TAG = TBVideoView.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * Null until setVideoResource builds it and null again after release; every accessor checks it
     * and falls back to a default value.
     */
    @Nullable
    protected TextureVideoView mTextureVideoView;
    /**
     * Last command issued by the caller; setVideoResource reads it for lazy loading and after
     * release, and onMediaPrepared applies it to a player that finished preparing later. Being
     * volatile makes writes visible across threads.
     */
    protected volatile MethodCallState mMethodCallState = MethodCallState.NONE;
    /**
     * Set once the first frame has been reported, by the info event or by sendReuseFirstFrame;
     * reset per resource, and onMediaProgressChanged uses it to send the first-frame callback only
     * while it is still false.
     */
    private boolean mRenderingStarted = false;
    /**
     * Loading flag returned by isLoading; changed only by notifyBufferingStart/End and reset to
     * false in setVideoResource.
     */
    private boolean mIsLoading = false;
    /**
     * Cached volume, 0 or 1 from init's mute flag or any value from setVolume; it is reapplied to
     * new and reused players, and isMute treats 0 as muted.
     */
    private volatile float mLastVolume = 1f;
    /**
     * Makes setVideoResource a one-shot per resource: further calls return early until release
     * clears it.
     */
    private volatile boolean mHasSetVideoResource = false;

    /**
     * Whether startVideo ran on the current player; start and onMediaPrepared do a full startVideo
     * instead of playVideo when this is false or the player was recycled.
     */
    private boolean mVideoStarted = false;
    @Nullable
    protected MediaContext mMediaContext;
    @Nullable
    protected MediaPlayControlContext mMediaPlayControlContext;
    @Nullable
    private VideoAspectRatio mLastAspectRatio = null;
    /**
     * Time of the last onMediaStart that was forwarded; repeats within 10 ms are dropped.
     */
    private long mLastStartTime;
    /**
     * Debounces buffering signals; it is created with the view and shares its lifetime.
     */
    private final TBVideoViewHandler mTBVideoViewHandler = new TBVideoViewHandler(this);
    /**
     * Collects play-speed segments that getAvgPlaySpeed averages.
     */
    private final AvgPlaySpeedUtil mAvgPlaySpeedUtil = new AvgPlaySpeedUtil();
    /**
     * Open speed segment; its end time is filled in when the speed changes or when getAvgPlaySpeed
     * is asked.
     */
    @Nullable
    private PlaySpeed mCurrentPlaySpeed = null;
    /**
     * Pending absolute seek in ms, -1 for none; onMediaPrepared seeks to it and resets it to -1.
     */
    private int mSeekTimeByProgress = -1;
    /**
     * Pending seek as a fraction of duration, -1 for none; e.g. 0.25 with a 40000 ms duration
     * becomes a seek to 10000 in onMediaPrepared.
     */
    private float mSeekTimeByRatio = -1;
    /**
     * Keeps the debug dialog to at most one appearance for the life of this view.
     */
    private boolean mHasShowDebugInfo = false;
    private AlertDialog mDebugAlertDialog = null;

    /**
     * Added only while the aspect ratio is FIT_TOP, so each size change resizes this view's height
     * to the video's proportions.
     */
    private final VideoStateListenerAdapter listenerAdapter = new VideoStateListenerAdapter() {
        @Override
        public void onVideoSizeChanged(final int width, final int height) {
            changeVideoViewHeight(width, height);
        }
    };

    public TBVideoView(@NonNull Context context) {
        super(context);
        // Native libraries are loaded before any player can be created by this view.
        MediaLibUtil.loadLibraries();
    }

    /**
     * Sets this view's height so it keeps the video's aspect at the current width; e.g. width 1080
     * with a 1920x1080 video gives 1080 / 1920 * 1080 = 607. A zero dimension returns early, since
     * it would give an unusable height.
     */
    private void changeVideoViewHeight(final int videoWidth, final int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        // 根据视频的属性调整视频的显示大小
        final ViewGroup.LayoutParams videoViewLayoutParams = this.getLayoutParams();
        // Without layout params, for instance before the view is added to a parent, the height
        // stays as it is.
        if (videoViewLayoutParams != null) {
            videoViewLayoutParams.height = (int) (this.getWidth() * 1f / videoWidth * videoHeight);
            this.setLayoutParams(videoViewLayoutParams);
        }
    }

    /**
     * Used at the end of setVideoResource for a player that may already hold decoded video: it
     * pushes the player's known video size into the render view and applies the cached volume. It
     * does nothing when there is no underlying player.
     */
    private void fillParamsForReusePlayer() {
        if (null != mTextureVideoView && null != mTextureVideoView.mMediaPlayerRecycler && null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
            try {
                View view = mTextureVideoView.getView();

                if (view instanceof IMediaRenderView) {

                    IMediaPlayer iMediaPlayer = mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
                    IMediaRenderView iMediaRenderView = (IMediaRenderView) (view);

                    // Only a player that already knows its size supplies it; a fresh player
                    // reports its size later through the size callbacks.
                    if (iMediaPlayer.getVideoWidth() > 0 && iMediaPlayer.getVideoHeight() > 0) {
                        iMediaRenderView.setVideoSize(iMediaPlayer.getVideoWidth(), iMediaPlayer.getVideoHeight());
                        // The layout request is posted so it runs after the current pass instead
                        // of inside it.
                        view.post(view::requestLayout);
                    }
                }

                mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer.setVolume(mLastVolume, mLastVolume);
                Logger.debug(TAG, "mMediaPlayer setVolume=" + mLastVolume);
            } catch (Throwable ignore) {

            }
        }
    }

    /**
     * Token is the device id, "_" and the current millis, or the millis alone when the id is
     * empty; e.g. id "ID" gives "ID_" followed by the millisecond count.
     */
    private static String genPlayTokenId(String deviceId) {
        final StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(deviceId)) {
            stringBuilder.append(deviceId);
            stringBuilder.append("_");
        }
        stringBuilder.append(System.currentTimeMillis());
        return stringBuilder.toString();
    }

    private void notifyBufferingEnd() {
        // The flag is set before listeners run, so a listener that calls isLoading sees the new
        // state.
        mIsLoading = false;
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onLoadingChanged(false);
        }
        Logger.debug(TAG, "notifyBufferingEnd");
    }

    private void notifyBufferingStart() {
        // Mirrors notifyBufferingEnd: the flag is set first, then every listener is told loading
        // began.
        mIsLoading = true;
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onLoadingChanged(true);
        }
        Logger.debug(TAG, "notifyBufferingStart");
    }

    /**
     * Logs cache hit, first render time, duration, total play time and whether the native player
     * is used. The timing values stay 0 and the flag false when the underlying player is not a
     * MonitorMediaPlayer.
     */
    private void printPlayerRunTimeInfo() {
        final TextureVideoView textureVideoView = this.mTextureVideoView;
        if (null == textureVideoView) {
            return;
        }
        MediaPlayerRecycler mediaPlayerRecycler = textureVideoView.mMediaPlayerRecycler;
        long userFirstRenderTime = 0;
        long mTotalPlayTime = 0;
        boolean isPlayByMediaPlayer = false;
        if (null != mediaPlayerRecycler && mediaPlayerRecycler.mMediaPlayer instanceof MonitorMediaPlayer) {
            final MonitorMediaPlayer monitorMediaPlayer = ((MonitorMediaPlayer) mediaPlayerRecycler.mMediaPlayer);
            userFirstRenderTime = monitorMediaPlayer.mUserFirstRenderTime;
            mTotalPlayTime = monitorMediaPlayer.getTotalPlayTime();
            isPlayByMediaPlayer = monitorMediaPlayer instanceof NativeMediaPlayer;
        }
        Logger.info(TAG, "printPlayerRunTimeInfo isHitCache=" +
                this.mTextureVideoView.isHitCache() +
                " mUserFirstRenderTime=" + userFirstRenderTime
                + " duration=" + this.mTextureVideoView.getDuration() + " mTotalPlayTime=" + mTotalPlayTime + " isPlayByMediaPlayer=" + isPlayByMediaPlayer);
    }

    /**
     * Registers this view for loop, recycle, click, lifecycle and size callbacks on the inner
     * player; setVideoResource calls it once for each new TextureVideoView.
     */
    private void registerListener() {
        final TextureVideoView textureVideoView = this.mTextureVideoView;
        if (null == textureVideoView) {
            return;
        }
        textureVideoView.registerIVideoLoopCompleteListener(this);
        this.mTextureVideoView.registerVideoRecycleListener(this);
        this.mTextureVideoView.registerOnVideoClickListener(this);
        this.mTextureVideoView.registerIMediaLifecycleListener(this);
        this.mTextureVideoView.registerOnVideoSizeChangedListener(this);
    }

    /**
     * In debug builds, for playback with debug UI enabled, it shows at most once a short dialog
     * reporting where the source came from and whether pre-downloaded data exists. The dialog
     * appears only when the source is not the resource list or no cache exists.
     */
    private void showDebugInfo() {
        if (mInitParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK
                && !this.mHasShowDebugInfo
                && SourcingBase.getInstance().getRuntimeContext().isDebug()
                && mInitParams.mShowDebugUI
        ) {

            //如果是MTL包则不需要显示debug ui信息
            final String mtlBuildId = SourcingBase.getInstance().getRuntimeContext().getMtlBuildId();
            // A non-empty build id other than "unknown" ends the method without showing anything
            // or setting the shown flag.
            if (!"unknown".equals(mtlBuildId) && !TextUtils.isEmpty(mtlBuildId)) {
                Logger.debug(TAG, "is MTL build return");
                return;
            }

            mHasShowDebugInfo = true;
            String videoResourceFrom = "unknown";
            // The source is named by priority: resource list first, then video id, then plain URL,
            // else it stays "unknown".
            if (mInitParams.mDoveVideoInfo != null && null != mInitParams.mDoveVideoInfo.resources && !mInitParams.mDoveVideoInfo.resources.isEmpty()) {
                videoResourceFrom = "resource";
            } else if (!TextUtils.isEmpty(mInitParams.mVideoId)) {
                videoResourceFrom = "videoId";
            } else if (!TextUtils.isEmpty(mInitParams.mVideoUrl)) {
                videoResourceFrom = "videoUrl";
            }
            final boolean hasCache = PreDownloadUtil.hasCache(getContext(), getVideoId());
            String alertMessage = "DebugInfo:" + "视频播放源=" + videoResourceFrom + "\n" + "是否使用了预加载=" + hasCache;
            Logger.debug(TAG, alertMessage);

            // Only the combination of a resource list and a cache skips the dialog; every other
            // combination shows it, and only for an activity context.
            if (!"resource".equals(videoResourceFrom) || !hasCache) {
                if (this.getContext() instanceof AppCompatActivity) {
                    alertMessage += "\n" + "播放器接入不规范,请联系短视频团队";

                    alertMessage += "\n" + "仅Debug环境展示";

                    final AppCompatActivity context = (AppCompatActivity) (this.getContext());
                    // A destroyed or finishing activity gets no dialog.
                    if (!context.isDestroyed() && !context.isFinishing()) {
                        mDebugAlertDialog = new AlertDialog.Builder(context).setMessage(alertMessage).create();
                        Window window = mDebugAlertDialog.getWindow();
                        if (null != window) {
                            // Dim amount 0 keeps the video behind the dialog fully visible.
                            window.setDimAmount(0f);
                        }
                        mDebugAlertDialog.show();

                        final TBVideoView self = this;

                        // The dialog is closed after 1500 ms if it is still up; release also
                        // closes it earlier.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (null != self.mDebugAlertDialog && mDebugAlertDialog.isShowing()) {
                                self.mDebugAlertDialog.dismiss();
                                self.mDebugAlertDialog = null;
                            }
                        }, 1500);
                    }
                }
            }
        }
    }

    /**
     * Clears the recycle listener, removes the click, lifecycle and size listeners and drops the
     * first-render adapter on the current inner player; without a player it returns at once.
     */
    private void unRegisterListener() {
        final TextureVideoView textureVideoView = this.mTextureVideoView;
        if (null == textureVideoView) {
            return;
        }
        this.mTextureVideoView.registerVideoRecycleListener(null);
        this.mTextureVideoView.unregisterOnVideoClickListener(this);
        this.mTextureVideoView.unregisterIVideoLifecycleListener(this);
        this.mTextureVideoView.setFirstRenderAdapter(null);
        this.mTextureVideoView.unregisterOnVideoSizeChangedListener(this);
    }

    /**
     * Resolves the ratio in order: metadata ratio from the video info, then the decoded size, then
     * the inner view while playing, else 0. E.g. a decoded 1280x720 frame gives 1280 / 720 = 1.78.
     */
    @Override
    public float getAspectRatio() {
        final DoveVideoInfo doveVideoInfo = mInitParams.mDoveVideoInfo;
        final float videoRatio = MediaLibUtil.getVideoRatio(doveVideoInfo);
        if (videoRatio > 0) {
            return videoRatio;
        }
        final int videoWidth = getVideoWidth();
        final int videoHeight = getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            return videoWidth * 1f / videoHeight;
        }
        if (mTextureVideoView != null && mTextureVideoView.isPlaying()) {
            return mTextureVideoView.getAspectRatio();
        }
        return 0f;
    }

    @Override
    public float getAvgPlaySpeed() {
        // The open segment is closed at the current total play time before averaging, so the time
        // spent at the present speed counts; -1 is passed when no monitor player exists.
        final long totalPlayTime = getTotalPlayTime();
        if (null != mCurrentPlaySpeed) {
            mCurrentPlaySpeed.setEndTime(totalPlayTime);
        }
        return mAvgPlaySpeedUtil.getAvgPlaySpeed();
    }

    @Override
    public long getDuration() {
        if (mTextureVideoView != null) {
            return mTextureVideoView.getDuration();
        }
        return 0;
    }

    @Override
    public Bitmap getLastVideoFrame() {
        // A TextureView can hand back its current frame as a bitmap; other render views fall back
        // to the superclass.
        if (mTextureVideoView != null
                && mTextureVideoView.getView() instanceof TextureView) {
            return ((TextureView) mTextureVideoView.getView()).getBitmap();
        }
        return super.getLastVideoFrame();
    }

    /**
     * Builds the control context for one resource. The default context comes first and gets a
     * video id if missing. The URL is then chosen from the resource list, with a backup URL in
     * background mode, or taken from the plain URL, with a cache key when a complete cached file
     * exists during playback. Null arguments give a default context with no source.
     */
    public MediaPlayControlContext getMediaPlayControlContext(DoveVideoViewInitParams initParams, DoveVideoInfo doveVideoInfo) {
        if (null == initParams || null == doveVideoInfo) {
            Logger.error(TAG, "getMediaPlayControlContext null == initParams || null == doveVideoInfo)");
            return MediaPlayControlUtil.getDefaultMediaPlayControlContext(getContext(), null, null, false);
        }
        // Both live variants count as live when the default context is built.
        final boolean liveScenario = initParams.mVideoScenarioType == VideoScenarioType.LIVE || initParams.mVideoScenarioType == VideoScenarioType.LIVE_LINK;
        final MediaPlayControlContext mediaPlayControlContext = MediaPlayControlUtil.getDefaultMediaPlayControlContext(getContext(), initParams.mFrom, initParams.mVideoId, liveScenario);
        // A video id from init params takes priority; the info's own id fills it only when none
        // was given.
        if (null == mediaPlayControlContext.mVideoId) {
            mediaPlayControlContext.mVideoId = doveVideoInfo.getVideoId();
        }
        List<DoveVideoResource> videoResources = doveVideoInfo.resources;
        if (videoResources != null && !videoResources.isEmpty()) {
            new MediaPlayControlUtil(mediaPlayControlContext).pickVideoUrl(doveVideoInfo);

            // Background mode gets a backup only when pickVideoUrl did not already set one, and
            // only if a backup resource can be picked.
            if (mediaPlayControlContext.mBackgroundMode && null == mediaPlayControlContext.getBackupVideoUrl()) {
                DoveVideoResource backupVideoResource = VideoResourcePickUtil.pickBackUpVideoResource(doveVideoInfo);
                if (null != backupVideoResource) {
                    Logger.debug(TAG, "set BackupVideo");
                    mediaPlayControlContext.setBackupVideoDetail(backupVideoResource.video_url, backupVideoResource.definition);
                    mediaPlayControlContext.setBackupCacheKey(backupVideoResource.cacheKey);
                    mediaPlayControlContext.setBackupVideoLength((int) backupVideoResource.length);
                }
            }
            Logger.debug(TAG, "getMediaPlayControlContext use MediaPlayControlUtil.pickVideoUrl");
        } else {
            // With neither resources nor a URL the context is returned without a video URL.
            if (doveVideoInfo.doveVideoUrl == null) {
                Logger.error(TAG, "getMediaPlayControlContext null ==doveVideoInfo.doveVideoUrl");
                return mediaPlayControlContext;
            } else {
                // The plain URL is wrapped into a resource-style info so its id, URL and cache key
                // can be looked up in the pre-download cache.
                final DoveVideoInfo urlDoveVideoInfo = MediaLibUtil.generationDoveVideoInfoByVideoUrl(doveVideoInfo.doveVideoUrl);
                if (initParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK) {
                    if (null != urlDoveVideoInfo.resources && !urlDoveVideoInfo.resources.isEmpty()) {
                        final DoveVideoResource videoResource = urlDoveVideoInfo.resources.get(0);
                        // The cache key is set only for a complete cached file, so a partial
                        // download does not redirect playback.
                        if (PreDownloadUtil.hasCompleterCacheFile(initParams.mContext, urlDoveVideoInfo.getVideoId(), videoResource.video_url, videoResource.cacheKey)) {
                            mediaPlayControlContext.setCacheKey(videoResource.cacheKey);
                            Logger.debug(TAG, "PreDownloadUtil.hasCompleterCacheFile setCacheKey=" + videoResource.cacheKey);
                        }
                    }
                }
                Logger.debug(TAG, "getMediaPlayControlContext use doveVideoUrl");
                mediaPlayControlContext.setVideoUrl(doveVideoInfo.doveVideoUrl);
            }
        }
        Logger.debug(TAG, "final VideoId=" + mediaPlayControlContext.mVideoId + " cacheKey=" + mediaPlayControlContext.getCacheKey() + " videoUrl=" + mediaPlayControlContext.getVideoUrl());
        return mediaPlayControlContext;
    }

    @Override
    public String getMediaUrl() {
        if (mMediaPlayControlContext != null) {
            return mMediaPlayControlContext.getVideoUrl();
        }
        return null;
    }

    @Override
    public String getToken() {
        if (mTextureVideoView == null) {
            return null;
        }
        return mTextureVideoView.getToken();
    }

    @Override
    public long getTotalPlayTime() {
        // Returns -1 when there is no inner view, no recycler or a player that is not a
        // MonitorMediaPlayer.
        if (mTextureVideoView != null) {
            final MediaPlayerRecycler mediaPlayerRecycler = mTextureVideoView.mMediaPlayerRecycler;
            if (null != mediaPlayerRecycler) {
                final AbstractMediaPlayer mediaPlayer = mediaPlayerRecycler.mMediaPlayer;
                if (null != mediaPlayer && mediaPlayer instanceof MonitorMediaPlayer) {
                    final MonitorMediaPlayer monitorMediaPlayer = (MonitorMediaPlayer) mediaPlayer;
                    return monitorMediaPlayer.getTotalPlayTime();
                }
            }
        }
        return -1;
    }

    @Override
    public int getVideoHeight() {
        // Prefers the underlying player's decoded height, then the inner view's value, then 0;
        // getVideoWidth follows the same order.
        if (mTextureVideoView != null) {
            if (null != mTextureVideoView.mMediaPlayerRecycler
                    && null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
                return mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer.getVideoHeight();
            }
        }

        if (mTextureVideoView != null) {
            return mTextureVideoView.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (mTextureVideoView != null) {
            if (null != mTextureVideoView.mMediaPlayerRecycler
                    && null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
                return mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer.getVideoWidth();
            }
        }

        if (mTextureVideoView != null) {
            return mTextureVideoView.getVideoWidth();
        }
        return 0;
    }

    @Override
    public float getVolume() {
        return mLastVolume;
    }

    @Override
    public void init(@NonNull DoveVideoViewInitParams initParams) {
        // A fresh init clears any pending command and sets the volume to 0 or 1 from the mute flag
        // before the superclass init runs.
        mMethodCallState = MethodCallState.NONE;
        mLastVolume = initParams.mMute ? 0f : 1f;
        super.init(initParams);
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public boolean isMute() {
        // The volume is compared to 0 through floatEquals rather than ==.
        return MediaLibUtil.floatEquals(mLastVolume, 0f);
    }

    @Override
    public boolean isPlaying() {
        if (mTextureVideoView != null) {
            return mTextureVideoView.isPlaying();
        }
        return false;
    }

    @Override
    public void onClick(int x, int y, int width, int height, int action, String extra) {
        Logger.debug(TAG, "OnVideoClick");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //cancel预下载
        if (mTextureVideoView == null) {
            if (mInitParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK) {
                PreDownloadUtil.cancelPreloadByVideoId(getVideoId());
            }
        }
    }

    @Override
    public void onLoopCompletion() {
        Logger.debug(TAG, "onLoopCompletion");
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onLoopCompletion();
        }
    }

    @Override
    public void onMediaClose() {
        Logger.debug(TAG, "onMediaClose");
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoRelease();
        }
    }

    @Override
    public void onMediaComplete() {
        Logger.debug(TAG, "onMediaComplete");
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoComplete();
        }
    }

    @Override
    public void onMediaError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Logger.error(TAG, "onMediaError what=" + what + " extra=" + extra);
        // The error is reported to monitoring first and then to every listener, both as string
        // codes.
        monitorError(String.valueOf(what), String.valueOf(extra));
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoError(String.valueOf(what), String.valueOf(extra));
        }
    }

    @Override
    public void onMediaInfo(final IMediaPlayer iMp, long what, final long extra, long ext, Object obj) {
        Logger.verbose(TAG, "onMediaInfo what=" + what + " extra=" + extra + " ext=" + ext + " obj=" + obj + " this=" + this);

        // 首帧渲染
        if (what == 3) {
            // Marking rendering started stops onMediaProgressChanged from sending a second
            // first-frame callback.
            mRenderingStarted = true;
            for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
                videoStateListener.onRenderedFirstFrame(iMp.getVideoWidth(), iMp.getVideoHeight());
            }

            //在第一次渲染时需要将buffering状态置为false
            if (iMp instanceof NativeMediaPlayer) {
                notifyBufferingEnd();
            }
            // Run-time stats are logged at first frame and the method returns without checking the
            // other codes.
            printPlayerRunTimeInfo();
            return;
        }
        // 开始缓冲
        if (what == 701) {
            // Without filtering each buffering-start is delivered immediately.
            if (!mFilterBufferSignalEnable) {
                notifyBufferingStart();
                return;
            } else {
                // Pending signals of both kinds are dropped so only the newest signal can take
                // effect.
                mTBVideoViewHandler.removeMessages(MSG_WHAT_BUFFERING_START);
                mTBVideoViewHandler.removeMessages(MSG_WHAT_BUFFERING_END);

                // A start is scheduled only when not already loading and not within
                // FILTER_VIDEO_END_THRESHOLD of the end.
                if (!mIsLoading && null != iMp) {
                    long duration = iMp.getDuration();
                    long currentPosition = iMp.getCurrentPosition();

                    if (Math.abs(duration - currentPosition) <= FILTER_VIDEO_END_THRESHOLD) {
                        return;
                    }
                    // Listeners hear of loading after 50 ms unless a buffering-end cancels it
                    // first.
                    mTBVideoViewHandler.sendEmptyMessageDelayed(MSG_WHAT_BUFFERING_START, BUFFERING_START_FILTER_THRESHOLD_TIME);
                }
                return;
            }
        }
        // 缓冲结束
        if (what == 702) {
            // Without filtering, buffering-end clears loading immediately.
            if (!mFilterBufferSignalEnable) {
                notifyBufferingEnd();
                return;
            } else {
                mTBVideoViewHandler.removeMessages(MSG_WHAT_BUFFERING_START);
                mTBVideoViewHandler.removeMessages(MSG_WHAT_BUFFERING_END);
                long currentPosition = iMp.getCurrentPosition();
                // Position at most 500 ms uses the 50 ms delay, later positions the 200 ms one;
                // e.g. position 300 clears after 50 ms, position 5000 after 200 ms.
                if (currentPosition <= 500) {
                    mTBVideoViewHandler.sendEmptyMessageDelayed(MSG_WHAT_BUFFERING_END, BUFFERING_END_FILTER_THRESHOLD_TIME_START);
                } else {
                    mTBVideoViewHandler.sendEmptyMessageDelayed(MSG_WHAT_BUFFERING_END, BUFFERING_END_FILTER_THRESHOLD_TIME);
                }
            }
        }
    }

    @Override
    public void onMediaPause(boolean auto) {
        Logger.debug(TAG, "onMediaPause" + " auto=" + auto);
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoPause();
        }
    }

    @Override
    public void onMediaPlay() {
        Logger.debug(TAG, "onMediaPlay");
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            // After listeners hear of play, the stored speed is applied again to the inner player.
            videoStateListener.onVideoPlay();
        }
        if (null != mTextureVideoView) {
            mTextureVideoView.setPlayRate(mVideoPlaySpeed);
        }
    }

    @Override
    public void onMediaPrepared(IMediaPlayer mp) {
        Logger.debug(TAG, "onMediaPrepared");
        if (mMethodCallState == MethodCallState.PAUSE) {
            if (mTextureVideoView != null) {
                mTextureVideoView.pauseVideo(false);
            }
        } else if (mMethodCallState == MethodCallState.START) {
            if (mTextureVideoView != null) {
                // A recycled player or one never started needs the full startVideo path; otherwise
                // a paused player only resumes.
                if (mTextureVideoView.isRecycled() == true || mVideoStarted == false) {
                    startVideo();
                } else if (!mTextureVideoView.isPlaying()) {
                    mTextureVideoView.playVideo();
                }
            }
        } else if (mMethodCallState == MethodCallState.RELEASE) {
            // release nulls mTextureVideoView, so the seek steps below see null and skip.
            stop();
            release();
        }
        // The absolute seek runs before the ratio seek; if both are pending the ratio seek is
        // applied last.
        if (mSeekTimeByProgress >= 0 && null != mTextureVideoView) {
            mTextureVideoView.seekTo(mSeekTimeByProgress);
            mSeekTimeByProgress = -1;
        }
        if (mSeekTimeByRatio >= 0 && null != mTextureVideoView) {
            // e.g. duration 60000 and ratio 0.5 seek to 30000.
            mTextureVideoView.seekTo((int) (mTextureVideoView.getDuration() * mSeekTimeByRatio));
            mSeekTimeByRatio = -1;
        }
        if (null != mp) {
            for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
                videoStateListener.onVideoPrepared(mp.getDuration());
            }
            Logger.debug(TAG, "onMediaPrepared setVolume=" + mLastVolume);
            // Applying the cached volume here keeps a mute or volume set before preparing on the
            // new player.
            mp.setVolume(mLastVolume, mLastVolume);
        }
    }

    @Override
    public void onMediaProgressChanged(int progress, int bufPercentage, int duration) {
        // A positive position without a first-frame event is reported as the first frame through
        // sendReuseFirstFrame, once, because it sets mRenderingStarted.
        if (progress > 0) {
            if (mRenderingStarted != true) {
                sendReuseFirstFrame();
            }
        }
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            // Buffer percentage becomes a fraction, e.g. 45 becomes 0.45.
            videoStateListener.onVideoProgress(progress, duration, bufPercentage / 100f);
        }
    }

    @Override
    public void onMediaRecycled() {
        Logger.debug(TAG, "onMediaRecycled");
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onMediaRecycled();
        }
    }

    @Override
    public void onMediaScreenChanged(MediaPlayScreenType mediaPlayScreenType) {
        Logger.debug(TAG, "onMediaScreenChanged=" + mediaPlayScreenType);
    }

    @Override
    public void onMediaSeekTo(int currentPosition) {
        Logger.debug(TAG, "onMediaSeekTo currentPosition=" + currentPosition);
    }

    @Override
    public void onMediaStart() {
        Logger.debug(TAG, "onMediaStart");
        // Start events closer than 10 ms to the last forwarded one are dropped, so listeners and
        // the speed update run once per burst.
        if (System.currentTimeMillis() - this.mLastStartTime > 10) {
            Logger.debug(TAG, "--onMediaStart--");
            mLastStartTime = System.currentTimeMillis();
            for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
                videoStateListener.onVideoStart();
            }
            if (null != mTextureVideoView) {
                mTextureVideoView.setPlayRate(mVideoPlaySpeed);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        Logger.debug(TAG, "onVideoSizeChanged," + "width=" + width + ",height=" + height + ",sar_num=" + sar_num + ",sar_den=" + sar_den);
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void pause() {
        // The inner player is paused only if playing, but PAUSE is recorded anyway so a later
        // onMediaPrepared pauses too.
        super.pause();
        if (mTextureVideoView != null && mTextureVideoView.isPlaying()) {
            mTextureVideoView.pauseVideo(false);
        }
        monitorPause();
        mMethodCallState = MethodCallState.PAUSE;
    }

    @Override
    public void release() {
        // Superclass and monitor run first, then the inner view is removed and destroyed, then
        // state is cleared. RELEASE makes later setVideoResource calls return early.
        super.release();
        monitorRelease();
        if (null != mTextureVideoView) {
            if (null != mTextureVideoView.getView()) {
                removeView(mTextureVideoView.getView());
            }
            mTextureVideoView.destroy();
            mTextureVideoView = null;
        }
        unRegisterListener();
        mMethodCallState = MethodCallState.RELEASE;
        mHasSetVideoResource = false;
        mVideoStarted = false;
        // Pending buffering messages are dropped so no loading callback fires after release.
        mTBVideoViewHandler.removeMessages(MSG_WHAT_BUFFERING_START);
        mTBVideoViewHandler.removeMessages(MSG_WHAT_BUFFERING_END);

        if (null != mDebugAlertDialog && mDebugAlertDialog.isShowing()) {
            mDebugAlertDialog.dismiss();
            mDebugAlertDialog = null;
        }
    }

    @Override
    public void seek(float progress) {
        // The fraction is turned into a rounded position, e.g. 0.333 of 10000 gives 0.5 + 3330 =
        // 3330.5, truncated to 3330. It is also stored, so onMediaPrepared seeks again by the same
        // ratio.
        super.seek(progress);
        if (null != mTextureVideoView) {
            int postion = (int) (0.5 + mTextureVideoView.getDuration() * progress);

            mTextureVideoView.seekTo(postion);
        }
        mSeekTimeByRatio = progress;
    }

    public void sendReuseFirstFrame() {

        // Sends the first-frame callback with the current size for a player that shows progress
        // without the first-frame info event.
        mRenderingStarted = true;
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onRenderedFirstFrame(getVideoWidth(), getVideoHeight());
        }
    }

    @Override
    public void setLoopPlay(boolean loopPlay) {
        super.setLoopPlay(loopPlay);
        if (null != mTextureVideoView) {
            // Looping is set on both the wrapper and the underlying player so an already running
            // player follows it.
            mTextureVideoView.setLooping(loopPlay);
            final MediaPlayerRecycler mediaPlayerRecycler = mTextureVideoView.mMediaPlayerRecycler;
            if (null != mediaPlayerRecycler && null != mediaPlayerRecycler.mMediaPlayer) {
                mediaPlayerRecycler.mMediaPlayer.setLooping(loopPlay);
            }
        }
    }

    @Override
    public void setMute(boolean mute) {
        // Mute maps to volume 0 and unmute to 1, so unmuting does not restore a custom volume from
        // setVolume.
        super.setMute(mute);
        final TextureVideoView textureVideoView = this.mTextureVideoView;
        if (mute) {
            if (null != textureVideoView) {
                textureVideoView.setVolume(0f);
            }
            mLastVolume = 0f;
        } else {
            if (null != textureVideoView) {
                textureVideoView.setVolume(1f);
            }
            mLastVolume = 1f;
        }
        Logger.debug(TAG, "setMute setVolume=" + mLastVolume);
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        if (null != mTextureVideoView) {
            mTextureVideoView.setPlayRate(speed);
        }
        final long totalPlayTime = getTotalPlayTime();
        if (null == this.mCurrentPlaySpeed) {
            mAvgPlaySpeedUtil.markPlaySpeed(new PlaySpeed(0, totalPlayTime, 1f));
            this.mCurrentPlaySpeed = new PlaySpeed(totalPlayTime, mVideoPlaySpeed);
            mAvgPlaySpeedUtil.markPlaySpeed(this.mCurrentPlaySpeed);
        }

        // Right after the first-call block the speeds match, so this block runs only on later
        // changes.
        if (!MediaLibUtil.floatEquals(mCurrentPlaySpeed.getPlaySpeed(), mVideoPlaySpeed)) {
            mCurrentPlaySpeed.setEndTime(totalPlayTime);
            this.mCurrentPlaySpeed = new PlaySpeed(totalPlayTime, mVideoPlaySpeed);
            mAvgPlaySpeedUtil.markPlaySpeed(this.mCurrentPlaySpeed);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // The superclass keeps the surface for the next setVideoResource, and an existing player
        // gets it now.
        super.setSurface(surface);
        if (mTextureVideoView != null) {
            mTextureVideoView.setSurface(surface);
        }
    }

    @Override
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        super.setSurfaceSize(surfaceWidth, surfaceHeight);
        if (mTextureVideoView != null) {
            mTextureVideoView.setSurfaceSize(surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void setVideoAspectRatio(VideoAspectRatio videoAspectRatio) {
        super.setVideoAspectRatio(videoAspectRatio);
        // Only an existing player and a changed value trigger work; setVideoResource resets
        // mLastAspectRatio to null so the next call applies again.
        if (mTextureVideoView != null && mLastAspectRatio != videoAspectRatio) {
            mLastAspectRatio = videoAspectRatio;
            switch (videoAspectRatio) {
                case FIT_CENTER:
                    mTextureVideoView.setAspectRatio(MediaAspectRatio.DW_FIT_CENTER);
                    removeVideoStateListener(listenerAdapter);
                    break;
                case CENTER_CROP:
                    mTextureVideoView.setAspectRatio(MediaAspectRatio.DW_CENTER_CROP);
                    removeVideoStateListener(listenerAdapter);
                    break;
                case FIT_X_Y:
                    mTextureVideoView.setAspectRatio(MediaAspectRatio.DW_FIT_X_Y);
                    removeVideoStateListener(listenerAdapter);
                    break;
                // FIT_TOP uses center crop, resizes this view's height to the video and keeps
                // resizing through listenerAdapter; the other modes remove that listener.
                case FIT_TOP:
                    mTextureVideoView.setAspectRatio(MediaAspectRatio.DW_CENTER_CROP);
                    changeVideoViewHeight(getVideoWidth(), getVideoHeight());
                    addVideoStateListener(listenerAdapter);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public synchronized void setVideoResource(DoveVideoInfo doveVideoInfo) {
        if (null == doveVideoInfo) {
            Logger.error(TAG, "setVideoResource null == doveVideoInfo");
            return;
        }
        // At least one source is required: a plain URL, a resource list, or a live info with an
        // FLV or RTC URL.
        if (null == doveVideoInfo.doveVideoUrl
                && (null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty())
                && (null == doveVideoInfo.liveInfo || (TextUtils.isEmpty(doveVideoInfo.liveInfo.flvUrl) && TextUtils.isEmpty(doveVideoInfo.liveInfo.rtcUrl)))) {
            Logger.error(TAG, "setVideoResource null == videoResource");
            return;
        }
        // The info is stored before the lazy check so start can call this again with it.
        this.mDoveVideoInfo = doveVideoInfo;
        if (mInitParams.mLazyLoading && (mMethodCallState == MethodCallState.NONE)) {
            Logger.debug(TAG, "setVideoResource mInitParams.mLazyLoading && mUserStartState == USER_START_STATE_NONE");
            return;
        }
        if (mMethodCallState == MethodCallState.RELEASE) {
            Logger.warn(TAG, "mMethodCallState == MethodCallState.RELEASE");
            return;
        }
        if (mHasSetVideoResource) {
            Logger.error(TAG, "setVideoResource hasSetVideoResource");
            return;
        }

        if (null != this.mDoveVideoInfo.resources && !this.mDoveVideoInfo.resources.isEmpty()) {
            final StringBuilder definition = new StringBuilder();
            for (final DoveVideoResource doveVideoResource : this.mDoveVideoInfo.resources) {
                definition.append(doveVideoResource.definition).append("#");
            }
            Logger.info(TAG, "video definition=" + definition);
        }

        //一些变量初始化
        mIsLoading = false;
        // mHasSetVideoResource is set here, after all early returns, so a rejected call does not
        // block a later one.
        mHasSetVideoResource = true;
        mRenderingStarted = false;
        mSeekTimeByProgress = -1;
        mSeekTimeByRatio = -1;


        //初始化mMediaContext和mMediaPlayControlContext
        mMediaContext = new MediaContext(getContext());
        // Each resource gets a new play token built from the device id and the current time.
        mMediaContext.mPlayToken = genPlayTokenId(UTUtdid.instance(getContext().getApplicationContext()).getValue());
        // Maps the scenario to MediaContext's integer code; any other value leaves the default.
        switch (this.mInitParams.mVideoScenarioType) {
            case PLAY_BACK:
                mMediaContext.mScenarioType = 2;
                break;
            case LIVE:
                mMediaContext.mScenarioType = 0;
                break;
            case LIVE_LINK:
                mMediaContext.mScenarioType = 1;
                break;
            default:
                break;
        }
        this.mMediaPlayControlContext = getMediaPlayControlContext(mInitParams, mDoveVideoInfo);
        // The account id is always "-1".
        this.mMediaPlayControlContext.mAccountId = "-1";
        mMediaContext.mMediaPlayContext = this.mMediaPlayControlContext;

        if (null != mInitParams.mTrackParamsMap && !mInitParams.mTrackParamsMap.isEmpty()) {
            mMediaContext.addUtParams(mInitParams.mTrackParamsMap);
        }
        mMediaContext.setNeedCommitUserToFirstFrame(true);

        if (null != mInitParams.mCustomParams && !mInitParams.mCustomParams.isEmpty()) {
            mMediaContext.addCustomParam(mInitParams.mCustomParams);
        }

        // The reuse token comes from init params first. With reuse enabled it falls back to the
        // cache key, then to a key from the URL. With reuse off and no token it stays null.
        String surfaceReuseToken = mInitParams.mReusePlayerToken;

        if (null == surfaceReuseToken && mInitParams.mReusePlayer) {
            surfaceReuseToken = mMediaPlayControlContext.getCacheKey();
            if (null == surfaceReuseToken) {
                surfaceReuseToken = VideoUrlKeyUtil.generateKey(mMediaPlayControlContext.getVideoUrl());
            }
        }


        // Surface values from init params are set first; a surface or positive size given later
        // through the setters overrides them.
        mMediaContext.setSurface(mInitParams.mSurface);
        mMediaContext.setSurfaceWidth(mInitParams.mSurfaceWidth);
        mMediaContext.setSurfaceHeight(mInitParams.mSurfaceHeight);

        if (mSurface != null) {
            mMediaContext.setSurface(mSurface);
        }

        if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
            mMediaContext.setSurfaceWidth(mSurfaceWidth);
            mMediaContext.setSurfaceHeight(mSurfaceHeight);
        }

        mTextureVideoView = new TextureVideoView(mMediaContext, surfaceReuseToken);

        registerListener();

        if (null != mTextureVideoView.getView()) {
            // Without margins the player view is centered at wrap size; index 0 keeps it below
            // other children of this view.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            // With margins the player view sits in a black container filling this view, and the
            // margins apply to the container.
            if (null != mInitParams.mBaseUIControllerAdapter && null != mInitParams.mBaseUIControllerAdapter.getVideoViewMargin()) {
                FrameLayout.LayoutParams finalLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                final Rect videoViewMargin = mInitParams.mBaseUIControllerAdapter.getVideoViewMargin();
                finalLayoutParams.setMarginStart(videoViewMargin.left);
                finalLayoutParams.setMarginEnd(videoViewMargin.right);
                finalLayoutParams.topMargin = videoViewMargin.top;
                finalLayoutParams.bottomMargin = videoViewMargin.bottom;

                FrameLayout container = new FrameLayout(getContext());
                container.setBackgroundColor(Color.BLACK);
                container.setId(R.id.video_view_container);
                container.addView(mTextureVideoView.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                addView(container, 0, finalLayoutParams);
            } else {
                addView(mTextureVideoView.getView(), 0, layoutParams);
            }

            // Listeners hear only of real bound changes, not every layout pass.
            this.mTextureVideoView.getView().addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
                    for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
                        videoStateListener.onVideoViewSizeChanged(left, top, right, bottom);
                    }
                }
            });
        }
        // The aspect ratio is applied now, since setVideoAspectRatio needs the inner player.
        setVideoAspectRatio(mInitParams.mVideoAspectRatio);
        mTextureVideoView.setVolume(mLastVolume);
        Logger.debug(TAG, "mTextureVideoView setVolume=" + mLastVolume);
        mTextureVideoView.setLooping(mInitParams.mLoopPlay);

        //设置AVSDK监控数据
        mTextureVideoView.setVideoPath(mMediaPlayControlContext.getVideoUrl());
        // Monitoring data from the media context goes to the player along with the chosen URL.
        mTextureVideoView.setMonitorData(mMediaContext.getUTParams());
        Logger.info(TAG, "videoDefinition=" + mMediaPlayControlContext.getVideoDefinition() + " mSupportH265HWDecoder=" + mMediaPlayControlContext.isH265() + " isHardwareAvc=" + mMediaPlayControlContext.isHardwareAvc() + " isLowPerformance=" + mMediaPlayControlContext.isLowPerformance() + " netSpeed=" + mMediaPlayControlContext.getNetSpeed());

        //预热直播流
        if (mInitParams.mNeedWarmupLiveStream && mInitParams.mVideoScenarioType != VideoScenarioType.PLAY_BACK) {
            mTextureVideoView.warmupLiveStream(new MediaLiveWarmupConfig());
        }


        // An earlier start, such as the lazy path in start, or auto-start triggers playback here.
        if (mInitParams.mAutoStart || MethodCallState.START == mMethodCallState) {
            startVideo();
        }

        final VideoTrackParams videoTrackParams = mInitParams.videoTrackParams;
        if (null != videoTrackParams) {
            // Every new resource gets a fresh random play id in its track params.
            videoTrackParams.setPlayId(UUID.randomUUID().toString());
        }

        // Cleared so a later setVideoAspectRatio applies even when the value equals the one just
        // set.
        mLastAspectRatio = null;
        fillParamsForReusePlayer();
        showDebugInfo();
    }

    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);
        // The volume is cached before the player is touched, so a player built later still gets
        // it.
        mLastVolume = volume;
        Logger.debug(TAG, "setVolume=" + volume);
        if (null != mTextureVideoView) {
            mTextureVideoView.setVolume(volume);
        }
    }

    @Override
    public void start() {
        super.start();
        // START is recorded first so a player built or prepared later still starts.
        mMethodCallState = MethodCallState.START;

        if (null != mTextureVideoView && !mTextureVideoView.isPlaying()) {
            // A recycled or never-started player needs the full start; a paused one resumes.
            if (mTextureVideoView.isRecycled() == true || mVideoStarted == false) {
                startVideo();
            } else {
                mTextureVideoView.playVideo();
            }
            Logger.debug(TAG, "start video path=" + mTextureVideoView.getVideoPath());
        } else if (null == mTextureVideoView) {
            // With lazy loading and a stored info, the player is built now; setVideoResource then
            // starts it because the state is START.
            if (mInitParams.mLazyLoading && null != mDoveVideoInfo) {
                setVideoResource(mDoveVideoInfo);
            } else {
                Logger.debug(TAG, "start null==mTextureVideoView");
            }
        }
    }

    /**
     * For playback with a positive mQueryVideoResourcesCostTime, it installs a first-render
     * adapter returning the current time minus that value. The difference is taken once here, not
     * when the adapter is called. It then starts the inner player and marks it started.
     */
    public void startVideo() {
        if (mTextureVideoView == null) {
            return;
        }
        //首播耗时监控
        if (mInitParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK
                && 0 < mQueryVideoResourcesCostTime
        ) {
            Logger.debug(TAG, "isUseVideoIdForPlayer setFirstRenderAdapter mQueryVideoResourcesCostTime=" + mQueryVideoResourcesCostTime);

            final long detaTime = System.currentTimeMillis() - mQueryVideoResourcesCostTime;
            mTextureVideoView.setFirstRenderAdapter(() -> {
                return detaTime;
            });
        }

        mTextureVideoView.startVideo();
        mVideoStarted = true;
    }

    @Override
    public void stop() {
        // Stop closes the inner player but keeps it; release is what destroys it and clears state.
        super.stop();
        monitorStop();
        if (mTextureVideoView != null) {
            printPlayerRunTimeInfo();
            mTextureVideoView.closeVideo();
        }
    }

    @Override
    public void seek(long progress) {
        // The position is applied now and also stored for replay in onMediaPrepared.
        super.seek(progress);
        if (null != mTextureVideoView) {
            mTextureVideoView.seekTo((int) progress);
        }
        mSeekTimeByProgress = (int) progress;
    }

    /**
     * Runs on the main looper and holds the view weakly, so a pending message does not keep the
     * view alive; messages for a collected view are ignored.
     */
    public static class TBVideoViewHandler extends Handler {
        WeakReference<TBVideoView> weakReference;

        public TBVideoViewHandler(TBVideoView tbVideoView) {
            super(Looper.getMainLooper());

            this.weakReference = new WeakReference<>(tbVideoView);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            TBVideoView tbVideoView = weakReference.get();
            if (null == tbVideoView) {
                return;
            }
            if (msg.what == MSG_WHAT_BUFFERING_START) {
                // Each delivery clears both codes so a stale opposite message cannot follow and
                // undo it.
                removeMessages(MSG_WHAT_BUFFERING_START);
                removeMessages(MSG_WHAT_BUFFERING_END);

                tbVideoView.notifyBufferingStart();
            } else if (msg.what == MSG_WHAT_BUFFERING_END) {
                removeMessages(MSG_WHAT_BUFFERING_START);
                removeMessages(MSG_WHAT_BUFFERING_END);

                tbVideoView.notifyBufferingEnd();
            }
        }
    }
}
