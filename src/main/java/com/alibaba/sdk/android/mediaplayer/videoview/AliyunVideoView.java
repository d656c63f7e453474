/*
 * Plays one video through an AliPlayer obtained from AliyunPlayerManager, and turns the player's
 * callbacks into the monitor and doTrigger events of MonitorVideoView. All player setup happens in
 * setVideoResource. Under lazy loading it waits until start has set methodCallState to START, then
 * loads native libraries, installs a process-wide backup-URL callback once, attaches listeners,
 * renders into either a Flutter SurfaceTexture or an AliDisplayView child, and finally sets the
 * data source and prepares. Two static maps keyed by the primary URL let the global callback
 * return a backup URL and flag the owning view as degraded. release and onPlayerRelease both tear
 * the player down, but only release clears the map entries and the manager registration.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.IVideoPlayerControl;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoResource;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.EncodeType;
import com.alibaba.sdk.android.mediaplayer.model.PlaySpeed;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunPlayerUtil;
import com.alibaba.sdk.android.mediaplayer.utils.AvgPlaySpeedUtil;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;
import com.alibaba.sdk.android.mediaplayer.utils.VideoResourcePickV2Util;
import com.alibaba.sdk.android.mediaplayer.utils.aliyun_player_manager.AliyunPlayerManager;
import com.alibaba.sdk.android.mediaplayer.utils.aliyun_player_manager.OnAliyunPlayerReleaseListener;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.PlayerScene;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.videoview.AliDisplayView;
import com.cicada.player.utils.FrameInfo;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.DeviceUtils;

/**
 * 阿里云 业务播放器
 * <p>
 * 功能：
 * 使用阿里云播放器播放视频，支持各种播放参数的设置，支持自适应降级，可以精细化处理视频播放中的各种状态事件。
 * <p>
 * 备注：
 * 懒加载时，第一次调用 play/resume 的时候加载。
 */
class AliyunVideoView extends MonitorVideoView implements OnAliyunPlayerReleaseListener {

    private static final String TAG = AliyunVideoView.class.getSimpleName() + ".AliSourcingMedia";
    /**
     * Guards the one-time install in aliPlayerGlobalConfig; it is static, so the callback is
     * installed once per process rather than once per view.
     */
    private static volatile boolean hasPlayerGlobalConfig = false;
    /**
     * Maps a primary video URL to its backup URL. setVideoResource adds an entry when the picked
     * resource has backupVideoInfo, release removes it, and the global callback reads it.
     */
    private static final Map<String, String> H265_TO_H264_MAP = new ConcurrentHashMap<>();
    /**
     * Keyed by the primary video URL, with the view that registered it as the value.
     */
    private static final Map<String, WeakReference<AliyunVideoView>> BACKUP_URL_VIEW_MAP = new ConcurrentHashMap<>();
    /**
     * Static counter that limits the debug-build toast in setVideoResource to the first three
     * loads across all instances.
     */
    private static int debugToastCount = 3;

    public AliyunVideoView(@NonNull Context context) {
        super(context);
        // Gives every instance the same fixed view id.
        this.setId(R.id.aliyun_video_view);
    }

    /**
     * 阿里云播放器，设置降级策略
     */
    private static void aliPlayerGlobalConfig() {
        // 在全局只需要设置一次，设置所有播放器使用的降级接口
        if (!hasPlayerGlobalConfig) {
            // The flag is set before the callback is installed, so later calls skip the whole
            // block.
            hasPlayerGlobalConfig = true;
            // The callback is process-wide, so it cannot tell which view asked. It finds the owner
            // only through BACKUP_URL_VIEW_MAP, using the original URL the player passes in.
            AliPlayerGlobalSettings.setAdaptiveDecoderGetBackupURLCallback(
                    new AliPlayerGlobalSettings.OnGetBackupUrlCallback() {
                @Override
                public String getBackupUrlCallback(int i,
                                                   int i1,
                                                   String originalUrl) {
                    DoveLogUtil.logE(
                            TAG,
                            "aliPlayerGlobalConfig: OnGetBackupUrlCallback " +
                                    "oriBizScene=" + i +
                                    ",oriCodecType=" + i1 +
                                    ",originalUrl=" + originalUrl
                    );
                    // Only URLs that some view registered get a replacement. The owning view, if
                    // not yet collected, records the degrade, so getMediaUrl then reports the
                    // backup URL and getExtraInfo sets degrade_backup_url to "1".
                    if (H265_TO_H264_MAP.containsKey(originalUrl)) {
                        WeakReference<AliyunVideoView> viewRef = BACKUP_URL_VIEW_MAP.get(originalUrl);
                        AliyunVideoView view = viewRef != null ? viewRef.get() : null;
                        if (view != null) {
                            view.hasDegradeBackupUrl = true;
                        }
                        return H265_TO_H264_MAP.get(originalUrl);
                    }
                    // URLs with no registered backup get an empty string back instead of a
                    // replacement.
                    return "";
                }
            });
        }
    }

