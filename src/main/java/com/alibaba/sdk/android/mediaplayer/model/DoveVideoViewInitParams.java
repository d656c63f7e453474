/*
 * A mutable holder of settings used to build a DoveVideoView and its adapter, with public fields
 * and no behaviour. Defaults: not muted, looping, auto-starting, PLAY_BACK scenario, FIT_CENTER
 * aspect and SurfaceView rendering. Reuse, lazy loading, debug UI and the other flags start false,
 * and the object references without an initializer start null.
 */
package com.alibaba.sdk.android.mediaplayer.model;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.alibaba.sdk.android.mediaplayer.adapter.uicontrolleradapter.BaseUIControllerAdapter;
import com.alibaba.sdk.android.mediaplayer.interceptor.BaseInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DoveVideoView的初始化参数
 * DoveVideoView adapter的初始化参数
 */
public class DoveVideoViewInitParams {
    public Context mContext;
    public DoveVideoInfo mDoveVideoInfo;
    public String mVideoId;
    public String mFrom;
    public String mVideoUrl;
    /**
     * The interceptors that process the video info. The list starts empty and is never null unless
     * a caller reassigns it.
     */
    public List<BaseInterceptor> mVideoResourceInterceptorList = new ArrayList<>();
    public boolean mMute = false;
    public boolean mLoopPlay = true;
    public boolean mAutoStart = true;
    public VideoScenarioType mVideoScenarioType = VideoScenarioType.PLAY_BACK;
    //传入自定义Surface
    public Surface mSurface = null;
    //传入自定义SurfaceTexture
    public SurfaceTexture mSurfaceTexture = null;
    //传入自定义Surface分辨率宽
    public int mSurfaceWidth = -1;
    //传入自定义Surface分辨率高
    public int mSurfaceHeight = -1;
    //是否复用播放器
    public boolean mReusePlayer = false;
    //播放窗口的AspectRatio
    public VideoAspectRatio mVideoAspectRatio = VideoAspectRatio.FIT_CENTER;
    //懒加载
    public boolean mLazyLoading = false;
    public String mReusePlayerToken = null;
    public boolean mNeedWarmupLiveStream = false;
    // 是否需要展示调试UI
    public boolean mShowDebugUI = false;
    /**
     * 是否在进行复用的时候，自动校正为第一帧播放
     */
    public boolean mAutoCorrectReusePlayerUserToFirstFrame = false;
    /**
     * 是否注册全局mute状态监听
     */
    public boolean mRegisterGlobalMuteState = false;
    /**
     * Null by default, unlike the interceptor list, so readers must check before use.
     */
    public HashMap<String, String> mCustomParams;
    /**
     * 是否使用 SurfaceView
     */
    public boolean mUseSurfaceView = true;
    /**
     * Tracking data, the tracking map and the UI controller adapter all start null.
     */
    public VideoTrackParams videoTrackParams;
    public HashMap<String,String> mTrackParamsMap;
    public BaseUIControllerAdapter mBaseUIControllerAdapter;
}
