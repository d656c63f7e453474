/*
 * Wraps one inner player view and swaps it for a fallback stream player when playback fails, while
 * sending one set of callbacks and monitor events upward. init resolves the stream addresses,
 * picks the inner player by live type and attaches the default listener. An error from that player
 * calls degradeToFlv, which tears the player down and builds a new one with the degrade listener,
 * retrying until MAX_RETRY_COUNT is reached and only then reporting the error. The caller's intent
 * (start, pause, release) is kept in methodCallState, and volume and aspect ratio are cached so
 * each new player gets them through adjustVideoState. When enabled, a debug text panel on the
 * activity's decor view records each step.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveType;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.LiveUrlConvertUtils;
import com.alibaba.sdk.android.mediaplayer.utils.VideoTrackUtil;

import java.util.HashMap;
import java.util.Map;

import unnamed.PreferenceHelper;

public class LiveComplexVideoView extends LiveMonitorVideoView {
    private final static String TAG = LiveComplexVideoView.class.getSimpleName();
    /**
     * Static, so a value read from config by any instance applies to every instance and stays
     * until the next successful read. Compared against currentRetry in the degrade listener: with
     * 1, the first degraded player that fails ends playback with an error.
     */
    private static int MAX_RETRY_COUNT = 1;
    /**
     * Set when no player could be chosen; start and pause then return early. init does not clear
     * it.
     */
    private boolean hasInitError = false;
    /**
     * Set once the degrade retries are used up. start checks it to rebuild a degraded player, and
     * the delayed start in degradeToFlv checks it to skip starting.
     */
    private boolean hasPlayError = false;
    /**
     * True once the caller has received a first-frame event. A degraded player's first frame then
     * only clears loading instead of reporting a second first frame.
     */
    private boolean hasRenderedFirstFrame = false;
    /**
     * Once true, saveExtraInfo stops overwriting defaultExtraInfo, so the snapshot taken from the
     * first player survives the switch.
     */
    private boolean hasDegrade = false;
    /**
     * Number of degrades since the last init or restart; degradeToFlv increments it before
     * building each fallback player.
     */
    private int currentRetry = 0;
    /**
     * May be null if no snapshot was ever taken, for example when the first player does not
     * implement LiveComplexListener.
     */
    private HashMap<String, String> defaultExtraInfo;
    /**
     * Cached so each newly built player can be given the same volume; 0 means muted.
     */
    private float currentVolume = 1.0f;
    private VideoAspectRatio currentVideoAspectRatio = VideoAspectRatio.CENTER_CROP;
    /**
     * Used only to delay the start of a degraded player.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Records what the caller last asked for, not what the inner player is doing; isPlaying
     * returns true only for START.
     */
    private volatile MethodCallState methodCallState = MethodCallState.NONE;
    private DoveVideoView videoView;
    private TextView debugText;
    private ScrollView debugScrollView;

    /**
     * Attached only to the first player chosen in judgeVideoView; its events are passed straight
     * up except errors, which trigger a degrade.
     */
    private final VideoStateListener defaultVideoViewListener = new VideoStateListenerAdapter() {
        @Override
        public void onLoadingChanged(boolean isLoading) {
            logD("default.onLoadingChanged,isLoading=" + isLoading);
            onComplexLoadingChanged(isLoading);
        }

        @Override
        public void onRenderedFirstFrame(int width, int height) {
            logD("default.onRenderedFirstFrame,width=" + width + ",height=" + height);
            addDebugText("默认播放器渲染首帧,width=" + width + ",height=" + height);
            onComplexRenderFirstFrame(width, height);
        }

        @Override
        public void onVideoError(String what, String extra) {
            logD("default.onVideoError,what=" + what + ",extra=" + extra);
            addDebugText("默认播放器报错,what=" + what + ",extra=" + extra);
            // An extra of "4" returns without saving info, recording the error code or degrading,
            // so the current player stays in place.
            if (String.valueOf(4).equals(extra)) {
                //通话中引擎已经无法打开，等待通话结束恢复
                logD("default.onVideoError: 通话中引擎不可用，不降级播放，等待通话结束后恢复");
                addDebugText("通话中引擎不可用，等待恢复");
                return;
            }
            // Snapshot taken before degradeToFlv sets hasDegrade, since later calls to
            // saveExtraInfo no longer update it.
            saveExtraInfo();
            addErrorCodeList(what, extra);
            // Loading is reported as true here and is cleared later by the degraded player's first
            // frame.
            onComplexLoadingChanged(true);
            // Degrades without delay; degradeToFlv still starts the new player only if the caller
            // is in START.
            degradeToFlv(true, 0);
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            onComplexVideoSizeChanged(width, height);
        }
    };

    /**
     * Attached to every fallback player. A first error always degrades at least once; after that,
     * each error either degrades again or ends playback.
     */
    private final VideoStateListener degradeVideoViewListener = new VideoStateListenerAdapter() {
        @Override
        public void onRenderedFirstFrame(int width, int height) {
            logD("degrade.onRenderedFirstFrame,width=" + width + ",height=" + height);
            addDebugText("降级播放器渲染首帧,width=" + width + ",height=" + height);
            // After final failure, late frames are ignored so the caller is not told playback
            // resumed.
            if (hasPlayError) {
                return;
            }
            if (hasRenderedFirstFrame) {
                onComplexLoadingChanged(false);
            } else {
                onComplexRenderFirstFrame(width, height);
            }
        }

        @Override
        public void onVideoError(String what, String extra) {
            logD("degrade.onVideoError,what=" + what + ",extra=" + extra);
            addDebugText("降级播放器报错,what=" + what + ",extra=" + extra);
            addErrorCodeList(what, extra);
            // With the default of 1: the first degrade makes currentRetry 1, so the degraded
            // player's first error fails for good. With 2, one more degrade happens after a 1000
            // ms delay, and the error after that fails. With 0, the degraded player's first error
            // also fails.
            if (currentRetry >= MAX_RETRY_COUNT) {
                //彻底失败，向上报错
                addDebugText("彻底失败，向上报错");
                onComplexError(what, extra);
                hasPlayError = true;
            } else {
                //触发再次降级
                degradeToFlv(true, 1000);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            // Forwards directly, without the extra logging done for the default player.
            doTriggerVideoSizeChanged(width, height);
        }
    };

    public LiveComplexVideoView(@NonNull Context context) {
        super(context);
        // Gives the view a fixed id from the app's resources.
        this.setId(R.id.live_complex_video_view);
    }

    private void logD(String text) {
        // Appends identityId so log lines from several instances on one screen can be told apart.
        DoveLogUtil.logD(TAG + "@" + identityId, text);
    }

    /**
     * Builds a new instance on every call, so each degrade gets a fresh player rather than reusing
     * the failed one.
     */
    private DoveVideoView genFlvVideoView() {
        //优先使用aliyunPlayer，不可用时使用TBLiveSimpleVideoView
        if (AliyunConfigUtil.canUseAliyunPlayer()) {
            return new AliyunVideoView(getContext());
        } else {
            return new TBLiveSimpleVideoView(getContext());
        }
    }

    /**
     * Updates the static MAX_RETRY_COUNT only for a parsable value of 0 or more. Missing keys,
     * text such as "abc" (the parse exception is swallowed) or "-1" keep the current value, which
     * may come from an earlier call rather than the default of 1.
     */
    private void getOrangeConfig() {
        try {
            Map<String, String> configs = OrangePlatform.getConfigs("asc_live_performance");
            if (configs != null && configs.containsKey("live_player_retry_count")) {
                String data = configs.get("live_player_retry_count");
                int value = Integer.parseInt(data);
                if (value >= 0) {
                    MAX_RETRY_COUNT = value;
                    logD("Orange,重试次数-获取到下发值=" + value);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        logD("Orange,重试次数-默认值=" + MAX_RETRY_COUNT);
    }

    /**
     * Rewrites the live info in the params object in place; because init stored that same object
     * in mInitParams, degradeToFlv later works on the parsed info. Each failure path sets
     * hasInitError, records an error code and reports it upward without creating a player.
     */
    private void judgeVideoView(DoveVideoViewInitParams doveVideoViewInitParams) {
        DoveVideoInfo info = doveVideoViewInitParams.mDoveVideoInfo;
        if (info == null || info.liveInfo == null) {
            logD("judgeVideoView,data error");
            addDebugText("数据异常,无法选择播放器,报错");
            hasInitError = true;
            addLiveTypeList(DoveLiveType.unknown);
            addErrorCodeList(String.valueOf(9000001), "-1");
            onComplexError(String.valueOf(9000001), "-1");
            return;
        }
        DoveLiveInfo liveInfo = info.liveInfo;
        logD("judgeVideoView,liveInfo=" + liveInfo);
        addDebugText("开始选择播放器,liveInfo=" + liveInfo);
        //url要存下来
        setRawPlayInfo(liveInfo.rtcUrl, liveInfo.flvUrl);
        //解析直播地址
        DoveLiveInfo nInfo = LiveUrlConvertUtils.parseLiveInfo(liveInfo.rtcUrl, liveInfo.flvUrl);
        // The parsed object is new, so the warmup flag from the params has to be copied onto it
        // before it replaces the original.
        nInfo.warmup = doveVideoViewInitParams.mNeedWarmupLiveStream;
        doveVideoViewInitParams.mDoveVideoInfo.liveInfo = nInfo;
        //阿里云rtc不可用时，url置空，降级为aliyun_flv
        if (nInfo.liveType == DoveLiveType.aliyun_rtc && !AliyunConfigUtil.useAliyunRtc()) {
            nInfo.rtcUrl = null;
            nInfo.liveType = DoveLiveType.aliyun_flv;
        }
        //tb_rtc和unknown_rtc降级为tb_flv
        if (nInfo.liveType == DoveLiveType.tb_rtc || nInfo.liveType == DoveLiveType.unknown_rtc) {
            nInfo.rtcUrl = null;
            nInfo.liveType = DoveLiveType.tb_flv;
        }
        //添加直播类型
        addLiveTypeList(nInfo.liveType);
        logD("judgeVideoView,defaultLiveType=" + nInfo.liveType);
        addDebugText("选择播放器," + nInfo.liveType);

        if (nInfo.liveType == DoveLiveType.unknown) {
            logD("judgeVideoView,data error");
            addDebugText("数据异常,无法选择播放器,报错");
            hasInitError = true;
            addLiveTypeList(DoveLiveType.unknown);
            addErrorCodeList(String.valueOf(9000001), "-1");
            onComplexError(String.valueOf(9000001), "-1");
            return;
        }
        // Types not listed fall to default and leave videoView null, which the next check reports
        // as an error.
        switch (nInfo.liveType) {
            case aliyun_rtc:
                videoView = new AliyunLiveVideoView(doveVideoViewInitParams.mContext);
                break;
            case tb_flv:
            case agora_flv:
            case hls:
            case unknown_flv:
            case aliyun_flv:
                videoView = genFlvVideoView();
                break;
            default:
                break;
        }
        if (videoView == null) {
            logD("judgeVideoView,videoView null");
            addDebugText("videoView null");
            hasInitError = true;
            addLiveTypeList(DoveLiveType.unknown);
            addErrorCodeList(String.valueOf(9000002), "-1");
            onComplexError(String.valueOf(9000002), "-1");
            return;
        }
        // Bound only here, so only the first player can signal a lost core player; degraded
        // players are not given this callback.
        bindCorePlayerLoseRunnable();
        videoView.addVideoStateListener(defaultVideoViewListener);
        // Index 0 keeps the player beneath any controller view added by init.
        addView(videoView, 0, new ViewGroup.LayoutParams(-1, -1));
        videoView.init(doveVideoViewInitParams);
    }

    /**
     * Each call discards the current player, builds a fresh flv player on the same params and
     * starts it only if the caller still wants playback. The order matters: currentRetry is raised
     * and hasPlayError cleared before the new player's listener can report errors.
     */
    private void degradeToFlv(boolean isDelay, long delay) {
        currentRetry++;
        hasDegrade = true;
        hasPlayError = false;
        // Reported type if the params hold no live info to inspect.
        DoveLiveType liveType = DoveLiveType.unknown_flv;
        //释放原先的播放器
        if (this.videoView != null) {
            this.videoView.pause();
            this.videoView.stop();
            this.videoView.release();
            this.removeView(this.videoView);
            this.videoView = null;
        }
        if (mInitParams.mDoveVideoInfo != null && mInitParams.mDoveVideoInfo.liveInfo != null) {
            // Changes the shared live info so the new player's init below uses the flv address.
            mInitParams.mDoveVideoInfo.liveInfo.degradeToFlv();
            liveType = LiveUrlConvertUtils.getFlvType(mInitParams.mDoveVideoInfo.liveInfo.flvUrl);
        }
        addLiveTypeList(liveType);
        //重新初始化一个降级的播放器
        this.videoView = genFlvVideoView();
        this.videoView.addVideoStateListener(degradeVideoViewListener);
        this.addView(videoView, 0, new ViewGroup.LayoutParams(-1, -1));
        this.videoView.init(mInitParams);
        // Reapplies the cached volume and aspect ratio, since the fresh player starts with its own
        // defaults.
        adjustVideoState();
        logD("degradeToFlv,liveType=" + liveType + ",currentRetry=" + currentRetry + ",shouldDelay=" + isDelay);
        addDebugText("开始 FLV 降级,liveType=" + liveType + ",currentRetry=" + currentRetry + ",shouldDelay=" + isDelay);
        //记录降级ut
        monitorDegrade();
        //如果业务依然是在播放中，降级的播放器继续播放
        if (isPlaying()) {
            // Reads the videoView field when it runs, so after a delay it starts whichever player
            // is current. The checks skip the start if the caller paused, a later failure set
            // hasPlayError, or the view was released in the meantime.
            final Runnable runnable = () -> {
                if (isPlaying() && !hasPlayError && videoView != null) {
                    logD("degradeToFlv,start");
                    addDebugText("开始 FLV 降级播放");
                    videoView.start();
                }
            };
            if (isDelay) {
                mainHandler.postDelayed(runnable, delay);
            } else {
                runnable.run();
            }
        } else {
            logD("degradeToFlv,no play");
            addDebugText("业务还没有调用播放，降级的播放器暂不用播放");
        }
    }

    /**
     * First frames are dropped unless the caller is in START, so a warmed-up or paused player does
     * not report one.
     */
    private void onComplexRenderFirstFrame(int width, int height) {
        logD("onComplexRenderFirstFrame,width=" + width + ",height=" + height + ",methodCallState=" + methodCallState);
        if (methodCallState != MethodCallState.START) {
            return;
        }
        hasRenderedFirstFrame = true;
        monitorRenderFirstFrame();
        doTriggerRenderedFirstFrame(width, height);
    }

    private void onComplexError(String what, String extra) {
        logD("onComplexError,what=" + what + ",extra=" + extra);
        if (videoView != null) {
            // Hides the failed player's surface; start makes it visible again.
            videoView.setVisibility(INVISIBLE);
        }
        monitorError(what, extra);
        doTriggerVideoError(what, extra);
    }

    /**
     * Public and without logging to the debug panel, unlike the other handlers.
     */
    public void onComplexVideoSizeChanged(int width, int height) {
        logD("onComplexVideoSizeChanged,width=" + width + ",height=" + height);
        doTriggerVideoSizeChanged(width, height);
    }

    private void onComplexStart() {
        logD("onComplexStart");
        monitorStart();
        doTriggerVideoPlay();
    }

    private void onComplexPause() {
        logD("onComplexPause");
        monitorPause();
        doTriggerVideoPause();
    }

    /**
     * Only monitors the stop; no stop event is sent to listeners.
     */
    private void onComplexStop() {
        logD("onComplexStop");
        monitorStop();
    }

    private void onComplexRelease() {
        logD("onComplexRelease");
        monitorRelease();
        doTriggerVideoRelease();
    }

    public void onComplexLoadingChanged(boolean isLoading) {
        logD("onComplexLoadingChanged,isLoading=" + isLoading);
        doTriggerLoadingChanged(isLoading);
    }

    //[Start] DoveVideo通用能力--------------------------------------------------------

    @Override
    public void init(@NonNull DoveVideoViewInitParams doveVideoViewInitParams) {
        // Storing the same object matters: judgeVideoView and degradeToFlv both change and read
        // its live info.
        this.mInitParams = doveVideoViewInitParams;
        logD("init");
        addDebugText("初始化");
        //更新参数
        monitorInit();
        // Reset so a new init does not carry over a START from earlier use, which also lets auto
        // start below run.
        methodCallState = MethodCallState.NONE;
        currentVolume = mInitParams.mMute ? 0 : 1;
        currentVideoAspectRatio = mInitParams.mVideoAspectRatio;
        //添加控制view
        if (mInitParams.mBaseUIControllerAdapter != null) {
            if (mInitParams.mBaseUIControllerAdapter.getParent() == null) {
                addView(mInitParams.mBaseUIControllerAdapter);
            }
            addVideoStateListener(mInitParams.mBaseUIControllerAdapter);
            if (mInitParams.mBaseUIControllerAdapter.getVideoPlayerControl() == null) {
                mInitParams.mBaseUIControllerAdapter.setVideoPlayerControl(this);
            }
            //同一份的话，就只设置一次
            mInitParams.mBaseUIControllerAdapter = null;
        }
        //全局mute状态
        if (mInitParams.mRegisterGlobalMuteState) {
            registerRequestGlobalMuteState();
            // Same one-shot pattern: registration happens once per params object.
            mInitParams.mRegisterGlobalMuteState = false;
        }
        //设置videoTrack的pageName
        mInitParams.videoTrackParams.setPageName(VideoTrackUtil.getPageName(mInitParams.mContext));

        // A token is generated only when reuse is requested and none was given. Null live info is
        // passed on unchecked when only the outer video info is present.
        if (TextUtils.isEmpty(mInitParams.mReusePlayerToken) && mInitParams.mReusePlayer
                && mInitParams.mDoveVideoInfo != null) {
            mInitParams.mReusePlayerToken = LiveUrlConvertUtils.genLivePlayerToken(mInitParams.mDoveVideoInfo.liveInfo);
        }

        // Must run before the first addDebugText that needs the panel; the "初始化" line above is
        // only shown if a panel from another instance already exists, since debugText is still
        // unset.
        addDebugView();
        //orange
        getOrangeConfig();
        //释放原先的播放器
        if (this.videoView != null) {
            this.videoView.pause();
            this.videoView.stop();
            this.videoView.release();
            this.removeView(this.videoView);
            this.videoView = null;
        }
        currentRetry = 0;
        hasDegrade = false;
        hasPlayError = false;
        //选择播放器
        judgeVideoView(doveVideoViewInitParams);
        adjustVideoState();
        //自动播放
        if (methodCallState == MethodCallState.NONE && mInitParams.mAutoStart) {
            logD("init.autoStart");
            start();
        }
    }

    @Override
    public boolean isLoading() {
        if (videoView != null) {
            return videoView.isLoading();
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        return methodCallState == MethodCallState.START;
    }

    @Override
    public float getVolume() {
        return currentVolume;
    }

    @Override
    public boolean isMute() {
        // Exact comparison works because volume is set only from 0, 1 or a value checked to be in
        // range.
        return currentVolume == 0;
    }

    @Override
    public int getVideoWidth() {
        if (videoView != null) {
            return videoView.getVideoWidth();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (videoView != null) {
            return videoView.getVideoHeight();
        }
        return 0;
    }

    @Override
    public float getAspectRatio() {
        if (videoView != null) {
            return videoView.getAspectRatio();
        }
        return 0;
    }

    @Override
    public HashMap<String, String> getExtraInfo() {
        // Returns the first player's snapshot: after a degrade the refresh is skipped, so the
        // value saved before the switch is returned.
        saveExtraInfo();
        return defaultExtraInfo;
    }

    @Override
    public void setMute(boolean mute) {
        super.setMute(mute);
        logD("setMute,setMute=" + mute);
        // Mute uses full volume 1 on unmute, not the earlier level set through setVolume.
        currentVolume = mute ? 0 : 1;
        if (videoView != null) {
            videoView.setVolume(currentVolume);
        }
    }

    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);
        logD("setVolume,volume=" + volume);
        // Values outside 0 to 1, and NaN since every comparison with it fails, are ignored here
        // after super has already received them.
        if (!(volume >= 0 && volume <= 1)) {
            return;
        }
        currentVolume = volume;
        if (videoView != null) {
            videoView.setVolume(currentVolume);
        }
    }

    @Override
    public void setVideoAspectRatio(VideoAspectRatio videoAspectRatio) {
        super.setVideoAspectRatio(videoAspectRatio);
        logD("setVideoAspectRatio,videoAspectRatio=" + videoAspectRatio);
        currentVideoAspectRatio = videoAspectRatio;
        if (videoView != null) {
            videoView.setVideoAspectRatio(videoAspectRatio);
        }
    }

    @Override
    public void setOutStartTime(long outStartTime) {
        super.setOutStartTime(outStartTime);
        logD("setOutStartTime,time=" + outStartTime);
        if (videoView != null) {
            videoView.setOutStartTime(outStartTime);
        }
    }

    @Override
    public void logUtMonitorInfo(HashMap<String, String> map) {
        // Logs the monitor map only in debug builds.
        if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
            logD("ut:" + JSON.toJSONString(map));
        }
    }

    private void bindCorePlayerLoseRunnable() {
        // Players that do not implement LiveComplexListener never report a lost core player.
        if (videoView != null && videoView instanceof LiveComplexListener) {
            ((LiveComplexListener) videoView).setBindCorePlayerLoseRunnable(() -> {
                logD("onBindCorePlayerLoseRunnable");
                pauseOnLoseCorePlayer();
            });
        }
    }

    /**
     * Changes only the caller state and notifies listeners; the inner player is not told to pause.
     * A later start then runs normally since the state is no longer START.
     */
    private void pauseOnLoseCorePlayer() {
        //核心播放器丢失时，正在播放则转为暂停
        if (methodCallState == MethodCallState.START) {
            logD("pauseOnLoseCorePlayer");
            methodCallState = MethodCallState.PAUSE;
            onComplexPause();
        }
    }

    /**
     * Called after each player is built or started so cached settings survive player swaps.
     */
    private void adjustVideoState() {
        if (videoView != null) {
            videoView.setVolume(currentVolume);
            videoView.setVideoAspectRatio(currentVideoAspectRatio);
        }
    }

    private void saveExtraInfo() {
        // Before a degrade it refreshes from the current player; afterwards the saved value is
        // kept.
        if (!hasDegrade && videoView instanceof LiveComplexListener) {
            defaultExtraInfo = ((LiveComplexListener) videoView).getExtraInfo();
        }
    }

    //[Start] 控制界面---------------------------------------------------------------------------------

    private boolean showDebugView() {
        // All three must hold: debug runtime, the per-view flag from the init params, and a stored
        // preference that defaults to false. It reads mInitParams, so it must not run before init.
        return SourcingBase.getInstance().getRuntimeContext().isDebug() &&
                mInitParams.mShowDebugUI &&
                PreferenceHelper.getBoolean2(getContext(), "is_show_live_debug_info",
                        false);
    }

    /**
     * The panel lives on the activity's decor view and is found by tag, so several player views on
     * one screen share one panel instead of each adding its own.
     */
    private void addDebugView() {
        //debugView
        if (!showDebugView()) {
            return;
        }
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        final View decorView = activity.getWindow().getDecorView();
        ViewGroup rootView = null;

        debugScrollView = decorView.findViewWithTag("live_dove_player_debug_scroll");
        debugText = decorView.findViewWithTag("live_dove_player_debug_text");
        // Both tagged views must exist to reuse them; if only one is found, a new pair is built.
        if (debugScrollView != null && debugText != null) {
            return;
        }

        debugText = new TextView(getContext());
        debugText.setTag("live_dove_player_debug_text");
        debugText.setTextColor(Color.RED);
        debugText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        debugText.setText("");
        debugText.setBackgroundColor(Color.parseColor("#EE888888"));
        debugText.setPadding(20, 20, 20, 20);
        debugText.setText("直播Dove播放器 Debug 信息面板!!!\n");
        debugScrollView = new ScrollView(getContext());
        debugScrollView.setTag("live_dove_player_debug_scroll");
        debugScrollView.addView(debugText);
        // Tapping the panel removes it.
        debugText.setOnClickListener(v -> removeDebugView());
        // The panel is added only when the decor view is a FrameLayout; otherwise debugText is
        // still set and text is recorded but never shown.
        if (decorView instanceof FrameLayout) {
            rootView = (FrameLayout) decorView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.topMargin = 100;
            layoutParams.height = 500;
            rootView.addView(debugScrollView, layoutParams);
        }
        // Removes the panel when the decor view leaves the window, so it does not outlive the
        // screen.
        decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                removeDebugView();
            }
        });
    }

    private void removeDebugView() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        final View decorView = activity.getWindow().getDecorView();
        ViewGroup rootView = null;

        if (!(decorView instanceof FrameLayout)) {
            return;
        }
        rootView = (FrameLayout) decorView;

        // Only removes the panel this instance knows about; one reused by tag is removed the same
        // way, since both fields point at the shared views.
        if (debugScrollView != null) {
            debugScrollView.removeAllViews();
            rootView.removeView(debugScrollView);
        }
    }

    private void addDebugText(String debug) {
        if (!showDebugView()) {
            return;
        }
        if (debugText != null && !TextUtils.isEmpty(debug)) {
            String current = (String) debugText.getText();
            // Each entry is prefixed with this view's identityId so lines from several players in
            // the shared panel can be told apart.
            String content = current + "·Live@" + this.identityId + "-" + debug + "\n";
            debugText.setText(content);
            if (debugScrollView != null) {
                // Posted so the scroll happens after the new text has been laid out; scrolling at
                // once would stop short of the last line.
                debugScrollView.post(() -> debugScrollView.fullScroll(View.FOCUS_DOWN));
            }
        }
    }
