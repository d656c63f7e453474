/*
 * Abstract FrameLayout base for video players: the nested Builder collects a
 * DoveVideoViewInitParams, build picks a concrete subclass from the scenario type and player
 * config, and then calls init. init attaches the optional UI controller adapter and fills in
 * tracking parameters. It then runs a chain of video-resource interceptors on an async task and
 * validates the result. A valid result is stored in mDoveVideoInfo and handed to the abstract
 * setVideoResource. Player events reach every registered VideoStateListener through the doTrigger
 * methods, and instances keep a shared mute state by exchanging local broadcasts tagged with their
 * identityId.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.BaseUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.IVideoPlayerControl;
import com.alibaba.sdk.android.mediaplayer.interceptor.BaseInterceptor;
import com.alibaba.sdk.android.mediaplayer.interceptor.InterceptorContext;
import com.alibaba.sdk.android.mediaplayer.interceptor.VideoIdInterceptor;
import com.alibaba.sdk.android.mediaplayer.interceptor.VideoResourceInvocation;
import com.alibaba.sdk.android.mediaplayer.interceptor.VideoUrlInterceptor;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.model.VideoTrackParams;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;
import com.alibaba.sdk.android.mediaplayer.utils.VideoTrackUtil;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.Logger5;

/**
 * Android 视频播放器 View 控件
 */
public abstract class DoveVideoView extends FrameLayout implements IVideoPlayerControl {
    /**
     * Computed from DoveVideoView.class rather than getClass(), so every subclass logs under this
     * same tag.
     */
    private static final String TAG = DoveVideoView.class.getSimpleName() + ".AliSourcingMedia";

    // 播放器状态监听器
    protected Set<VideoStateListener> mVideoStateListenerSet = new CopyOnWriteArraySet<>();
    // 视频取流耗时
    protected long mQueryVideoResourcesCostTime = 0L;

    /**
     * 初始化入参
     */
    @NonNull
    protected DoveVideoViewInitParams mInitParams;
    /**
     * 播放显示用的 Surface
     */
    @Nullable
    protected Surface mSurface = null;
    /**
     * Surface 尺寸
     */
    protected int mSurfaceWidth = -1;
    /**
     * Together with mSurfaceWidth, -1 means setSurfaceSize has not been called yet; setSurfaceSize
     * overwrites both values.
     */
    protected int mSurfaceHeight = -1;
    /**
     * 当前播放速度
     */
    protected float mVideoPlaySpeed = 1.0f;
    /**
     * 是否过滤 buffer 信号，默认开启过滤功能
     */
    protected boolean mFilterBufferSignalEnable = true;
    /**
     * 播放器数据
     */
    @Nullable
    protected DoveVideoInfo mDoveVideoInfo = null;

    /**
     * 是否已经注册全局同步静音广播事件
     */
    private boolean hasRegisterRequestGlobalMuteStateReceiver = false;

    /**
     * Set in the constructor from the identity hash as hex, e.g. hash 305419896 gives "12345678";
     * it is put into outgoing mute broadcasts so the sender can recognise and skip its own.
     */
    protected String identityId;

