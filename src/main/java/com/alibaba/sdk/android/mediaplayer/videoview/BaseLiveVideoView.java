/*
 * Wraps a live-stream player core, obtained from LiveCoreManager, inside a view and forwards
 * volume, aspect ratio, pause, start and stop to it. init stores the params and the listener.
 * initCoreVideoView then checks the subclass hooks isDataLegal and isSdkInstalled before asking
 * the manager for a core keyed by the reuse token. It also prepares a render target: the supplied
 * SurfaceTexture if there is one, otherwise a TextureView produced by the core. Core callbacks
 * arrive through InnerBasicCoreState, which drops the core and render targets on release so that
 * the next start builds them again.
 */
package com.alibaba.sdk.android.mediaplayer.videoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoInfo;
import com.alibaba.sdk.android.mediaplayer.model.DoveVideoViewInitParams;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.BaseCoreVideoView;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.CoreRenderView;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.LiveCoreManager;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.OnCoreStateListener;

public abstract class BaseLiveVideoView extends DoveVideoView implements LiveComplexListener {

    private static final String TAG = "BaseLiveVideoView";

    /**
     * Only read by the start log message, and set to false after the first start call.
     */
    private boolean isFirstStart = true;
    /**
     * Set by onCoreRelease; while it is true, start re-runs initCoreVideoView before playing.
     */
    protected boolean isCoreReleased = false;
    /**
     * Once stop has run, any later initCoreVideoView passes the core it just obtained straight to
     * removeCore.
     */
    private boolean hasStop = false;
    /**
     * Set by onRenderedFirstFrame and never cleared here, so only starts before the first frame
     * pass true to the core.
     */
    private boolean hasRenderFrame = false;

    protected BaseCoreVideoView coreVideoView;
    private OnCoreStateListener coreStateListener;
    private CoreRenderView renderView;
    protected DoveLiveInfo liveInfo;
    /**
     * Run from onBindLoseRunnable and cleared by release, so after release that callback does
     * nothing.
     */
    private Runnable bindCorePlayerLoseRunnable;

    public BaseLiveVideoView(@NonNull Context context) {
        super(context);
    }

    private void logD(String s) {
        DoveLogUtil.logD(TAG + "@" + identityId, s);
    }

    /**
     * Must run before start, because coreStateListener and renderView are only set from here. If
     * the params carry no liveInfo, the previous liveInfo is kept.
     */
    @Override
    public void init(@NonNull DoveVideoViewInitParams initParams) {
        logD("init");
        this.mInitParams = initParams;

        if (initParams.mDoveVideoInfo != null && initParams.mDoveVideoInfo.liveInfo != null) {
            liveInfo = initParams.mDoveVideoInfo.liveInfo;
        }

        // Created before initCoreVideoView because getCore and removeCore both receive this
        // listener.
        coreStateListener = getCoreStateListener();
        initCoreVideoView();
    }

    @Override
    public void setBindCorePlayerLoseRunnable(Runnable bindCorePlayerLoseRunnable) {
        this.bindCorePlayerLoseRunnable = bindCorePlayerLoseRunnable;
    }

    /**
     * Error codes passed to the hooks are -1 for illegal data, -2 for no SDK and -3 for a null
     * core. On -3 a render view is still set up, with a null native view. Any Throwable is only
     * logged.
     */
    public void initCoreVideoView() {
        logD("initCoreVideoView");
        try {
            boolean dataLegal = isDataLegal();
            if (dataLegal) {
                boolean engine = isSdkInstalled();
                if (engine) {
                    logD("initCoreVideoView,isDataLegal=true && isSdkInstalled=true");
                    this.coreVideoView = LiveCoreManager.getInstance()
                        .getCore(mInitParams.mReusePlayerToken, getContext(), liveInfo,
                            coreStateListener);
                    if (this.coreVideoView == null) {
                        logD("initCoreVideoView,coreVideoView=null");
                        onEngineNullError(-3);
                    }
                    // setupRenderView below still uses the coreVideoView reference after it has
                    // been removed.
                    if (hasStop) {
                        LiveCoreManager.getInstance().removeCore(coreVideoView, coreStateListener);
                    }
                    setupRenderView();
                } else {
                    logD("initCoreVideoView,isSdkInstalled=false");
                    onEngineNullError(-2);
                }
            } else {
                logD("initCoreVideoView,isDataLegal=false");
                onDataError(-1);
            }

        } catch (Throwable t) {
            logD("initCoreVideoView.error = " + t);
        }
    }

    /**
     * A SurfaceTexture from the params wins and adds no child view. Otherwise the core's new
     * TextureView is inserted as child 0, centred, with wrap-content size.
     */
    private void setupRenderView() {
        renderView = new CoreRenderView();
        SurfaceTexture surfaceTexture = mInitParams.mSurfaceTexture;
        if (surfaceTexture != null) {
            renderView.flutterRenderSurface = surfaceTexture;
            return;
        }

        TextureView textureView = coreVideoView != null ? coreVideoView.genNewRenderView() : null;
        if (textureView != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
            addView(textureView, 0, lp);
        }
        // This may be null when there is no core or the core returns no view.
        renderView.nativeRenderView = textureView;
    }

