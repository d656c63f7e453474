/*
 * A live-stream video view that builds its own MediaPlayControlContext for live and live-link
 * scenarios and registers itself as the first-render adapter of a MonitorMediaPlayer.
 * setVideoResource attaches the first-frame callback once the parent has created the player. start
 * and startVideo record the first start time, register the adapter on the texture view, call the
 * parent and then bind the core player with the stored runnable; pause unbinds it and release
 * clears the runnable. getStartTime feeds first-frame timing and prefers an externally set start
 * time. Player errors go to the business layer with a fixed code, and when the runtime context is
 * in debug mode, reuse and pull-URL details are logged.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.LiveUrlConvertUtils;
import com.alibaba.sdk.android.mediaplayer.utils.MediaPlayControlUtil;
import com.taobao.adapter.FirstRenderAdapter;
import com.taobao.mediaplay.MediaPlayControlContext;
import com.taobao.taobaoavsdk.recycle.MediaPlayerRecycler;

import java.lang.reflect.Field;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.MonitorMediaPlayer;
import tv.danmaku.ijk.media.player.TaobaoMediaPlayer;

/**
 * 简易直播视频播放
 */
class TBLiveSimpleVideoView extends TBVideoView implements FirstRenderAdapter, LiveComplexListener {
    private static final String TAG = TBLiveSimpleVideoView.class.getSimpleName();
    /**
     * Handed to MonitorMediaPlayer.bindCorePlayer on each start or startVideo; it is set through
     * setBindCorePlayerLoseRunnable and nulled by release, so a start after release binds with
     * null.
     */
    private Runnable bindCorePlayerLoseRunnable;


    /**
     * 第一次进入开始播放时间
     */
    private long firstStartTime = 0;
    /**
     * 外部开始播放时间,如果没有,取firstStartTime
     */
    private long outStartTime = 0;

    public TBLiveSimpleVideoView(@NonNull Context context) {
        super(context);
        // Gives each instance the same fixed resource id.
        setId(R.id.tb_live_simple_video_view);
    }

    /**
     * Reads a private reuse flag by reflection and logs when it is true; it runs only in debug
     * mode with a non-null player, and any exception from the lookup or cast is caught, so only
     * the log line is lost.
     */
    private void showReuseDebugInfo(MonitorMediaPlayer monitorMediaPlayer) {
        if (SourcingBase.getInstance().getRuntimeContext().isDebug() && null != monitorMediaPlayer) {
            try {
                // getDeclaredField sees only fields declared by that exact class, so the lookup
                // goes to the superclass of the runtime player class.
                Field mReuseFlagField = monitorMediaPlayer.getClass().getSuperclass().getDeclaredField("mReuseFlag");
                mReuseFlagField.setAccessible(true);
                Boolean isReuse = (Boolean) mReuseFlagField.get(monitorMediaPlayer);
                if (isReuse) {
                    logD("播放器复用！！！");
                }
            } catch (Exception exception) {
            }

        }

    }


    /**
     * Returns an empty string outside debug mode or without a control context; otherwise it
     * returns "platform,protocol,warmupFlag=value".
     */
    @NonNull
    private String getPlayInfo() {
        StringBuilder playInfo = new StringBuilder();
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            if (null != mMediaPlayControlContext) {
                String videoUrl = mMediaPlayControlContext.getVideoUrl();
                if (null != mTextureVideoView && null != mTextureVideoView.mMediaPlayerRecycler && null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
                    AbstractMediaPlayer absMediaPlayer = mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
                    if (absMediaPlayer instanceof TaobaoMediaPlayer) {
                        // The URL a TaobaoMediaPlayer reports takes precedence over the one stored
                        // in the control context.
                        videoUrl = ((TaobaoMediaPlayer) absMediaPlayer).getPlayUrl();
                    }
                }
                // These literal "null" labels are logged when the URL is empty or no marker below
                // matches.
                String pullUrlProtocol = "null";
                String pullUrlPlatform = "null";
                if (!TextUtils.isEmpty(videoUrl)) {
                    // The first service marker picks the platform label, then a host marker picks
                    // flv or rtc; a URL matching a service but neither host keeps protocol "null".
                    if (videoUrl.contains("icbu-live-service")) {
                        pullUrlPlatform = "阿里云";
                        if (videoUrl.contains("flv-pull-a.example")) {
                            //flv拉流
                            pullUrlProtocol = "flv";
                        } else if (videoUrl.contains("rtc-pull-a.example")) {
                            //rtc拉流
                            pullUrlProtocol = "rtc";
                        }
                    } else if (videoUrl.contains("mobile-live-service")) {
                        pullUrlPlatform = "淘宝";
                        //淘宝直播
                        if (videoUrl.contains("flv-pull-b.example")) {
                            //淘宝flv拉流
                            pullUrlProtocol = "flv";
                        } else if (videoUrl.contains("rtc-pull-b.example")) {
                            //淘宝rtc拉流
                            pullUrlProtocol = "rtc";
                        }
                    }
                }
                playInfo.append(pullUrlPlatform).append(",");
                playInfo.append(pullUrlProtocol).append(",");
                playInfo.append("warmupFlag=").append(mMediaContext.getWarmupFlag());
            }
        }
        return playInfo.toString();
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void onMediaPlay() {
    }

