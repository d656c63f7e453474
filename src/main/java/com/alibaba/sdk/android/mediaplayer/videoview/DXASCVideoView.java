/*
 * Hosts a video player view with a UI controller overlay on top, both driven by one rendering-data
 * object for playback (scenario 0) or live content. render() stores the data, parses its
 * "resources" JSON into video info, starts any preload, releases the old player and rebuilds the
 * overlay. The player view is built lazily by initDoveVideoView: at once for auto-start playback
 * or for agora/aliyun_rtc live streams (warmed up, not started), otherwise later from prepare() or
 * start(). Most control calls forward to the player, and do nothing or fall back to rendering-data
 * values until it exists. Attached to an AppCompatActivity, the view observes its lifecycle: it
 * preloads on resume, cancels the preload on pause, and stops and releases the player on destroy.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.BaseUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.CoverImageUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.IVideoPlayerControl;
import com.alibaba.sdk.android.mediaplayer.model.DXRenderingData;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveType;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.model.VideoScenarioType;
import com.alibaba.sdk.android.mediaplayer.utils.DXDoveUIAdapterManager;
import com.alibaba.sdk.android.mediaplayer.utils.DoveNetworkUtil;
import com.alibaba.sdk.android.mediaplayer.utils.FlowReminderHelper;
import com.alibaba.sdk.android.mediaplayer.utils.LiveUrlConvertUtils;
import com.alibaba.sdk.android.mediaplayer.utils.MediaLibUtil;
import com.alibaba.sdk.android.mediaplayer.utils.PreDownloadUtil;

import unnamed.Logger5;

public class DXASCVideoView extends FrameLayout implements VideoController, IVideoPlayerControl, DefaultLifecycleObserver {
    /**
     * Class simple name plus a fixed suffix, used as the tag for every log line here.
     */
    private static final String TAG = DXASCVideoView.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * Overlay created from the rendering data's uiMode in initUIAdapter; it stays null if the
     * manager returns none, and is also handed to the player builder.
     */
    private BaseUIControllerAdapter mBaseUIControllerAdapter = null;
    /**
     * Null until initDoveVideoView builds it and again after release(); nearly every control
     * method checks it and does nothing while it is null.
     */
    private DoveVideoView mDoveVideoView;
    /**
     * Parsed from videoData "resources" in render and may stay null; initDoveVideoView creates an
     * empty one when it needs to attach live info.
     */
    private DoveVideoInfo mDoveVideoInfo;
    /**
     * Kept so a player built later also receives the listener; only the latest adapter is
     * remembered.
     */
    private VideoStateListenerAdapter mVideoStateListenerAdapter = null;
    private DXRenderingData mRenderingData;
    /**
     * While true, pause() ignores requests; render() resets it to false.
     */
    private boolean mIsShowingTransitionAnimation = false;

    public DXASCVideoView(@NonNull Context context) {
        this(context, null);
        // Only this constructor assigns the view id; the attribute-set constructors leave the id
        // to the layout.
        setId(R.id.dove_extend_video_view);
    }

    public DXASCVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DXASCVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing without rendering data. It must run after removeAllViews in render, and it
     * wires this view in as the player control so overlay actions come back through these methods.
     */
    private void initUIAdapter() {
        if (null != mRenderingData) {
            mBaseUIControllerAdapter = DXDoveUIAdapterManager.createUIControllerAdapter(getContext(), mRenderingData.uiMode, mRenderingData);
            if (null != mBaseUIControllerAdapter) {
                addView(mBaseUIControllerAdapter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mBaseUIControllerAdapter.setVideoPlayerControl(this);
            }
        }
    }

    /**
     * Returns early if there is no data or a player already exists, so repeated calls never build
     * a second player. Missing video info or videoData is only logged or reported, and the player
     * is still built.
     */
    private void initDoveVideoView(boolean autoStart, boolean needWarmupLiveStream) {
        if (null == mRenderingData || null != mDoveVideoView) {
            Logger5.warn(TAG, "null == mRenderingData || null != doveVideoView");
            return;
        }
        if (null == mDoveVideoInfo) {
            Logger5.error(TAG, "null==doveVideoInfo");
        }
        if (null == mRenderingData.videoData) {
            MediaLibUtil.uploadVideoDataErrorMessage(getContext(), mRenderingData);
        }
        // scaleType 1 maps to FIT_X_Y and 2 to CENTER_CROP; any other value, 0 included, keeps
        // FIT_CENTER, matching getVideoAspectRatio.
        VideoAspectRatio videoAspectRatio = VideoAspectRatio.FIT_CENTER;
        if (mRenderingData.scaleType == 1) {
            videoAspectRatio = VideoAspectRatio.FIT_X_Y;
        } else if (mRenderingData.scaleType == 2) {
            videoAspectRatio = VideoAspectRatio.CENTER_CROP;
        }
        // Non-playback data gets its live info from videoData attached to the video info, which is
        // created empty if parsing left it null.
        DoveLiveInfo mediaLiveInfo = getMediaLiveInfo();
        if (null != mediaLiveInfo) {
            if (null == mDoveVideoInfo) {
                mDoveVideoInfo = new DoveVideoInfo();
            }
            mDoveVideoInfo.liveInfo = mediaLiveInfo;
        }
        // Playback reuses a player only when both the data flag and the global switch allow it,
        // and live uses only the live switch. Any other scenario never reuses.
        boolean reusePlayerEnable = false;
        if (mRenderingData.scenarioType == VideoScenarioType.PLAY_BACK.ordinal()) {
            reusePlayerEnable = mRenderingData.reusePlayer && MediaLibUtil.reusePlayerEnable();
        } else if (mRenderingData.scenarioType == VideoScenarioType.LIVE.ordinal()) {
            reusePlayerEnable = MediaLibUtil.reuseLivePlayerEnable();
        }
        // scenarioType is used directly as an index into VideoScenarioType.values(), so it must be
        // a valid ordinal or an ArrayIndexOutOfBoundsException is thrown.
        mDoveVideoView = new DoveVideoView.Builder(getContext(), MediaLibUtil.getVideoTrackParams(getContext(), mRenderingData))
                .setVideoResource(mDoveVideoInfo)
                .setVideoUrl(mRenderingData.videoUrl)
                .setVideoId(mRenderingData.videoId)
                .setVideoScenarioType(VideoScenarioType.values()[mRenderingData.scenarioType])
                .setAutoStart(autoStart)
                .setLoopPlay(mRenderingData.loopPlay)
                .setAspectRatio(videoAspectRatio)
                .setMute(mRenderingData.isMute)
                .setUIControllerAdapter(mBaseUIControllerAdapter)
                .setNeedWarmupLiveStream(needWarmupLiveStream)
                .setReusePlayer(reusePlayerEnable)
                .setUseSurfaceView(mRenderingData.useSurfaceView)
                .setShowDebugUI(SourcingBase.getInstance().getRuntimeContext().isDebug())
                .build();
        // Index 0 puts the player beneath the overlay added earlier; -1 is MATCH_PARENT for both
        // sides.
        addView(mDoveVideoView, 0, new LayoutParams(-1, -1));
        // Attaches whichever listener was stored before the build; a listener added later is
        // attached directly by addVideoStateListener.
        mDoveVideoView.addVideoStateListener(mVideoStateListenerAdapter);
        FlowReminderHelper.start(getContext());
    }

    /**
     * Returns null for scenario 0 or when videoData is absent, so live info is only derived for
     * non-playback data.
     */
    private DoveLiveInfo getMediaLiveInfo() {
        if (null == mRenderingData || null == mRenderingData.videoData) {
            return null;
        }
        if ((mRenderingData.scenarioType == 0)) {
            return null;
        }
        DoveLiveInfo doveLiveInfo = LiveUrlConvertUtils.convertLiveMapToMediaLiveInfo(mRenderingData.videoData);
        return doveLiveInfo;
    }

    /**
     * A null argument is stored and returns at once, which leaves the previous player and views in
     * place. Otherwise release() runs before removeAllViews so the old player is stopped and
     * released rather than merely detached, and the overlay is rebuilt on the emptied layout.
     */
    public void render(DXRenderingData renderingData) {
        mRenderingData = renderingData;
        if (null == mRenderingData) {
            return;
        }
        mIsShowingTransitionAnimation = false;
        // If parsing fails, the error is logged and rendering goes on. mDoveVideoInfo is cleared
        // first, so it then stays empty.
        mDoveVideoInfo = null;
        if (null != mRenderingData.videoData) {
            try {
                mDoveVideoInfo = JSON.parseObject(mRenderingData.videoData.getString("resources"), DoveVideoInfo.class);
                // Copied onto the rendering data so holders of that object see the parsed info
                // too.
                mRenderingData.doveVideoInfo = mDoveVideoInfo;
            } catch (Exception e) {
                Logger5.exception(TAG, e.getMessage(), e);
            }
        }
        // Runs with the freshly parsed info, before the old player is torn down.
        preLoadImplement();
        release();
        removeAllViews();
        initUIAdapter();
        // Playback builds and starts a player only when autoStart is set; otherwise the first
        // start() builds it. For live data, only agora and aliyun_rtc stream types are built
        // eagerly, warmed up without starting, and other types wait for prepare() or start().
        if (mRenderingData.scenarioType == 0) {
            if (mRenderingData.autoStart) {
                initDoveVideoView(true, false);
            }
        } else {
            DoveLiveInfo mediaLiveInfo = getMediaLiveInfo();
            if (null != mediaLiveInfo) {
                DoveLiveType type = LiveUrlConvertUtils.parseLiveInfo(mediaLiveInfo.rtcUrl, mediaLiveInfo.flvUrl).liveType;
                if (type == DoveLiveType.agora || type == DoveLiveType.aliyun_rtc) {
                    initDoveVideoView(false, true);
                }
            }
        }
    }

    /**
     * Checks run in order, and each one can end it: preload disabled, network not high speed, or a
     * non-playback scenario. Parsed video info is preferred over a bare id.
     */
    private void preLoadImplement() {
        if (null != mRenderingData) {
            if (mRenderingData.preLoadStrategy == DXRenderingData.VideoPreLoadStrategy.DISABLE) {
                Logger5.debug(TAG, "mRenderingData.preLoadStrategy=DISABLE");
                return;
            }
            if (!DoveNetworkUtil.currentNetworkIsAHighSpeedNetwork(getContext())) {
                Logger5.debug(TAG, "!DoveNetworkUtil.currentNetworkIsAHighSpeedNetwork");
                return;
            }
            if (mRenderingData.scenarioType != 0) {
                Logger5.debug(TAG, "preLoad scenarioType != PLAYBACK");
                return;
            }
            if (null != mDoveVideoInfo) {
                PreDownloadUtil.preLoad(getContext(), mDoveVideoInfo, mRenderingData.preloadSize, null);
            } else if (null == mRenderingData.videoUrl && null != mRenderingData.videoId) {
                PreDownloadUtil.preLoadByVideoId(getContext(), mRenderingData.videoId, mRenderingData.preloadSize, null);
            }
        }
    }

    /**
     * onResume时预加载
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        // Runs only under the global auto-preload switch; preLoadImplement still applies its own
        // gates.
        if (MediaLibUtil.autoPreloadEnable()) {
            preLoadImplement();
        }
    }

    /**
     * 在onPause的时候，取消预加载任务
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        if (MediaLibUtil.autoPreloadEnable()) {
            cancelPreload();
        }
    }

    /**
     * Cancels only when no player was built for playback data, because a built player has moved
     * past preloading. The token comes from getVideoId and may be null.
     */
    private void cancelPreload() {
        if (null == mDoveVideoView && null != mRenderingData && mRenderingData.scenarioType == 0) {
            String token = getVideoId();
            PreDownloadUtil.cancelPreloadByVideoId(token);
            Logger5.debug(TAG, "cancelPreload videoId=" + token);
        }
    }

    @Override
    public void prepare() {
        prepareImplement();
    }

    /**
     * Builds a warmed-up, non-started player only for non-playback data that has none yet;
     * playback players come from render or start().
     */
    private void prepareImplement() {
        if (null != mDoveVideoView) {
            return;
        }
        if (null == mRenderingData) {
            return;
        }
        if (mRenderingData.scenarioType == 0) {
            return;
        }
        initDoveVideoView(false, true);
    }

    @Override
    public void start() {
        // fastjson's getBooleanValue yields false when the key is absent, so only an explicit
        // videoDeleted=true blocks the start.
        if (null != mRenderingData && null != mRenderingData.videoData) {
            String scene = mRenderingData.videoData.getString("scene");
            Logger5.debug(TAG, "playVideo scene=" + scene);
            if (mRenderingData.videoData.getBooleanValue("videoDeleted")) {
                Logger5.warn(TAG, "start videoDeleted=" + scene);
                return;
            }
        }
        // The first start() builds the player with autoStart on and counts a page view; later
        // starts on the existing player do not count again.
        if (null == mDoveVideoView) {
            initDoveVideoView(true, false);
            MediaLibUtil.contentIncreasedPageViews(mRenderingData);
            return;
        }
        // A player that is already playing is left untouched.
        if (!mDoveVideoView.isPlaying()) {
            if (null != mRenderingData) {
                mDoveVideoView.setMute(this.isMute());
            }
            mDoveVideoView.start();
            return;
        }
    }

    @Override
    public void pause() {
        // Requests are dropped while a transition animation is showing, so the video keeps running
        // during it.
        if (!mIsShowingTransitionAnimation) {
            if (null != mDoveVideoView) {
                mDoveVideoView.pause();
            }
        }
    }

    @Override
    public void stop() {
        if (null != mDoveVideoView) {
            mDoveVideoView.stop();
        }
    }

    /**
     * Pauses, stops and releases before detaching, then clears the field so the next start()
     * builds a fresh player; a second call does nothing.
     */
    @Override
    public void release() {
        if (null != mDoveVideoView) {
            mDoveVideoView.pause();
            mDoveVideoView.stop();
            mDoveVideoView.release();
            removeView(mDoveVideoView);
            mDoveVideoView = null;
            if (null != mRenderingData && null != mRenderingData.videoData) {
                String scene = mRenderingData.videoData.getString("scene");
                Logger5.debug(TAG, "destroyVideoView scene=" + scene);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return null != mDoveVideoView && mDoveVideoView.isPlaying();
    }

    public BaseUIControllerAdapter getUIControllerAdapter() {
        return mBaseUIControllerAdapter;
    }

    @Override
    public int getVideoWidth() {
        // Without a player it falls back to the default size from videoData, and to -1 when there
        // is no data either.
        if (null != mDoveVideoView) {
            return mDoveVideoView.getVideoWidth();
        }
        if (null != mRenderingData && null != mRenderingData.videoData) {
            return MediaLibUtil.getDefaultVideoSize(mRenderingData.videoData).getWidth();
        }
        return -1;
    }

    @Override
    public float getAspectRatio() {
        // Before a player exists, the ratio comes from videoData, and is 0 without data.
        if (null != mDoveVideoView) {
            return mDoveVideoView.getAspectRatio();
        }
        return getVideoRatio();
    }

    public float getVideoRatio() {
        float videoRatio = 0;
        if (null != mRenderingData && null != mRenderingData.videoData) {
            videoRatio = MediaLibUtil.getVideoRatio(mRenderingData.videoData);
        }
        return videoRatio;
    }

    /**
     * Uses the same scaleType mapping as initDoveVideoView, with FIT_CENTER when there is no data.
     */
    public VideoAspectRatio getVideoAspectRatio() {
        VideoAspectRatio result = VideoAspectRatio.FIT_CENTER;
        if (null != mRenderingData) {
            if (mRenderingData.scaleType == 1) {
                return VideoAspectRatio.FIT_X_Y;
            } else if (mRenderingData.scaleType == 2) {
                return VideoAspectRatio.CENTER_CROP;
            }
        }
        return result;
    }

    @Override
    public int getVideoHeight() {
        if (null != mDoveVideoView) {
            return mDoveVideoView.getVideoHeight();
        }
        if (null != mRenderingData && null != mRenderingData.videoData) {
            return MediaLibUtil.getDefaultVideoSize(mRenderingData.videoData).getHeight();
        }
        return -1;
    }

    /**
     * Lookup order: the explicit videoId, then the id from parsed info, then one extracted from
     * videoData, which may itself be null there.
     */
    @Override
    public String getVideoId() {
        if (null != mRenderingData && null != mRenderingData.videoId) {
            return mRenderingData.videoId;
        }
        if (null != mDoveVideoInfo) {
            return mDoveVideoInfo.getVideoId();
        }
        if (null != mRenderingData) {
            return MediaLibUtil.getVideoId(mRenderingData.videoData);
        }
        return null;
    }

    @Override
    public void setSpeed(float speed) {
        if (null != mDoveVideoView) {
            mDoveVideoView.setSpeed(speed);
        }
    }

    @Override
    public void setMute(boolean isMute) {
        if (null != mDoveVideoView) {
            mDoveVideoView.setMute(isMute);
        }
    }

    @Override
    public boolean isMute() {
        // Before a player exists it reports the configured mute flag, and false without data.
        if (null != mDoveVideoView) {
            return mDoveVideoView.isMute();
        }
        if (null != mRenderingData) {
            return mRenderingData.isMute;
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        if (null != mDoveVideoView) {
            return mDoveVideoView.isLoading();
        }
        return false;
    }

    @Override
    public void seek(long timeInMills) {
        if (null != mDoveVideoView) {
            mDoveVideoView.seek(timeInMills);
        }
    }

    @Override
    public void seek(float position) {
        if (null != mDoveVideoView) {
            mDoveVideoView.seek(position);
        }
    }

    /**
     * A null argument is ignored. When the overlay is a cover-image adapter, the cover's ImageView
     * scale type is set to the matching mode so the cover and the video fill the view alike.
     */
    @Override
    public void setVideoAspectRatio(VideoAspectRatio videoAspectRatio) {
        if (null == videoAspectRatio) {
            return;
        }
        if (null != mDoveVideoView) {
            mDoveVideoView.setVideoAspectRatio(videoAspectRatio);
        }
        if (mBaseUIControllerAdapter instanceof CoverImageUIControllerAdapter) {
            CoverImageUIControllerAdapter coverImageUIControllerAdapter = (CoverImageUIControllerAdapter) mBaseUIControllerAdapter;
            switch (videoAspectRatio) {
                case FIT_CENTER:
                    coverImageUIControllerAdapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case FIT_X_Y:
                    coverImageUIControllerAdapter.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                case CENTER_CROP:
                    coverImageUIControllerAdapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isLandscapeScreen() {
        // False when there is no overlay.
        return null != mBaseUIControllerAdapter && mBaseUIControllerAdapter.isLandscapeScreen();
    }

    /**
     * This interface variant stores nothing; only the adapter overload below keeps and forwards a
     * listener.
     */
    @Override
    public void addVideoStateListener(VideoStateListener listener) {
    }

    /**
     * Replaces the stored listener for players built later and also attaches it to the current
     * player.
     */
    public void addVideoStateListener(VideoStateListenerAdapter videoListener) {
        mVideoStateListenerAdapter = videoListener;
        if (null != mDoveVideoView) {
            mDoveVideoView.addVideoStateListener(videoListener);
        }
    }

    @Override
    public void reset() {
        if (null != mDoveVideoView) {
            mDoveVideoView.reset();
        }
    }

    @Override
    public void setLoopPlay(boolean isLoopPlay) {
        if (null != mDoveVideoView) {
            mDoveVideoView.setLoopPlay(isLoopPlay);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (null != mDoveVideoView) {
            mDoveVideoView.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        if (null != mDoveVideoView) {
            return mDoveVideoView.getVolume();
        }
        return 0;
    }

    /**
     * Example: with no video id and videoUrl set, the URL is returned; with neither, the interface
     * default decides.
     */
    @Override
    public String getVideoToken() {
        //视频id，视频Url，或为视频设置的token
        String videoToken = null;
        videoToken = getVideoId();
        if (null != videoToken) {
            return videoToken;
        }
        //视频id为空，取videoUrl
        if (null != mRenderingData && null != mRenderingData.videoUrl) {
            videoToken = mRenderingData.videoUrl;
        }
        if (null != videoToken) {
            return videoToken;
        }
        //都没有，则调用super.getVideoToken
        videoToken = VideoController.super.getVideoToken();
        return videoToken;
    }

    @Override
    public boolean allowMultiInstance() {
        // True only for non-playback data that also sets allowMultiInstance.
        return null != mRenderingData &&
                mRenderingData.scenarioType != 0 && mRenderingData.allowMultiInstance;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        // Observing is set up only when the context is an AppCompatActivity; for any other context
        // the lifecycle callbacks never arrive.
        if (context instanceof AppCompatActivity) {
            Lifecycle lifecycle = ((AppCompatActivity) context).getLifecycle();
            lifecycle.addObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching cancels a pending preload and stops observing, but leaves the player to
        // onDestroy or a later render.
        cancelPreload();
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            Lifecycle lifecycle = ((AppCompatActivity) context).getLifecycle();
            lifecycle.removeObserver(this);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        // Stops and then releases, leaving the field null.
        stop();
        release();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    /**
     * Ignored when the URL or the data is null, or when the overlay is not a cover-image adapter.
     */
    public void setCoverUrl(String url) {
        if (null == url || null == mRenderingData) {
            return;
        }
        if (mBaseUIControllerAdapter instanceof CoverImageUIControllerAdapter) {
            MediaLibUtil.initCoverImageUIControllerAdapter((CoverImageUIControllerAdapter) mBaseUIControllerAdapter, mRenderingData, url);
        }
    }

    /**
     * Set from outside during a full-screen transition to make pause() a no-op.
     */
    public void setIsShowingTransitionAnimation(boolean isShowing) {
        mIsShowingTransitionAnimation = isShowing;
    }

    /**
     * With a cover-image overlay, the cover is shown, auto-show is turned off and the player is
     * released, so the hiding step below acts only for other overlay types.
     */
    public void onStartExitFullScreenAnimation() {
        Logger5.debug(TAG, "onStartExitFullScreenAnimation");
        if (mBaseUIControllerAdapter instanceof CoverImageUIControllerAdapter) {
            CoverImageUIControllerAdapter controllerAdapter = (CoverImageUIControllerAdapter) mBaseUIControllerAdapter;
            controllerAdapter.showCoverImageViewByManual(true);
            controllerAdapter.setAutoShow(false);
            release();
        }
        if (null != mDoveVideoView) {
            mDoveVideoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns cover auto-show back on; the player is not rebuilt here, and the next start() builds
     * one.
     */
    public void onEndExitFullScreenAnimation() {
        Logger5.debug(TAG, "onEndExitFullScreenAnimation");
        if (mBaseUIControllerAdapter instanceof CoverImageUIControllerAdapter) {
            CoverImageUIControllerAdapter controllerAdapter = (CoverImageUIControllerAdapter) mBaseUIControllerAdapter;
            controllerAdapter.setAutoShow(true);
        }
    }
}