    /**
     * 同步全局静音状态的广播接收器，忽略自己发出的广播
     */
    private final BroadcastReceiver requestGlobalMuteStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact string "1" means mute; "0", any other value or a missing extra
            // (TextUtils.equals with null is false) is read as unmute.
            boolean isMute = TextUtils.equals(intent.getStringExtra("is_mute"), "1");
            String identityId = intent.getStringExtra("identity_id");
            // Dropping broadcasts that carry this view's own identityId stops
            // requestGlobalMuteState from echoing back; other views' requests are only forwarded
            // to listeners, and the receiver never changes playback itself.
            if (TextUtils.equals(identityId, DoveVideoView.this.identityId)) {
                return;
            }
            doTriggerRequestGlobalMuteState(isMute);
        }
    };

    public DoveVideoView(@NonNull Context context) {
        super(context);
        // Every instance gets the same fixed view id, so several players in one hierarchy share
        // it.
        setId(R.id.dove_video_view);
        this.identityId = Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * The flag makes unregistering idempotent, so pause followed by release unregisters only once;
     * the application context from SourcingBase gives the same LocalBroadcastManager that
     * registered and sends.
     */
    private void destroyBroadcastReceiver() {
        if (hasRegisterRequestGlobalMuteStateReceiver) {
            hasRegisterRequestGlobalMuteStateReceiver = false;
            LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext()).unregisterReceiver(requestGlobalMuteStateReceiver);
        }
    }

    private void initBroadcastReceiver() {
        // Guarded by the flag so repeated play or start events register the receiver only once.
        if (!hasRegisterRequestGlobalMuteStateReceiver) {
            hasRegisterRequestGlobalMuteStateReceiver = true;
            LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext()).registerReceiver(requestGlobalMuteStateReceiver, new IntentFilter("dove_player_request_global_mute_state"));
        }
    }

    /**
     * 发送-同步静音状态<br>
     * isMute = true：静音 isMute = false：取消静音
     */
    private void sendMuteChangeBroadcast(boolean isMute) {
        // The action must match the IntentFilter in initBroadcastReceiver exactly, or no view will
        // receive it.
        Intent intent = new Intent("dove_player_request_global_mute_state");
        // Encoded as a string because the receiver compares the extra against "1".
        intent.putExtra("is_mute", isMute ? "1" : "0");
        intent.putExtra("identity_id", this.identityId);
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    @CallSuper
    @Override
    public void addVideoStateListener(VideoStateListener videoStateListener) {
        // Null listeners are ignored, and since the collection is a set, adding the same listener
        // twice keeps one entry.
        if (null == videoStateListener) {
            return;
        }
        mVideoStateListenerSet.add(videoStateListener);
    }

    /**
     * Each doTrigger method iterates the copy-on-write set, which walks a snapshot, so a listener
     * can add or remove listeners inside its callback without a ConcurrentModificationException;
     * listeners added during the loop are not called in that round.
     */
    public void doTriggerLoadingChanged(boolean isLoading) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onLoadingChanged(isLoading);
        }
    }

    public void doTriggerLoopCompletion() {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onLoopCompletion();
        }
    }

    public void doTriggerRenderedFirstFrame(int width, int height) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onRenderedFirstFrame(width, height);
        }
    }

    public void doTriggerRequestGlobalMuteState(boolean isMute) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onRequestGlobalMuteState(isMute);
        }
    }

    public void doTriggerVideoComplete() {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoComplete();
        }
    }

    public void doTriggerVideoError(String errorCode, String errorMessage) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoError(errorCode, errorMessage);
        }
    }

    public void doTriggerVideoPause() {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoPause();
        }
    }

    public void doTriggerVideoPlay() {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoPlay();
        }
    }

    public void doTriggerVideoPrepared(long duration) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoPrepared(duration);
        }
    }

    public void doTriggerVideoProgress(int currentPosition, int duration, float ratio) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoProgress(currentPosition, duration, ratio);
        }
    }

    public void doTriggerVideoRelease() {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoRelease();
        }
    }

    public void doTriggerVideoSizeChanged(int width, int height) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoSizeChanged(width, height);
        }
    }

    public void doTriggerVideoStart() {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoStart();
        }
    }

    public void doTriggerVideoViewSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        for (VideoStateListener videoStateListener : mVideoStateListenerSet) {
            videoStateListener.onVideoViewSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    @Override
    public abstract float getAspectRatio();

    /**
     * 获取最后一帧数据<br>
     * 默认实现返回 null
     */
    @Nullable
    public Bitmap getLastVideoFrame() {
        // Subclasses that can capture frames override this; callers must handle null.
        return null;
    }

    @Override
    public float getSpeed() {
        // Returns the last value passed to setSpeed, 1.0 until then; the underlying player is not
        // queried.
        return mVideoPlaySpeed;
    }

    public BaseUIControllerAdapter getUIControllerAdapter() {
        // Needs init to have run first; returns null when the builder set no adapter.
        return mInitParams.mBaseUIControllerAdapter;
    }

    @Override
    public String getVideoId() {
        // An explicit id from the init params wins; otherwise the id comes from mDoveVideoInfo,
        // which is only set after async resolution succeeds, so before that the result is null.
        if (null != mInitParams.mVideoId) {
            return mInitParams.mVideoId;
        }
        String videoId = null;
        if (null != mDoveVideoInfo) {
            videoId = mDoveVideoInfo.getVideoId();
        }
        return videoId;
    }

    @Override
    public abstract int getVideoHeight();

    @Override
    public abstract int getVideoWidth();

    @Override
    public abstract float getVolume();

    public void init(@NonNull DoveVideoViewInitParams initParams) {
        // Stored before validation so getters and isVideoDataValid have params even when init
        // returns early.
        mInitParams = initParams;
        // At least one source must be given; otherwise init stops here, so no adapter is attached,
        // no interceptor runs, setVideoResource is never called and global mute registration is
        // skipped.
        if (null == initParams.mVideoId && null == initParams.mDoveVideoInfo && null == initParams.mVideoUrl) {
            Logger5.error(TAG, "setVideoResource (null == builder.mVideoId && null == builder.mDoveVideoInfo && null == builder.mVideoUrl");
            return;
        }

        if (null != initParams.mBaseUIControllerAdapter) {
            // Only attached when it has no parent, because adding a child that already has a
            // parent throws in Android.
            if (null == initParams.mBaseUIControllerAdapter.getParent()) {
                addView(initParams.mBaseUIControllerAdapter);
            }
            // The adapter is also subscribed as a listener so it receives the same state events as
            // other listeners.
            addVideoStateListener(initParams.mBaseUIControllerAdapter);
            // An adapter already bound to a player control keeps it; only an unbound adapter is
            // pointed at this view.
            if (null == initParams.mBaseUIControllerAdapter.getVideoPlayerControl()) {
                initParams.mBaseUIControllerAdapter.setVideoPlayerControl(this);
            }
        }

        if (null == initParams.videoTrackParams) {
            // Fallback for callers that passed null tracking params despite the builder's NonNull
            // contract.
            initParams.videoTrackParams = new VideoTrackParams("MediaLibDefault");
        }
        initParams.videoTrackParams.setPageName(VideoTrackUtil.getPageName(mInitParams.mContext));
        // The page name has to be set first, since mFrom is derived from the tracking params after
        // it is applied.
        initParams.mFrom = VideoTrackUtil.processTrackParams(initParams.mContext, initParams.videoTrackParams);
        Logger5.debug(TAG, "mFrom=" + initParams.mFrom);

        if (null == initParams.mDoveVideoInfo) {
            // Guarantees the invocation gets a non-null info object; its id is copied from
            // mVideoId only when it has none of its own.
            initParams.mDoveVideoInfo = new DoveVideoInfo();
        }
        if (null == initParams.mDoveVideoInfo.id) {
            initParams.mDoveVideoInfo.id = initParams.mVideoId;
        }
        VideoIdInterceptor videoIdInterceptor = new VideoIdInterceptor();
        VideoUrlInterceptor videoUrlInterceptor = new VideoUrlInterceptor();
        // Only LIVE and LIVE_LINK count as live; PLAY_BACK and every other type produce false.
        boolean isLiveType = initParams.mVideoScenarioType == VideoScenarioType.LIVE || initParams.mVideoScenarioType == VideoScenarioType.LIVE_LINK;
        InterceptorContext interceptorContext = new InterceptorContext(getContext(), initParams.mFrom, isLiveType);
        interceptorContext.mVideoUrl = initParams.mVideoUrl;
        DoveVideoInfo doveVideoInfo = initParams.mDoveVideoInfo;
        VideoResourceInvocation videoResourceInvocation = new VideoResourceInvocation(interceptorContext, doveVideoInfo);
        // Interceptors are added in this order: caller-supplied ones first, then the built-in URL
        // interceptor, then the built-in id interceptor.
        videoResourceInvocation.addVideoResourceInterceptor(initParams.mVideoResourceInterceptorList);
        videoResourceInvocation.addVideoResourceInterceptor(videoUrlInterceptor);
        videoResourceInvocation.addVideoResourceInterceptor(videoIdInterceptor);
        // Wall-clock start used only for the elapsed-time debug log in the success callback.
        final long startElapseTime = System.currentTimeMillis();
        Context context = initParams.mContext;
        Activity activity = null;
        // The activity stays null for a non-Activity context and is passed that way to
        // TaskFactory.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // Reset before the new resolution; it keeps 0 unless the success callback copies the
        // interceptor context's cost.
        mQueryVideoResourcesCostTime = 0L;
        // 异步执行拦截器链获取视频资源，成功后回调设置播放数据
        TaskFactory.forActivityJob(activity, videoResourceInvocation::invoke)
                .onSuccess(doveVideoInfo1 -> {
                    // A null or invalid result is only logged: mDoveVideoInfo keeps its old value,
                    // setVideoResource is not called and no error event reaches listeners.
                    if (null == doveVideoInfo1) {
                        Logger5.error(TAG, "setVideoResource null == doveVideoInfo");
                        return;
                    }
                    if (!isVideoDataValid(doveVideoInfo1)) {
                        Logger5.error(TAG, "setVideoResource !isVideoDataValid(doveVideoInfo)");
                        return;
                    }
                    // Stored before setVideoResource so the subclass and getVideoId already see
                    // the new info.
                    mDoveVideoInfo = doveVideoInfo1;
                    mQueryVideoResourcesCostTime = interceptorContext.mQueryVideoResourcesCostTime;
                    Logger5.debug(TAG, "Async cost time=" + (System.currentTimeMillis() - startElapseTime));
                    setVideoResource(doveVideoInfo1);
                })
                .execute();

        // Runs synchronously, before resolution finishes; it only adds a listener, and the
        // receiver itself is registered later on play or start.
        if (initParams.mRegisterGlobalMuteState) {
            registerRequestGlobalMuteState();
        }
    }

    @Override
    public abstract boolean isLoading();

    @Override
    public abstract boolean isMute();

    @Override
    public abstract boolean isPlaying();

    /**
     * Example: a LIVE info with null doveVideoUrl, liveInfo.flvUrl "" and a non-empty rtcUrl is
     * valid. A PLAY_BACK info with null doveVideoUrl and an empty resources list is rejected.
     * Needs mInitParams to be set.
     */
    public boolean isVideoDataValid(DoveVideoInfo doveVideoInfo) {
        if (null == doveVideoInfo) {
            return false;
        }
        if (mInitParams.mVideoScenarioType == VideoScenarioType.PLAY_BACK) {
            if (null == doveVideoInfo.doveVideoUrl && (null == doveVideoInfo.resources || doveVideoInfo.resources.isEmpty())) {
                // PlayBack
                Logger5.error(TAG, "isVideoDataValid play_back null == videoResource");
                return false;
            }
        } else {
            if (null == doveVideoInfo.doveVideoUrl && (null == doveVideoInfo.liveInfo || (TextUtils.isEmpty(doveVideoInfo.liveInfo.flvUrl) && TextUtils.isEmpty(doveVideoInfo.liveInfo.rtcUrl)))) {
                // Live
                Logger5.error(TAG, "isVideoDataValid live null == videoResource");
                return false;
            }
        }
        return true;
    }

    @CallSuper
    @Override
    public void pause() {
        // The base class only logs; overriding subclasses must call super because of @CallSuper.
        Logger5.debug(TAG, "pause this=" + this);
    }

    public void registerRequestGlobalMuteState() {
        // Ties the receiver's lifetime to playback: registered on play or start, unregistered on
        // pause. Calling this twice adds two separate adapters, but the flag still allows only one
        // registration.
        addVideoStateListener(new VideoStateListenerAdapter() {

            @Override
            public void onVideoPause() {
                destroyBroadcastReceiver();
            }

            @Override
            public void onVideoPlay() {
                initBroadcastReceiver();
            }

            @Override
            public void onVideoStart() {
                initBroadcastReceiver();
            }
        });
    }

    @CallSuper
    @Override
    public void release() {
        Logger5.debug(TAG, "release this=" + this);
        // Clearing first removes every listener, including the UI adapter and the mute adapter, so
        // no further events reach them after release.
        mVideoStateListenerSet.clear();
        // Unregistering here covers views released while still playing, when no pause event has
        // removed the receiver.
        destroyBroadcastReceiver();
    }

    @Override
    public void removeVideoStateListener(VideoStateListener videoStateListener) {
        if (null == videoStateListener) {
            return;
        }
        mVideoStateListenerSet.remove(videoStateListener);
    }

    @Override
    public void requestGlobalMuteState(boolean isMute) {
        // Only broadcasts; this view's own receiver ignores the message and setMute is not called
        // here, so the local mute change is left to the caller or listeners.
        Logger5.debug(TAG, "requestGlobalMuteState isMute=" + isMute + " this=" + this);
        // 同步所有静音状态
        sendMuteChangeBroadcast(isMute);
    }

    @CallSuper
    @Override
    public void reset() {
        // Stop comes before release, so a subclass's stop still runs while its listeners and
        // receiver are in place.
        stop();
        release();
    }

    @CallSuper
    @Override
    public void seek(float ratio) {
        Logger5.debug(TAG, "seek timeRatio=" + ratio + " this=" + this);
    }

    public void setFilterBufferSignalEnable(boolean filterBufferSignalEnable) {
        // Only stored here; the base class never reads this flag.
        mFilterBufferSignalEnable = filterBufferSignalEnable;
    }

    @CallSuper
    @Override
    public void setMute(boolean isMute) {
        Logger5.debug(TAG, "setMute muted=" + isMute + " this=" + this);
    }

    @Override
    public void setOutStartTime(long startTime) {
        Logger5.debug(TAG, "setOutStartTime time=" + startTime + " this=" + this);
    }

    @CallSuper
    @Override
    public void setSpeed(float speed) {
        // Stored first so getSpeed reflects the new value even if a subclass applies it
        // afterwards.
        mVideoPlaySpeed = speed;
        Logger5.debug(TAG, "setSpeed speed=" + speed + " this=" + this);
    }

    @CallSuper
    public void setSurface(Surface surface) {
        // Only stored; the base class does not hand the surface to any player.
        mSurface = surface;
        Logger5.debug(TAG, "setSurface surface=" + surface + " this=" + this);
    }

    @CallSuper
    public void setSurfaceSize(int width, int height) {
        // Overwrites both -1 defaults; no range check is done.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        Logger5.debug(TAG, "setSurfaceSize width=" + width + " height=" + height + " this=" + this);
    }

    @CallSuper
    @Override
    public void setVideoAspectRatio(VideoAspectRatio aspectRatio) {
        Logger5.debug(TAG, "setVideoAspectRatio=" + aspectRatio + " this=" + this);
    }

    @CallSuper
    @Override
    public void setVolume(float volume) {
        Logger5.debug(TAG, "setVolume volume=" + volume + " this=" + this);
    }

    @Override
    public void start() {
        Logger5.debug(TAG, "start this=" + this);
    }

    @CallSuper
    @Override
    public void stop() {
        Logger5.debug(TAG, "stop this=" + this);
    }

    @CallSuper
    @Override
    public void seek(long startPosition) {
        Logger5.debug(TAG, "seek timeProgress=" + startPosition + " this=" + this);
    }

    /**
     * 设置播放数据，由子类实现
     */
    public abstract void setVideoResource(DoveVideoInfo doveVideoInfo);

    /**
     * One params object lives for the builder's lifetime, so each build call creates a new view
     * but all of them share the same params instance.
     */
    public static class Builder {
        // 初始化入参
        private final DoveVideoViewInitParams mInitParams = new DoveVideoViewInitParams();

        public Builder(@NonNull Context context, @NonNull VideoTrackParams videoTrackParams) {
            this.mInitParams.mContext = context;
            // 视频埋点参数
            this.mInitParams.videoTrackParams = videoTrackParams;
            // Debug UI defaults to the runtime debug flag; setShowDebugUI overrides it.
            this.mInitParams.mShowDebugUI = SourcingBase.getInstance().getRuntimeContext().isDebug();
        }

        public DoveVideoView.Builder addVideoResourceInterceptor(BaseInterceptor interceptor) {
            // Appended in call order; init adds these before the built-in URL and id interceptors.
            this.mInitParams.mVideoResourceInterceptorList.add(interceptor);
            return this;
        }

        public DoveVideoView build() {
            // Any scenario type other than PLAY_BACK gets a LiveComplexVideoView.
            if (mInitParams.mVideoScenarioType != VideoScenarioType.PLAY_BACK) {
                LiveComplexVideoView liveComplexVideoView = new LiveComplexVideoView(mInitParams.mContext);
                liveComplexVideoView.init(mInitParams);
                return liveComplexVideoView;
            }
            DoveVideoView doveVideoView;
            // Playback uses AliyunVideoView when the config allows it, otherwise TBVideoView.
            if (AliyunConfigUtil.canUseAliyunPlayer()) {
                doveVideoView = new AliyunVideoView(mInitParams.mContext);
            } else {
                doveVideoView = new TBVideoView(mInitParams.mContext);
            }
            // init starts async resource resolution, so the returned view may not yet have
            // received setVideoResource.
            doveVideoView.init(mInitParams);
            return doveVideoView;
        }

        public DoveVideoView.Builder setAspectRatio(VideoAspectRatio videoAspectRatio) {
            this.mInitParams.mVideoAspectRatio = videoAspectRatio;
            return this;
        }

        public DoveVideoView.Builder setAutoCorrectReusePlayerUserToFirstFrame(boolean autoCorrectReusePlayerUserToFirstFrame) {
            this.mInitParams.mAutoCorrectReusePlayerUserToFirstFrame = autoCorrectReusePlayerUserToFirstFrame;
            return this;
        }

        public DoveVideoView.Builder setAutoStart(boolean autoStart) {
            this.mInitParams.mAutoStart = autoStart;
            return this;
        }

        public DoveVideoView.Builder setCustomParams(HashMap<String, String> customParams) {
            this.mInitParams.mCustomParams = customParams;
            return this;
        }

        public DoveVideoView.Builder setLazyLoading(boolean lazyLoading) {
            this.mInitParams.mLazyLoading = lazyLoading;
            return this;
        }

        public DoveVideoView.Builder setLoopPlay(boolean loopPlay) {
            this.mInitParams.mLoopPlay = loopPlay;
            return this;
        }

        public DoveVideoView.Builder setMute(boolean mute) {
            this.mInitParams.mMute = mute;
            return this;
        }

        public DoveVideoView.Builder setNeedWarmupLiveStream(boolean needWarmupLiveStream) {
            // Warmup is enabled only when both the caller and the global MediaLibUtil switch allow
            // it; passing true while the switch is off stores false.
            this.mInitParams.mNeedWarmupLiveStream = needWarmupLiveStream && MediaLibUtil.globalEnableWarmup();
            return this;
        }

        public DoveVideoView.Builder setRegisterGlobalMuteState(boolean registerGlobalMuteState) {
            this.mInitParams.mRegisterGlobalMuteState = registerGlobalMuteState;
            return this;
        }

        public DoveVideoView.Builder setReusePlayer(boolean reusePlayer) {
            this.mInitParams.mReusePlayer = reusePlayer;
            return this;
        }

        public DoveVideoView.Builder setReusePlayerToken(String reusePlayerToken) {
            this.mInitParams.mReusePlayerToken = reusePlayerToken;
            return this;
        }

        public DoveVideoView.Builder setShowDebugUI(boolean isShowDebugUI) {
            this.mInitParams.mShowDebugUI = isShowDebugUI;
            return this;
        }

        public DoveVideoView.Builder setSurface(Surface surface) {
            this.mInitParams.mSurface = surface;
            return this;
        }

        /**
         * Surface 尺寸范围限定
         */
        public DoveVideoView.Builder setSurfaceSize(int width, int height) {
            // Stored as given, with no validation; init does not use these values itself.
            this.mInitParams.mSurfaceWidth = width;
            this.mInitParams.mSurfaceHeight = height;
            return this;
        }

        public DoveVideoView.Builder setSurfaceTexture(SurfaceTexture surfaceTexture) {
            this.mInitParams.mSurfaceTexture = surfaceTexture;
            return this;
        }

        public DoveVideoView.Builder setTrackParamsMap(HashMap<String, String> trackParamsMap) {
            this.mInitParams.mTrackParamsMap = trackParamsMap;
            return this;
        }

        public DoveVideoView.Builder setUIControllerAdapter(BaseUIControllerAdapter baseUIControllerAdapter) {
            this.mInitParams.mBaseUIControllerAdapter = baseUIControllerAdapter;
            return this;
        }

        public DoveVideoView.Builder setUseSurfaceView(boolean useSurfaceView) {
            this.mInitParams.mUseSurfaceView = useSurfaceView;
            return this;
        }

        public DoveVideoView.Builder setVideoId(String videoId) {
            this.mInitParams.mVideoId = videoId;
            return this;
        }

        public DoveVideoView.Builder setVideoResource(DoveVideoInfo videoResource) {
            this.mInitParams.mDoveVideoInfo = videoResource;
            return this;
        }

        public DoveVideoView.Builder setVideoScenarioType(VideoScenarioType videoScenarioType) {
            this.mInitParams.mVideoScenarioType = videoScenarioType;
            return this;
        }

        public DoveVideoView.Builder setVideoUrl(String videoUrl) {
            this.mInitParams.mVideoUrl = videoUrl;
            return this;
        }
    }
}
