/*
 * Wraps one live playback core that several external listeners can depend on at once. Each
 * dependent registers through registerOutRef, and outRefList decides when the core may be
 * released. Only one activeRef at a time receives playback callbacks, and one renderView is the
 * current canvas. start swaps either of them, and a listener that is pushed out gets
 * onBindLoseRunnable first. pause clears them only in reuse mode, and onCoreRelease notifies every
 * registered listener and empties the list. Subclasses supply setupRemoteView, clearRemoteView and
 * genNewRenderView.
 */
package com.alibaba.sdk.android.mediaplayer.videoview.live_core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 核心播放视图、封装核心播放器
 */
public abstract class BaseCoreVideoView implements OnCoreReleaseListener {
    private static final String TAG = "BaseCoreVideoView";
    /**
     * Bound to the main looper, so a runnable posted from any thread runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected String key;
    protected Context context;
    /**
     * The single listener that gets playback callbacks such as the first frame. It is separate
     * from outRefList, which only counts dependents for release.
     */
    protected OnCoreStateListener activeRef;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected DoveLiveInfo liveInfo;
    protected boolean isLoading = false;// 直播是否处于缓冲状态
    protected boolean hasRenderFrame = false;// 是否已经收到渲染帧了
    protected int state = 1;
    protected float volume = 1.0f;
    protected VideoAspectRatio videoAspectRatio = VideoAspectRatio.CENTER_CROP;
    protected CoreRenderView renderView;
    protected String logIdentityHashCode;

    /**
     * LiveCoreManager sets this to true when the core was created under a caller-supplied key, so
     * other views may later share it. It decides whether pause unbinds the listener and canvas.
     */
    protected boolean isReuse = false;
    private final List<OnCoreStateListener> outRefList = new ArrayList<>();// 外部依赖，当依赖都为空时，释放自身

    public BaseCoreVideoView(Context context, DoveLiveInfo liveInfo, OnCoreStateListener outRef) {
        // The hex identity hash is appended to the log tag, so lines from different core instances
        // can be told apart.
        if (TextUtils.isEmpty(logIdentityHashCode)) {
            logIdentityHashCode = Integer.toHexString(System.identityHashCode(this));
        }
        this.context = context;
        this.liveInfo = liveInfo;
        this.activeRef = outRef;
    }

    /**
     * 注册回调和设置要渲染的画布
     */
    private void bindViewAndOutRef(CoreRenderView renderView, OnCoreStateListener outRef) {
        logD("bindViewAndOutRef,renderView=" + renderView + ",activeRef=" + outRef);

        // 有新的 view ref
        if (this.activeRef != outRef) {
            logD("bind,回调不一致，切换回调");

            // 如果之前有ref 发出非预期ref丢失
            if (this.activeRef != null) {
                logD("bind,非预期丢失绑定关系!!!");
                this.activeRef.onBindLoseRunnable();
            }

            this.activeRef = outRef;
        }

        // 有新的 Surface
        if (this.renderView != renderView) {
            logD("bind,画布引用不一致，切换画布");
            this.renderView = renderView;
            setupRemoteView();
        }
    }

    private void logD(String msg) {
        DoveLogUtil.logD(TAG + "@" + logIdentityHashCode, msg);
    }

    private void logE(String msg) {
        DoveLogUtil.logE(TAG + "@" + logIdentityHashCode, msg);
    }

    public abstract void setupRemoteView();

    public abstract void clearRemoteView();

    private void unbindViewAndOutRef() {
        logD("unbindViewAndOutRef,isReuse=" + isReuse + (isReuse ? ",解绑回调和画布" : ",不需要解绑回调和画布"));
        // In non-reuse mode the references are kept, so resuming after pause continues with the
        // same listener and canvas.
        if (isReuse) {
            // 当非复用模式下专属绑定复用期间就不可能有其他绑定，所以不需要解绑
            this.activeRef = null;
            this.renderView = null;
            clearRemoteView();
        }
    }

    public abstract @Nullable TextureView genNewRenderView();

    public void init() {
        logD("init");
    }

    /**
     * 已经收到渲染帧时，补发首帧回调给当前回调
     */
    public void checkFirstFrame() {
        logD("checkFirstFrame");
        // Lets a listener that bound after rendering began still receive onRenderedFirstFrame. It
        // gets the stored size, which is 0×0 while that size is unknown.
        if (hasRenderFrame) {
            logD("checkFirstFrame,补发首帧回调给外部");
            if (activeRef != null) {
                activeRef.onRenderedFirstFrame(videoWidth, videoHeight);
            }
        }
    }

    /**
     * 获取定义的画布宽，可以为0
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * 获取定义的画布高，可以为0
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    public void warmup() {
        logD("warmup");
    }

    /**
     * 启动视频播放的操作
     */
    public void start(CoreRenderView renderView, OnCoreStateListener outRef, boolean checkFirstFrame) {
        logD("start,checkFirstFrame=" + checkFirstFrame);
        bindViewAndOutRef(renderView, outRef);
    }

    /**
     * 停止视频播放的操作
     */
    public void stop() {
        logD("stop");
    }

    /**
     * 是否缓冲状态
     */
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * 设置视频的纵横比
     */
    public void setVideoAspectRatio(VideoAspectRatio aspectRatio) {
        logD("setVideoAspectRatio,videoAspectRatio=" + aspectRatio);
        this.videoAspectRatio = aspectRatio;
    }

    /**
     * 设置声音
     */
    public void setVolume(@FloatRange(from = 0, to = 1) float volume) {
        logD("setVolume,volume=" + volume);
        this.volume = volume;
    }

    /**
     * 暂停时应该进行的操作
     * 如果是可复用模式，置空回调和画布信息
     */
    public void pause() {
        logD("pause");
        unbindViewAndOutRef();
    }

    @Override
    public void onCoreRelease() {
        logD("onCoreRelease");
        // 如果还有 outRef 需要通知 CoreView 被回收了
        for (OnCoreStateListener outRef : outRefList) {
            if (outRef != null) {
                outRef.onCoreRelease();
            }
        }
        isLoading = false;
        this.activeRef = null;
        outRefList.clear();
    }

    /**
     * LiveCoreManager.removeCore releases the core once this turns true.
     */
    public boolean isEmptyOutRef() {
        return outRefList.isEmpty();
    }

    public void registerOutRef(OnCoreStateListener outRef) {
        logD("registerOutRef,outRef=" + outRef);
        // ArrayList accepts duplicates, so a listener registered twice needs two unregisterOutRef
        // calls before the list is empty.
        outRefList.add(outRef);
    }

    public void unregisterOutRef(OnCoreStateListener outRef) {
        logD("unregisterOutRef,outRef=" + outRef);
        outRefList.remove(outRef);
    }

    /**
     * 在主线程执行
     */
    public void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // On the main thread the runnable runs synchronously before this returns; otherwise it is
        // queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * 在主线程执行
     */
    public void runSafeOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // The wrapper catches Exception, though not Error, and logs it, so a failing task does not
        // propagate out of the main-thread call.
        Runnable runnYu = () -> {
            try {
                runnable.run();
            } catch (Exception e) {
                logE("runSafeOnUiThread,error=" + e);
            }
        };

        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnYu.run();
        } else {
            mainHandler.post(runnYu);
        }
    }
}