    /**
     * 调整 videoView 高度
     *
     * @param videoWidth  aliPlayer.getVideoWidth()
     * @param videoHeight aliPlayer.getVideoHeight()
     */
    private void changeVideoViewHeight(int videoWidth, int videoHeight) {
        // A zero size leaves the layout untouched and avoids dividing by zero. Both getters return
        // 0 while no player exists or the video size is still unknown.
        if (videoWidth != 0 && videoHeight != 0) {
            ViewGroup.LayoutParams lp = this.getLayoutParams();
            if (lp != null) {
                // Keeps the video's aspect ratio at the view's current width. Example: a 1080-wide
                // view showing a 1920x1080 video gets 1080 / 1920 * 1080 = 607.5, truncated to
                // 607.
                lp.height = (int) (this.getWidth() / (videoWidth * 1.0f) * videoHeight);
                this.setLayoutParams(lp);
            }
        }
    }

    /**
     * 视频尺寸变化时调整 view 高度
     */
    private final VideoStateListenerAdapter listenerAdapter = new VideoStateListenerAdapter() {
        // This adapter is registered only while the aspect mode is FIT_TOP, so the height follows
        // each later size change reported to the view's listeners.
        @Override
        public void onVideoSizeChanged(int width, int height) {
            changeVideoViewHeight(width, height);
        }
    };

    /**
     * LIVE wins regardless of duration. Otherwise the duration is divided by 60 using integer
     * division: 359 gives 5 (SHORT), 360 gives 6 (MEDIUM), 1859 gives 30 (MEDIUM) and 1860 gives
     * 31 (LONG). A missing or non-positive duration falls back to SHORT.
     */
    private PlayerScene getPlayerScene() {
        if (mInitParams.mVideoScenarioType == VideoScenarioType.LIVE) {
            return PlayerScene.LIVE;
        }
        if (mDoveVideoInfo != null && mDoveVideoInfo.duration > 0) {
            int minute = mDoveVideoInfo.duration / 60;
            if (minute <= 5) {
                return PlayerScene.SHORT;
            } else if (minute <= 30) {
                return PlayerScene.MEDIUM;
            } else {
                return PlayerScene.LONG;
            }
        }
        return PlayerScene.SHORT;
    }

    /**
     * Package-private. It is null until setVideoResource obtains a player and again after
     * releasePlayer, and most getters below return 0 while it is null.
     */
    AliPlayer aliPlayer;
    /**
     * Created only in the SurfaceTexture path of setVideoResource; releasePlayer releases it and
     * sets it back to null.
     */
    private Surface surface;
    /**
     * The resource chosen by VideoResourcePickV2Util. Its video_url is the key for both static
     * maps, and release uses it to remove those entries.
     */
    private DoveVideoResource resultResource;

    /** 播放是否完成 */
    private boolean isCompletion = false;

    /** 播放是否加载中 */
    private boolean isLoading = false;

    /** 是否第一次播放 */
    private boolean isFirstStart = true;
    // 视频已发送首帧回调
    private boolean hasSendRenderedFirstFrame = false;
    // 播放器已回调视频渲染
    private boolean hasRenderedFirstFrame = false;
    // 设置的当前播放状态
    private volatile MethodCallState methodCallState = MethodCallState.NONE;
    /** 当前音量，非静音，音量为1 */
    private float currentVolume = 1;
    /** 当前缓存视频位置 */
    private long bufferedPosition = 0;
    /**
     * 降级备份地址
     */
    private boolean hasDegradeBackupUrl = false;
    /**
     * 降级使用软解码
     */
    private boolean hasDegradeSoftwareDecoder = false;

    /** 是否命中缓存 */
    private boolean hitCache = false;

    /** 当前播放速度统计 */
    private final AvgPlaySpeedUtil avgPlaySpeedUtil = new AvgPlaySpeedUtil();
    /** 当前播放的播放速度 */
    @Nullable
    private PlaySpeed currentPlaySpeed = null;

    ////////////////////////////////////////////////////////////////////////// aliyun player listener

    /** 播放结束时回调 */
    private final IPlayer.OnCompletionListener onCompletionListener = new IPlayer.OnCompletionListener() {
        // Completion is handled instead in onStateChangedListener, where the completion branch
        // updates the flags and fires the events.
        @Override
        public void onCompletion() {
            // nothing to do
        }
    };

    /** 播放环境准备完成时回调 */
    private final IPlayer.OnPreparedListener onPreparedListener = new IPlayer.OnPreparedListener() {
        // Preparation is reported from onStateChangedListener, which also passes the duration and
        // resizes the Flutter surface.
        @Override
        public void onPrepared() {
            // nothing to do
        }
    };