//[End]

    @Override
    public void start() {
        super.start();
        // super.start runs before these checks, so the parent is told even when this view ignores
        // the call.
        if (hasInitError) {
            return;
        }
        if (methodCallState == MethodCallState.START) {
            return;
        }
        logD("start");
        addDebugText("播放");
        methodCallState = MethodCallState.START;
        onComplexStart();
        // After a final failure, a new start gives the fallback a fresh budget: currentRetry goes
        // back to 0, degradeToFlv raises it to 1, and the new player starts at once because the
        // state is already START.
        if (hasPlayError) {
            //如果之前重试播放失败了，重新开始播放
            logD("start,hasError=true,之前重试播放失败了，重新开始播放");
            addDebugText("之前以前播放失败，现在再次尝试用使用降级播放器播放");
            currentRetry = 0;
            degradeToFlv(false, 0);
        } else if (videoView != null) {
            // Undoes the hiding done by onComplexError.
            videoView.setVisibility(VISIBLE);
            videoView.start();
            // Reapplied after start in case the player resets volume or aspect ratio when
            // starting.
            adjustVideoState();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (hasInitError) {
            return;
        }
        if (methodCallState == MethodCallState.PAUSE) {
            return;
        }
        logD("pause");
        addDebugText("暂停");
        methodCallState = MethodCallState.PAUSE;
        // Snapshot taken while the player is still running, before it is paused.
        saveExtraInfo();
        onComplexPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void stop() {
        // Calling pause first ensures the state and pause events are updated even if the caller
        // never paused. If already paused, pause returns early but stop still continues.
        pause();
        super.stop();
        logD("stop");
        addDebugText("停止");
        saveExtraInfo();
        onComplexStop();
        if (videoView != null) {
            videoView.stop();
        }
    }

    @Override
    public void release() {
        logD("release");
        addDebugText("释放");
        // Set before notifying, so isPlaying is already false for listeners and any pending
        // delayed degrade start will skip.
        methodCallState = MethodCallState.RELEASE;
        onComplexRelease();
        if (videoView != null) {
            // The player is released but not removed from the layout; a later init removes views
            // only through the videoView field, which is null by then.
            videoView.release();
            videoView = null;
        }
        super.release();
    }
    //[End]

}