    @Override
    public void onMediaPause(boolean isComplete) {

    }

    @Override
    public void onMediaClose() {

    }

    @Override
    public void onMediaStart() {

    }

    /**
     * Synchronized, so concurrent calls on this view cannot interleave player setup with the
     * adapter attachment below.
     */
    @Override
    public synchronized void setVideoResource(DoveVideoInfo doveVideoInfo) {
        logD("setVideoResource,初始化播放器");
        super.setVideoResource(doveVideoInfo);
        //setVideoResource后获取到MediaPlayer
        if (null != mTextureVideoView && null != mTextureVideoView.mMediaPlayerRecycler) {
            // Only a MonitorMediaPlayer supports the first-render adapter; other player types get
            // no callback and no reuse log.
            if (mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer instanceof MonitorMediaPlayer) {
                MonitorMediaPlayer absMediaPlayer = (MonitorMediaPlayer) mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
                //设置,首帧回调
                absMediaPlayer.setFirstRenderAdapter(this);
                showReuseDebugInfo(absMediaPlayer);
            }
        }
        // Logged after the adapter is attached, so the play info reflects the player the parent
        // just created.
        logD("setVideoResource,初始化播放器，" + getPlayInfo());
    }


    private void logD(String message) {
        // The identityId suffix separates the log lines of different instances.
        DoveLogUtil.logD(TAG + "@" + this.identityId, message);
    }


    @Override
    public MediaPlayControlContext getMediaPlayControlContext(DoveVideoViewInitParams initParams, DoveVideoInfo doveVideoInfo) {
        // Null inputs, like non-live scenarios below, get a default context built with null from
        // and video id and live set to false.
        if (null == initParams || null == doveVideoInfo) {
            logD("getMediaPlayControlContext,null == initParams || null == doveVideoInfo)");
            return MediaPlayControlUtil.getDefaultMediaPlayControlContext(getContext(), null, null, false);

        }
        // Both plain live and live-link count as live here.
        boolean tbLive = initParams.mVideoScenarioType == VideoScenarioType.LIVE
                || initParams.mVideoScenarioType == VideoScenarioType.LIVE_LINK;

        if (!tbLive) {
            logD("getMediaPlayControlContext,tbLive is false");
            return MediaPlayControlUtil.getDefaultMediaPlayControlContext(getContext(), null, null, false);
        }

        // From and video id come from the init params; a missing video id is filled in just below.
        MediaPlayControlContext controlContext = MediaPlayControlUtil.getDefaultMediaPlayControlContext(getContext(),
                initParams.mFrom,
                initParams.mVideoId,
                tbLive);
        //若业务层没有传VideoId,则取doveVideoInfo中videoId
        if (null == controlContext.mVideoId) {
            controlContext.mVideoId = doveVideoInfo.getVideoId();
        }

        // RTC and BFRTC are enabled on every live context this method builds.
        controlContext.setUseRtcLive(true);
        controlContext.setUseBfrtc(true);
        // Structured live info takes priority over a plain URL; the converted info goes to a
        // MediaPlayControlUtil that wraps this context and picks the URL.
        if (null != doveVideoInfo.liveInfo) {
            new MediaPlayControlUtil(controlContext).pickLiveVideoUrl(LiveUrlConvertUtils.convertToTbLiveInfo(doveVideoInfo.liveInfo));
        } else if (null != doveVideoInfo.doveVideoUrl) {
            logD("getMediaPlayControlContext,use doveVideoUrl");
            controlContext.setVideoUrl(doveVideoInfo.doveVideoUrl);
        } else {
            logD("getMediaPlayControlContext,null ==doveVideoInfo.doveVideoUrl");
            // With neither source the context is returned without a URL, and the final log is
            // skipped.
            return controlContext;
        }
        logD("getMediaPlayControlContext,final VideoId=" + controlContext.mVideoId + " videoUrl=" + controlContext.getVideoUrl());
        return controlContext;
    }

    //设置第一次开始播放时间
    private void setFirstRenderAdapter() {
        // The start time is set only once, but the adapter is registered again on every call.
        if (firstStartTime <= 0) {
            firstStartTime = System.currentTimeMillis();
            logD("setFirstRenderAdapter,mFirstStartTime=" + firstStartTime);
        }
        // Before the texture view exists the start time is still recorded, but no adapter can be
        // set.
        if (null == mTextureVideoView) {
            return;
        }
        mTextureVideoView.setFirstRenderAdapter(this);

    }

    @Override
    public void start() {
        logD("start");
        // The start time and adapter are set before the parent starts playback, so the first frame
        // is measured from this moment; binding comes after, once the parent has started the
        // player.
        setFirstRenderAdapter();
        super.start();
        bindCorePlayer();

    }

    @Override
    public void startVideo() {
        logD("startVideo");
        setFirstRenderAdapter();
        super.startVideo();
        bindCorePlayer();

    }