    /** 视频开始渲染时回调 */
    private final IPlayer.OnRenderingStartListener onRenderingStartListener = new IPlayer.OnRenderingStartListener() {
        @Override
        public void onRenderingStart() {
            // Rendering can begin before start is requested, for example after prepare when
            // auto-start is off. So the flag is stored and triggerRenderedFirstFrame also runs
            // from start; whichever comes second sends the event.
            DoveLogUtil.logD(TAG, "onRenderingStartListener onRenderingStart");
            // 加个标记，首帧回调还需等到播放状态为 START
            hasRenderedFirstFrame = true;
            // 监听播放渲染首帧
            triggerRenderedFirstFrame();
        }
    };

    /** 视频渲染回调 FrameInfo 有宽高 */
    private final IPlayer.OnPreRenderFrameCallback onPreRenderFrameCallback = new IPlayer.OnPreRenderFrameCallback() {
        // Registered so frames pass through this hook; the frame itself is not examined.
        @Override
        public boolean onPreRenderFrame(FrameInfo frameInfo) {
            // nothing to do
            return false;
        }
    };

    /**
     * 播放错误回调，上报并通知监听者
     */
    private final IPlayer.OnErrorListener onErrorListener = new IPlayer.OnErrorListener() {
        @Override
        public void onError(ErrorInfo error) {
            // Logs the code, message and extra before reporting the error.
            DoveLogUtil.logE(TAG,
                    "onErrorListener" +
                            " code=" + error.getCode() +
                            ",msg=" + error.getMsg() +
                            ",extra=" + error.getExtra()
            );
            // 编码一下
            String errorMsg = error.getMsg() + "#" + error.getExtra();
            // The message and extra are joined with "#" and URL-encoded so they travel as one
            // value. If encoding throws, the raw joined text is reported instead.
            try {
                errorMsg = URLEncoder.encode(errorMsg, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                DoveLogUtil.logE(TAG, "onErrorListener encode error", e);
            }
            // Monitoring and listeners receive the same numeric code value as a string, with the
            // same encoded message.
            monitorError(String.valueOf(error.getCode().getValue()), errorMsg);
            doTriggerVideoError(String.valueOf(error.getCode().getValue()), errorMsg);
        }
    };

    /**
     * 视频信息回调，有缓存信息等等
     */
    private final IPlayer.OnInfoListener onInfoListener = new IPlayer.OnInfoListener() {
        @Override
        public void onInfo(InfoBean infoBean) {
            DoveLogUtil.logD(TAG,
                    "onInfoListener" +
                            " code=" + infoBean.getCode() +
                            ",extraValue=" + infoBean.getExtraValue() +
                            ",extraMsg=" + infoBean.getExtraValue()
            );
            // A loop restart counts as one loop completion for both monitoring and listeners.
            if (infoBean.getCode() == InfoCode.LoopingStart) {
                monitorLoopCompletion();
                doTriggerLoopCompletion();
            } else if (infoBean.getCode() == InfoCode.CurrentPosition) {
                // Buffer progress is the fraction of the duration that is buffered, using the last
                // BufferedPosition info. With 30000 buffered and a duration of 60000 the listener
                // gets 0.5; with no duration yet it gets 0. Position and duration are narrowed to
                // int.
                long currentPosition = infoBean.getExtraValue();
                long duration = getDuration();
                float bufferProgress = duration > 0 ? (float) bufferedPosition / (float) duration : 0F;
                doTriggerVideoProgress((int) currentPosition, (int) duration, bufferProgress);
            } else if (infoBean.getCode() == InfoCode.BufferedPosition) {
                // 缓存位置
                bufferedPosition = infoBean.getExtraValue();
            } else if (infoBean.getCode() == InfoCode.SwitchToSoftwareVideoDecoder) {
                // 降级软解
                hasDegradeSoftwareDecoder = true;
            } else if (infoBean.getCode() == InfoCode.LocalCacheLoaded) {
                // 是否命中本地缓存
                hitCache = infoBean.getExtraValue() > 0;
            }
        }
    };

    /**
     * 播放器状态变化回调
     */
    private final IPlayer.OnStateChangedListener onStateChangedListener = new IPlayer.OnStateChangedListener() {
        @Override
        public void onStateChanged(int newState) {
            DoveLogUtil.logD(TAG, "onStateChangedListener newState=" + newState);
            // Only the state values in this chain are acted on; any other value is just logged.
            if (newState == 2) {
                // prepared
                doTriggerVideoPrepared(getDuration());
                // 每个时机都要更新下 flutter 总高度
                updateFlutterSurfaceSize();
            } else if (newState == 3) {
                // started
                isCompletion = false;
                // The first START after a load or after completion is reported as a start, and
                // later ones, such as a resume after pause, as a play.
                if (isFirstStart) {
                    doTriggerVideoStart();
                    isFirstStart = false;
                } else {
                    doTriggerVideoPlay();
                }
            } else if (newState == 4) {
                // paused
                doTriggerVideoPause();
            } else if (newState == 6) {
                // completion
                isCompletion = true;
                // Resetting isFirstStart makes a replay report start again. Setting
                // methodCallState to PAUSE makes isPlaying return false. isCompletion makes the
                // next start seek back to 0.
                isFirstStart = true;
                methodCallState = MethodCallState.PAUSE;
                // 播放结束了
                monitorCompletion();
                doTriggerVideoComplete();
            }
        }
    };

    /** 网络加载事件回调 （卡顿监控，更新） */
    private final IPlayer.OnLoadingStatusListener onLoadingStatusListener = new IPlayer.OnLoadingStatusListener() {
        @Override
        public void onLoadingBegin() {
            DoveLogUtil.logD(TAG, "onLoadingStatusListener onLoadingBegin");
            // Mirrors the loading begin and end events; isLoading() returns this flag.
            isLoading = true;
            monitorLoadingChanged(true);
            doTriggerLoadingChanged(true);
        }

        @Override
        public void onLoadingProgress(int percent, float kbps) {
            // Progress is only logged and is not passed on to listeners.
            DoveLogUtil.logD(TAG,
                    "onLoadingStatusListener onLoadingProgress," +
                            "percent=" + percent +
                            ",netSpeed=" + kbps
            );
        }

        @Override
        public void onLoadingEnd() {
            DoveLogUtil.logD(TAG, "onLoadingStatusListener onLoadingEnd");
            isLoading = false;
            monitorLoadingChanged(false);
            doTriggerLoadingChanged(false);
        }
    };

    /**
     * 视频尺寸回调
     * <p>
     * 可以在这里获取视频尺寸，更新 view ，以及传给监听者
     */
    private final IPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new IPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            // The size is forwarded to listeners, which include listenerAdapter in FIT_TOP mode,
            // before the Flutter buffer is resized.
            DoveLogUtil.logD(TAG,
                    "onVideoSizeChangedListener" +
                            " width=" + width +
                            ",height=" + height
            );
            // 尺寸改变时回调
            doTriggerVideoSizeChanged(width, height);
            // 每个时机都要更新下 flutter 总高度
            updateFlutterSurfaceSize();
        }
    };

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        // Each of the nine listeners registered in setVideoResource is cleared before
        // releaseAsync, so this view's listeners are detached from the player being released.
        if (this.aliPlayer != null) {
            // 消除所有监听
            this.aliPlayer.setOnCompletionListener(null);
            this.aliPlayer.setOnErrorListener(null);
            this.aliPlayer.setOnPreparedListener(null);
            this.aliPlayer.setOnInfoListener(null);
            this.aliPlayer.setOnLoadingStatusListener(null);
            this.aliPlayer.setOnRenderingStartListener(null);
            this.aliPlayer.setOnStateChangedListener(null);
            this.aliPlayer.setOnVideoSizeChangedListener(null);
            this.aliPlayer.setOnPreRenderFrameCallback(null);
            this.aliPlayer.releaseAsync();
        }
        // Clearing the reference lets a later setVideoResource pass its "already initialised"
        // guard and build a new player, and makes the getters return their defaults.
        this.aliPlayer = null;
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    /**
     * Sends the first-frame event only when rendering has started and start has been requested. It
     * is called from both onRenderingStart and start, and hasSendRenderedFirstFrame is never
     * cleared in this class, so the event fires at most once per view.
     */
    private void triggerRenderedFirstFrame() {
        // 监听播放渲染首帧
        if (!hasSendRenderedFirstFrame && hasRenderedFirstFrame && isPlaying()) {
            hasSendRenderedFirstFrame = true;
            DoveLogUtil.logD(TAG, "SendRenderedFirstFrame");
            // 首帧渲染完成
            monitorRenderFirstFrame();
            // 首帧渲染完成
            doTriggerRenderedFirstFrame(getVideoWidth(), getVideoHeight());
            // 每个时机都要更新下 flutter 总高度
            updateFlutterSurfaceSize();
        }
    }

    /**
     * 更新 flutter 的 surface 尺寸为视频宽高
     */
    private void updateFlutterSurfaceSize() {
        // 更新 flutter 的 surface 总高度为视频宽高
        if (mInitParams.mSurfaceTexture != null) {
            // Called on prepared, on size change and on first frame, so the Flutter buffer follows
            // the video size as it becomes known.
            mInitParams.mSurfaceTexture.setDefaultBufferSize(getVideoWidth(), getVideoHeight());
        }
    }

    @Override
    public boolean canReportPlayExperience() {
        // Experience data can be reported only while a player instance is attached.
        return aliPlayer != null;
    }

    @Override
    public float getAspectRatio() {
        // A ratio from the video metadata takes precedence. Otherwise the decoded size is used, so
        // 1280x720 gives 1.777…; the result is 0 when neither is known.
        float videoRatio = MediaLibUtil.getVideoRatio(mDoveVideoInfo);
        if (videoRatio > 0) {
            return videoRatio;
        }
        int videoWidth = getVideoWidth();
        int videoHeight = getVideoHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            return videoWidth * 1.0F / videoHeight;
        }
        return 0F;
    }

    @Override
    public float getAvgPlaySpeed() {
        // Closes the open speed segment at the current played time before averaging, so the time
        // spent at the current speed is counted.
        long totalPlayTime = getTotalPlayTime();
        if (currentPlaySpeed != null) {
            currentPlaySpeed.setEndTime(totalPlayTime);
        }
        return avgPlaySpeedUtil.getAvgPlaySpeed();
    }

    @Override
    public long getDuration() {
        if (this.aliPlayer != null) {
            return this.aliPlayer.getDuration();
        }
        return 0L;
    }

    @Override
    public String getEncodeType() {
        // Only the first track is inspected. A video track with codec name H264 or HEVC maps to
        // the enum name; any other codec, track type or missing media info falls back to the
        // parent.
        if (aliPlayer != null
                && aliPlayer.getMediaInfo() != null
                && aliPlayer.getMediaInfo().getTrackInfos() != null
                && !aliPlayer.getMediaInfo().getTrackInfos().isEmpty()) {
            List<TrackInfo> trackInfos = aliPlayer.getMediaInfo().getTrackInfos();
            TrackInfo trackInfo = trackInfos.get(0);
            if (trackInfo.getType() == TrackInfo.Type.TYPE_VIDEO) {
                if (trackInfo.codecName.equals("H264")) {
                    return EncodeType.H264.name();
                } else if (trackInfo.codecName.equals("HEVC")) {
                    return EncodeType.HEVC.name();
                }
            }
        }
        return super.getEncodeType();
    }

    @Override
    public Map<String, String> getExtraInfo() {
        // Returns a fresh map on each call, with each degrade flag written as "1" or "0".
        Map<String, String> result = new HashMap<>();
        // 降级备份链接
        result.put("degrade_backup_url", hasDegradeBackupUrl ? "1" : "0");
        // 降级软解码
        result.put("degrade_software_decoder", hasDegradeSoftwareDecoder ? "1" : "0");
        return result;
    }

    @Override
    public String getMediaUrl() {
        if (resultResource == null) {
            return null;
        }
        // After the global callback has marked this view as degraded, the backup resource's URL is
        // reported instead of the primary one.
        if (hasDegradeBackupUrl && resultResource.backupVideoInfo != null) {
            return resultResource.backupVideoInfo.video_url;
        }
        return resultResource.video_url;
    }

    @Override
    public String getPlayType() {
        return "aliyunplayer";
    }

    @Override
    public long getTotalPlayTime() {
        if (aliPlayer != null) {
            // Played duration divided by 1000 and truncated, so 2500 becomes 2. The speed segments
            // in setSpeed and getAvgPlaySpeed are measured in these units.
            return aliPlayer.getPlayedDuration() / 1000L;
        }
        return 0L;
    }

    @Override
    public int getVideoHeight() {
        if (aliPlayer != null) {
            return aliPlayer.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (this.aliPlayer != null) {
            return this.aliPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override
    public float getVolume() {
        if (this.aliPlayer != null) {
            return this.aliPlayer.getVolume();
        }
        // With no player this returns 0, while isMute still answers from currentVolume.
        return 0;
    }

    @Override
    public void init(
            @NonNull DoveVideoViewInitParams initParams) {
        monitorInit();
        // The parameters are stored before super.init runs, so the parent sees the new values.
        this.mInitParams = initParams;
        this.methodCallState = MethodCallState.NONE;
        // The initial volume is derived from the mute flag; setVideoResource later applies it to
        // the new player through setVolume(currentVolume).
        this.currentVolume = initParams.mMute ? 0F : 1F;

        super.init(initParams);
    }

    @Override
    public boolean isHitCache() {
        return hitCache;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean isMute() {
        // Reads the stored volume, not the player, so it answers correctly before the player
        // exists.
        return this.currentVolume == 0;
    }

    @Override
    public boolean isPlaying() {
        // Reflects the last requested call, not the player's reported state. Completion changes it
        // to PAUSE.
        return methodCallState == MethodCallState.START;
    }

    @Override
    public void onPlayerRelease() {
        // Called when the manager takes the player back. Unlike release, it leaves methodCallState
        // at PAUSE and keeps the map entries and manager registration. A later start therefore
        // finds aliPlayer null and rebuilds the player through setVideoResource.
        DoveLogUtil.logD(TAG, "onPlayerRelease");
        pause();
        stop();
        releasePlayer();
        doTriggerVideoRelease();
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        super.pause();
        monitorPause();
        // The state is recorded even with no player. Because it leaves NONE, a lazily loading view
        // stops skipping setVideoResource, but the load will not start playback unless mAutoStart
        // is set.
        methodCallState = MethodCallState.PAUSE;
        if (this.aliPlayer != null) {
            this.aliPlayer.pause();
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        monitorRelease();
        // RELEASE is set first so any later setVideoResource returns early instead of creating a
        // new player.
        methodCallState = MethodCallState.RELEASE;
        releasePlayer();
        // Entries exist only when a backup was registered, and they are keyed by the primary URL,
        // matching what setVideoResource put in the maps.
        if (resultResource != null && resultResource.backupVideoInfo != null) {
            H265_TO_H264_MAP.remove(resultResource.video_url);
            BACKUP_URL_VIEW_MAP.remove(resultResource.video_url);
        }
        // Unregisters this view from the manager, which onPlayerRelease does not do.
        AliyunPlayerManager.getInstance().removeAliyunPlayer(this);
        doTriggerVideoRelease();
        super.release();
    }

    /**
     * 跳转到进度
     *
     * @param percent 0-1
     */
    @Override
    public void seek(float percent) {
        super.seek(percent);
        if (this.aliPlayer != null) {
            // A fraction of the current duration: a duration of 60000 and a percent of 0.25 seek
            // to 15000. Nothing happens until the duration is known.
            long duration = this.aliPlayer.getDuration();
            if (duration > 0) {
                this.aliPlayer.seekTo((long) ((float) duration * percent));
            }
        }
    }

    /**
     * 循环播放
     *
     * @param loop 是否循环播放
     */
    @Override
    public void setLoopPlay(boolean loop) {
        // 调用接口默认实现
        super.setLoopPlay(loop);
        // Calls before the player exists are not lost, because setVideoResource applies
        // mInitParams.mLoopPlay once the player exists.
        if (this.aliPlayer != null) {
            this.aliPlayer.setLoop(loop);
        }
    }

    /**
     * 静音
     *
     * @param mute 是否静音
     */
    @Override
    public void setMute(boolean mute) {
        super.setMute(mute);
        // Muting stores exactly 0 and unmuting exactly 1, so any custom volume set earlier is
        // replaced by 1 on unmute.
        currentVolume = mute ? 0 : 1;
        if (this.aliPlayer != null) {
            this.aliPlayer.setVolume(currentVolume);
        }
    }

    /**
     * 设置播放速率
     *
     * @param speed 速率
     */
    @Override
    public void setSpeed(float speed) {
        // The speed segments below use mVideoPlaySpeed rather than the argument, and time is taken
        // from getTotalPlayTime, which is 0 before a player exists.
        super.setSpeed(speed);
        if (this.aliPlayer != null) {
            this.aliPlayer.setSpeed(speed);
        }
        // 平均播放倍速从这里开始统计
        long currentProgressForPlaySpeed = getTotalPlayTime();
        // On the first call, playback so far is recorded as a 1x segment from 0 to now, then an
        // open segment at the new speed begins. Example: switching to 2x at 40 records 0–40 at 1x
        // and opens 2x from 40.
        if (currentPlaySpeed == null) {
            // 以1x，开始计时开始播放，标记上一个播放速度
            avgPlaySpeedUtil.markPlaySpeed(new PlaySpeed(0, currentProgressForPlaySpeed, 1));
            currentPlaySpeed = new PlaySpeed(currentProgressForPlaySpeed, mVideoPlaySpeed);
            avgPlaySpeedUtil.markPlaySpeed(currentPlaySpeed);
        }
        // 走到这里其实已经有 currentPlaySpeed 了
        if (!MediaLibUtil.floatEquals(currentPlaySpeed.getPlaySpeed(), mVideoPlaySpeed)) {
            currentPlaySpeed.setEndTime(currentProgressForPlaySpeed);
            currentPlaySpeed = new PlaySpeed(currentProgressForPlaySpeed, mVideoPlaySpeed);
            avgPlaySpeedUtil.markPlaySpeed(currentPlaySpeed);
        }
    }

    @Override
    public void setVideoAspectRatio(VideoAspectRatio aspectRatio) {
        // Applied to the player only if one exists; setVideoResource calls this again right after
        // creating it, with the init parameter.
        super.setVideoAspectRatio(aspectRatio);
        if (aliPlayer != null) {
            /*
             * scaleMode的种类有：
             * #SCALE_ASPECT_FIT			视频按原比例缩放至完整显示在视图内。可能会有黑边.
             * #SCALE_ASPECT_FILL 			视频等比缩放填充整个View。可能会有一部分不可见.
             * #SCALE_TO_FILL 				视频进行缩放至充满整个视图。
             */
            switch (aspectRatio) {
                // Every mode except FIT_TOP removes listenerAdapter, so the view height stops
                // following the video size.
                case FIT_CENTER:
                    aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
                    removeVideoStateListener(listenerAdapter);
                    break;
                case CENTER_CROP:
                    aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
                    removeVideoStateListener(listenerAdapter);
                    break;
                case FIT_X_Y:
                    aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_TO_FILL);
                    removeVideoStateListener(listenerAdapter);
                    break;
                case FIT_TOP:
                    // 居顶部展示：按视频宽高调整 view 高度，并在视频尺寸变化时再次调整
                    aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
                    // At this moment the video size may still be 0, in which case nothing changes
                    // until listenerAdapter receives a size.
                    changeVideoViewHeight(getVideoWidth(), getVideoHeight());
                    addVideoStateListener(listenerAdapter);
                    break;
            }
        }

    }

    /**
     * 设置视频资源
     */
    @Override
    public void setVideoResource(DoveVideoInfo videoInfo) {
        // An invalid info is rejected before any state changes.
        if (!MediaLibUtil.checkVideoInfo(videoInfo)) {
            DoveLogUtil.logE(TAG, "setVideoResource checkVideoInfo false");
            return;
        }
        // 在懒加载的情况下，没有调用过 play/resume 的时候，不加载视频
        if (mInitParams.mLazyLoading && methodCallState == MethodCallState.NONE) {
            DoveLogUtil.logD(TAG, "setVideoResource mInitParams.mLazyLoading && methodCallState == MethodCallState.NONE");
            return;
        }
        if (methodCallState == MethodCallState.RELEASE) {
            DoveLogUtil.logD(TAG, "setVideoResource methodCallState == MethodCallState.RELEASE");
            return;
        }

        // 防多次初始化
        if (aliPlayer != null) {
            // A second call while a player exists is ignored, even if it carries a different
            // video.
            DoveLogUtil.logD(TAG, "setVideoResource aliPlayer != null");
            return;
        }
        // Per-load flags are reset, so a rebuilt player reports start and completion afresh.
        isCompletion = false;
        isLoading = false;
        // 是否第一次播放
        isFirstStart = true;

        // Native libraries and SDK setup come before the global settings call and player creation,
        // which use them.
        AliyunPlayerUtil.loadSo();
        AliyunPlayerUtil.setup();
        aliPlayerGlobalConfig();

        // 初始化播放器
        aliPlayer = AliyunPlayerManager.getInstance().getAliyunPlayer(getContext(), this);
        // On failure aliPlayer stays null, so a later start retries the whole setup.
        if (aliPlayer == null) {
            DoveLogUtil.logE(TAG, "setVideoResource aliPlayer == null");
            return;
        }

        // 设置追踪 ID
        aliPlayer.setTraceId(DeviceUtils.getUtdid(getContext()));

        aliPlayer.setOption(2, 1);
        // The scene comes from mDoveVideoInfo and the scenario type, not from the videoInfo
        // argument.
        PlayerScene playerScene = getPlayerScene();
        DoveLogUtil.logD(TAG, "setVideoResource getPlayerScene=" + playerScene);
        aliPlayer.setPlayerScene(playerScene);

        // 设置播放监听相关
        // 视频播放完成事件
        aliPlayer.setOnCompletionListener(onCompletionListener);
        // 视频播放错误事件
        aliPlayer.setOnErrorListener(onErrorListener);
        // 视频播放准备完成
        aliPlayer.setOnPreparedListener(onPreparedListener);
        // 视频播放信息
        aliPlayer.setOnInfoListener(onInfoListener);
        // 监听当前播放loading
        aliPlayer.setOnLoadingStatusListener(onLoadingStatusListener);
        // 视频播放开始
        aliPlayer.setOnRenderingStartListener(onRenderingStartListener);
        // 视频播放状态
        aliPlayer.setOnStateChangedListener(onStateChangedListener);
        // 视频size变化
        aliPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        // 视频渲染回调
        aliPlayer.setOnPreRenderFrameCallback(onPreRenderFrameCallback);

        // A supplied SurfaceTexture means Flutter rendering: the player draws into a Surface
        // wrapping it, and surface keeps that wrapper so releasePlayer can release it.
        if (mInitParams.mSurfaceTexture != null) {
            // 更新 flutter 的 surface 总高度为视频尺寸
            mInitParams.mSurfaceTexture.setDefaultBufferSize(getVideoWidth(), getVideoHeight());
            // flutter 场景使用其 SurfaceTexture
            surface = new Surface(mInitParams.mSurfaceTexture);
            aliPlayer.setSurface(surface);
        } else {
            // 设置播放视图
            AliDisplayView displayView = new AliDisplayView(getContext());
            // The init parameter chooses whether AliDisplayView prefers a SurfaceView or a
            // TextureView.
            if (mInitParams.mUseSurfaceView) {
                displayView.setPreferDisplayView(AliDisplayView.DisplayViewType.SurfaceView);
            } else {
                displayView.setPreferDisplayView(AliDisplayView.DisplayViewType.TextureView);
            }
            aliPlayer.setDisplayView(displayView);
            // addView throws if the child already has a parent, so the view is detached from any
            // parent first.
            if (displayView.getParent() instanceof ViewGroup) {
                ((ViewGroup) displayView.getParent()).removeView(displayView);
            }
            // displayView 放到 自己下面
            this.addView(displayView, 0);
            // 视图尺寸变化时回调
            displayView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Layout passes that leave the bounds unchanged are ignored, so listeners see only
                // real size changes.
                if (oldLeft == left && oldTop == top && oldRight == right && oldBottom == bottom) {
                    return;
                }
                doTriggerVideoViewSizeChanged(left, top, right, bottom);
            });
        }

        // 设置音量
        setVolume(currentVolume);
        // 设置循环播放
        setLoopPlay(mInitParams.mLoopPlay);
        // 设置显示比例
        setVideoAspectRatio(mInitParams.mVideoAspectRatio);
        // 选中的视频数据
        resultResource = VideoResourcePickV2Util.pickVideoResource(videoInfo);
        // Without a playable resource the player stays attached with no data source and is not
        // prepared.
        if (resultResource == null) {
            DoveLogUtil.logE(TAG, "setVideoResource pickVideoResource == null");
            return;
        }
        // 设置视频链接地址
        UrlSource urlSource = new UrlSource();
        // The primary URL is always the one given to the player; the backup is used only if the
        // player asks for it through the global callback.
        urlSource.setUri(resultResource.video_url);
        aliPlayer.setDataSource(urlSource);
        // 记录备用链接地址，供降级回调使用
        if (resultResource.backupVideoInfo != null) {
            // Registered before prepare so the global callback can already find the backup when
            // the player asks for it.
            H265_TO_H264_MAP.put(resultResource.video_url, resultResource.backupVideoInfo.video_url);
            BACKUP_URL_VIEW_MAP.put(resultResource.video_url, new WeakReference<>(this));
        }

        // The config is read, changed and written back; the changes take effect only through
        // setConfig, before prepare.
        final PlayerConfig config = aliPlayer.getConfig();
        // 设置网络超时时间
        config.mNetworkTimeout = AliyunConfigUtil.getAliyunNetworkTimeout();
        // 设置网络重试次数
        config.mNetworkRetryCount = AliyunConfigUtil.getAliyunNetworkRetryCount();
        // 当配置变更后，使用 setConfig 重新设置到 aliPlayer 实例中
        aliPlayer.setConfig(config);
        // 准备播放
        aliPlayer.prepare();
        // 自动播放或已调用过 start 时开始播放
        if (mInitParams.mAutoStart || methodCallState == MethodCallState.START) {
            // In the lazy path, start set START and then called this method. This call therefore
            // re-enters start, which now finds aliPlayer set and calls aliPlayer.start.
            start();
        }
        // Shown only in debug builds, at most three times per process.
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()
                && debugToastCount > 0) {
            Toast.makeText(getContext(), "aliyunplayer", Toast.LENGTH_SHORT).show();
            debugToastCount--;
        }
    }

    /**
     * 设置音量
     *
     * @param volume 音量
     */
    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);
        // Stored even without a player, so setVideoResource can apply it when the player is
        // created.
        this.currentVolume = volume;
        if (this.aliPlayer != null) {
            this.aliPlayer.setVolume(volume);
        }
    }

    /**
     * 开始播放
     */
    @Override
    public void start() {
        super.start();
        monitorStart();
        // START is set before loading so the lazy guard in setVideoResource lets the load through
        // and its final check starts playback.
        methodCallState = MethodCallState.START;
        if (this.aliPlayer == null) {
            // 懒加载时尚未加载，这里加载
            if (mDoveVideoInfo != null) {
                setVideoResource(mDoveVideoInfo);
            }
        } else {
            // After completion, playback restarts from position 0 instead of resuming at the end.
            if (isCompletion) {
                // 播放结束从 0 开始播放
                aliPlayer.seekTo(0);
            }
            this.aliPlayer.start();
        }
        // Covers the case where rendering began before start was requested.
        triggerRenderedFirstFrame();
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() {
        // methodCallState is not changed here, so isPlaying keeps its previous answer.
        super.stop();
        monitorStop();
        if (this.aliPlayer != null) {
            this.aliPlayer.stop();
        }
    }

    /**
     * 跳转到指定位置
     *
     * @param position 播放位置
     */
    @Override
    public void seek(long position) {
        super.seek(position);
        if (this.aliPlayer != null) {
            // The position is passed to the player unchanged and is ignored while no player
            // exists.
            this.aliPlayer.seekTo(position);
        }
    }
}