    /**
     * Removes every child, not just the TextureView, and nulls both targets while keeping the
     * CoreRenderView object itself.
     */
    private void clearRenderView() {
        removeAllViews();
        if (renderView != null) {
            renderView.nativeRenderView = null;
            renderView.flutterRenderSurface = null;
        }
    }

    @Override
    public void setVideoResource(DoveVideoInfo info) {
        // empty
    }

    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);
        logD("setVolume,volume=" + volume);
        if (coreVideoView != null) {
            coreVideoView.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        return 0f;
    }

    @Override
    public void setVideoAspectRatio(VideoAspectRatio videoAspectRatio) {
        super.setVideoAspectRatio(videoAspectRatio);
        logD("setVideoAspectRatio,videoAspectRatio=" + videoAspectRatio);
        if (coreVideoView != null) {
            coreVideoView.setVideoAspectRatio(videoAspectRatio);
        }
    }

    @Override
    public void pause() {
        logD("pause");
        super.pause();
        if (coreVideoView != null) {
            coreVideoView.pause();
        }
    }

    /**
     * Does not hand the core back to LiveCoreManager; only stop does that.
     */
    @Override
    public void release() {
        logD("release");
        super.release();
        bindCorePlayerLoseRunnable = null;

    }

    @Override
    public void start() {
        logD("start,isFirstStart=" + isFirstStart + ",isCoreReleased=" + isCoreReleased);
        super.start();
        // isCoreReleased stays true when no core comes back, so the next start tries again.
        if (isCoreReleased) {
            initCoreVideoView();
            isCoreReleased = coreVideoView == null;
        }

        if (coreVideoView != null) {
            // The last argument is true until a first frame has rendered, for example true on the
            // first start and false on every start after onRenderedFirstFrame.
            coreVideoView.start(renderView, coreStateListener, !hasRenderFrame);
        }
        isFirstStart = false;
    }

    @Override
    public void stop() {
        logD("stop");
        // Set before removal so that a re-init after stop also gives up its core.
        hasStop = true;
        super.stop();
        LiveCoreManager.getInstance().removeCore(coreVideoView, coreStateListener);
    }

    public OnCoreStateListener getCoreStateListener() {
        return new InnerBasicCoreState();
    }

    @Override
    public int getVideoHeight() {
        if (coreVideoView != null) {
            return coreVideoView.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (coreVideoView != null) {
            return coreVideoView.getVideoWidth();
        }
        return 0;
    }

    /**
     * Example: 1920 wide and 1080 high gives 1920 / 1080 ≈ 1.78. Any zero dimension, including
     * having no core, gives 0.
     */
    @Override
    public float getAspectRatio() {
        if (getVideoWidth() > 0 && getVideoHeight() > 0) {
            return getVideoWidth() * 1.0f / getVideoHeight();
        }
        return 0.0f;
    }

    @Override
    public boolean isLoading() {
        return coreVideoView != null ? coreVideoView.isLoading() : false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isMute() {
        return false;
    }

    /**
     * Shared with the core through LiveCoreManager; subclasses can return a different listener by
     * overriding getCoreStateListener.
     */
    public class InnerBasicCoreState implements OnCoreStateListener {

        @Override
        public void onCoreRelease() {
            logD("onCoreRelease");
            isCoreReleased = true;
            // After this, the size getters return 0, isLoading returns false, and start rebuilds
            // the core.
            coreVideoView = null;
            clearRenderView();
        }

        @Override
        public void onVideoSizeChanged(int what, int extra) {
            // what and extra carry width and height, matching the log labels.
            logD("onVideoSizeChanged,width=" + what + ",height=" + extra);
            doTriggerVideoSizeChanged(what, extra);
        }

        @Override
        public void onVideoError(String what, String extra) {
            logD("onVideoError,what=" + what + ",extra=" + extra);
            doTriggerVideoError(what, extra);
        }

        @Override
        public void onBindLoseRunnable() {
            logD("onBindLoseRunnable");
            // The runnable is optional and may already have been dropped by release.
            if (bindCorePlayerLoseRunnable != null) {
                bindCorePlayerLoseRunnable.run();
            }

        }

        @Override
        public void onRenderedFirstFrame(int what, int extra) {
            logD("onRenderedFirstFrame,width=" + what + ",height=" + extra);
            hasRenderFrame = true;
            doTriggerRenderedFirstFrame(what, extra);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            logD("onLoadingChanged,isLoading=" + isLoading);
            doTriggerLoadingChanged(isLoading);
        }
    }

    /**
     * Gates core creation; returning false reports -1 through onDataError, and no core is
     * requested.
     */
    public abstract boolean isDataLegal();

    public abstract boolean isSdkInstalled();

    /**
     * Hooks that do nothing by default, for subclasses to react to the negative codes raised in
     * initCoreVideoView.
     */
    public void onDataError(int dataIllegal) {
        // do nothing
    }

    public void onEngineNullError(int errorCode) {
        // do nothing
    }

}