    @Override
    public void onMediaPrepared(IMediaPlayer iMediaPlayer) {
        logD("onMediaPrepared");
        super.onMediaPrepared(iMediaPlayer);
    }

    @Override
    public void onMediaInfo(IMediaPlayer mediaPlayer, long i, long i1, long l1, Object obj) {
        super.onMediaInfo(mediaPlayer, i, i1, l1, obj);
        logD("onMediaInfo,what=" + i + ",extra=" + i1);
    }


    @Override
    public void onMediaError(IMediaPlayer mediaPlayer, int what, int extra) {
        // The parent is not called; the business layer gets the fixed code 1000001 with what as
        // the detail, and extra is only logged.
        logD("onMediaError,what=" + what + ",extra=" + extra);
        //回调给业务
        doTriggerVideoError(String.valueOf(1000001), String.valueOf(what));
    }

    @Override
    public void stop() {
        super.stop();
        logD("stop");
    }

    @Override
    public void pause() {
        super.pause();
        logD("pause");
        // Unbinding follows the parent's pause, pairing with the bind done after each start.
        unbindCorePlayer();
    }

    /**
     * Does nothing unless a MonitorMediaPlayer is present; the player receives the current
     * runnable, which may be null.
     */
    private void bindCorePlayer() {
        if (null != mTextureVideoView &&
                null != mTextureVideoView.mMediaPlayerRecycler &&
                null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
            if (mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer instanceof MonitorMediaPlayer) {
                logD("bindCorePlayer");
                MonitorMediaPlayer absMediaPlayer = (MonitorMediaPlayer) mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
                absMediaPlayer.bindCorePlayer(this.bindCorePlayerLoseRunnable);
            }
        }

    }

    private void unbindCorePlayer() {
        if (null != mTextureVideoView &&
                null != mTextureVideoView.mMediaPlayerRecycler &&
                null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
            if (mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer instanceof MonitorMediaPlayer) {
                logD("unbindCorePlayer");
                MonitorMediaPlayer absMediaPlayer = (MonitorMediaPlayer) mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
                absMediaPlayer.unbindCorePlayer();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        logD("release");
        // Cleared after the parent releases, so a later bind passes null unless a new runnable is
        // set.
        this.bindCorePlayerLoseRunnable = null;

    }

    @Override
    public long getStartTime() {
        // An external start time wins whenever one has been set; otherwise the first local start
        // is used. For example, outStartTime 0 and firstStartTime 5000 give 5000.
        return this.outStartTime > 0 ? this.outStartTime : this.firstStartTime;
    }

    @Override
    public void init(@NonNull DoveVideoViewInitParams doveVideoViewInitParams) {
        super.init(doveVideoViewInitParams);
        logD("init");

    }

    @Override
    public void sendReuseFirstFrame() {
        // Only when the init params ask for it does a reused player get its user-to-first-frame
        // value set to the fixed 1 before the parent's handling.
        if (mInitParams.mAutoCorrectReusePlayerUserToFirstFrame) {
            if (null != mTextureVideoView &&
                    null != mTextureVideoView.mMediaPlayerRecycler &&
                    null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer) {
                if (mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer instanceof MonitorMediaPlayer) {
                    MonitorMediaPlayer absMediaPlayer = (MonitorMediaPlayer) mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
                    //校准到首帧
                    long correctUserToFirstFrame = 1;
                    logD("sendReuseFirstFrame,correctUserToFirstFrame=" + correctUserToFirstFrame);
                    absMediaPlayer.correctUserToFirstFrame(correctUserToFirstFrame);
                }
            }
        }
        // The parent's reuse handling runs whether or not the correction above applied.
        super.sendReuseFirstFrame();
    }

    @Override
    public void setBindCorePlayerLoseRunnable(Runnable runnable) {
        this.bindCorePlayerLoseRunnable = runnable;
    }


    /**
     * 设置外部开始播放时间
     */
    @Override
    public void setOutStartTime(long outStartTime) {
        // Zero and negative values are ignored and only the first positive value is kept, so
        // getStartTime keeps a stable baseline.
        if (outStartTime > 0) {
            if (this.outStartTime <= 0) {
                this.outStartTime = outStartTime;
                logD("setOutStartTime,outStartTime=" + this.outStartTime);
            }
        }
    }

    @Override
    public HashMap<String, String> getExtraInfo() {
        HashMap<String, String> customize = new HashMap<>();
        if (null != mTextureVideoView
                && null != mTextureVideoView.mMediaPlayerRecycler
                && null != mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer
                && mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer instanceof MonitorMediaPlayer) {
            MonitorMediaPlayer monitorMediaPlayer = (MonitorMediaPlayer) mTextureVideoView.mMediaPlayerRecycler.mMediaPlayer;
            customize.putAll(monitorMediaPlayer.getExtraInfo());
        }
        //当前播放地址
        if (!customize.containsKey("media_url")) {
            MediaPlayControlContext controlContext = mMediaPlayControlContext;
            if (null != controlContext) {
                customize.put("media_url", controlContext.getVideoUrl());
            }
        }
        return customize;
    }
}
