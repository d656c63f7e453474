/*
 * Plays a live stream through an AliRtcEngine by subscribing to an RTS URL, drawing the remote
 * camera track into a view, and forwarding engine callbacks to the active OnCoreStateListener.
 * init gets an engine from the shared AliyunEngineManager under a freshly generated remote uid and
 * registers engineListener for its callbacks. setupRemoteView then binds a render target, while
 * start, pause, stop and warmup drive the subscribe, pause, resume and unsubscribe calls. An
 * integer state field from the base class picks between these: states 2 and 6 make start
 * subscribe, 4 makes it resume, and 5 makes it rebuild the engine first. Every engine callback
 * moves to the UI thread before it reads or writes shared fields such as activeRef, state,
 * isLoading and the video size.
 */
package com.alibaba.sdk.android.mediaplayer.videoview.live_core.aliyun;

import android.content.Context;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.sdk.android.mediaplayer.model.DoveLiveInfo;
import com.alibaba.sdk.android.mediaplayer.model.VideoAspectRatio;
import com.alibaba.sdk.android.mediaplayer.utils.AliyunConfigUtil;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun.AliyunEngineManager;
import com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun.AliyunEngineStatus;
import com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun.OnAliyunEngineListener;
import com.alibaba.sdk.android.mediaplayer.videoview.AliyunLiveVideoView;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.BaseCoreVideoView;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.CoreRenderView;
import com.alibaba.sdk.android.mediaplayer.videoview.live_core.OnCoreStateListener;
import com.alivc.rtc.AliRtcEngine;

public class AliyunCoreVideoView extends BaseCoreVideoView {
    private static final String TAG = "AliyunCoreVideoView";
    /**
     * Subscription URL taken from the live info; when it is non-empty the constructor appends an
     * extra query parameter to it.
     */
    private String rtcUrl;

    @NonNull
    final OnAliyunEngineListener engineListener = new OnAliyunEngineListener() {
        @Override
        public void onAliRtcStats(@NonNull AliRtcEngine.AliRtcStats stats) {
            runSafeOnUiThread(() -> {
                // Stats are forwarded only when the active listener is the Aliyun-specific state
                // type; any other listener receives nothing.
                if (activeRef instanceof AliyunLiveVideoView.AliyunCoreState) {
                    ((AliyunLiveVideoView.AliyunCoreState) activeRef).onRtcStats(stats);
                }
            });
        }

        @Override
        public void onConnectionLost() {
            runOnUiThread(() -> {
                logD("onConnectionLost");
                // startLoading and endLoading notify the listener only when the loading flag
                // actually changes, so repeated lost or recovery events produce one notification
                // each way.
                startLoading();
            });
        }

        @Override
        public void onConnectionRecovery() {
            runOnUiThread(() -> {
                logD("onConnectionRecovery");
                endLoading();
            });
        }

        @Override
        public void onConnectionStatusChange(@NonNull AliRtcEngine.AliRtcConnectionStatus status,
                                             @NonNull AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
            runOnUiThread(() -> {
                if (rtcEngine != null) {
                    // Refreshes modeUserId from the engine's "rts_mode_user_id" parameter on every
                    // status change; getModeUserId returns the last value read.
                    modeUserId = rtcEngine.getParameter("rts_mode_user_id");
                }
                logD("onConnectionStatusChange,status=" + status + ",reason=" + reason + ",modeUserId=" + modeUserId);
            });
        }

        @Override
        public void onFirstRemoteAudioDecoded(@NonNull String uid,
                                              @NonNull AliRtcEngine.AliRtcAudioTrack audioTrack,
                                              int timeCost) {
            runOnUiThread(() -> logD("onFirstRemoteAudioDecoded,uid=" + uid + ",audioTrack=" + audioTrack + ",timeCost=" + timeCost));
        }

        @Override
        public void onFirstRemoteVideoFrameDrawn(@NonNull String uid, @NonNull AliRtcEngine.AliRtcVideoTrack videoTrack,
                                                 int width, int height, int elapsed) {
            runOnUiThread(() -> {
                logD("onFirstRemoteVideoFrameDrawn,uid=" + uid + ",videoTrack=" + videoTrack + ",width=" + width + ",height=" + height + ",elapsed=" + elapsed);
                // Only frames for this view's own remoteUid count: the size is recorded and
                // hasRenderFrame is set before the listener is told.
                if (TextUtils.equals(uid, remoteUid)) {
                    if (activeRef != null) {
                        videoWidth = width;
                        videoHeight = height;
                        hasRenderFrame = true;
                        activeRef.onRenderedFirstFrame(videoWidth, videoHeight);
                    }
                }
            });
        }

        @Override
        public void onFirstVideoFrameReceived(@NonNull String uid, @NonNull AliRtcEngine.AliRtcVideoTrack videoTrack, int timeCost) {
            runOnUiThread(() -> logD("onFirstVideoFrameReceived,uid=" + uid + ",videoTrack=" + videoTrack + ",timeCost=" + timeCost));
        }

        @Override
        public void onNeedResumeAfterCall() {
            runOnUiThread(() -> {
                // remoteUid is copied first because init below replaces it with a newly generated
                // uid, and the old registration has to be removed under the old one.
                String uid = remoteUid;
                if (uid != null) {
                    AliyunEngineManager.getInstance().removeEngine(uid, engineListener);
                }
                // Cleared before init so that, if the manager returns no engine, rtcEngine stays
                // null and the restart below is skipped.
                rtcEngine = null;
                init();
                if (renderView != null && activeRef != null && rtcEngine != null) {
                    // A texture view made by the new engine replaces the old one in the layout
                    // before the canvas is rebuilt on it; start then subscribes again because a
                    // successful init left state at 2.
                    replaceRenderTextureView();
                    setupRemoteView();
                    start(renderView, activeRef, false);
                }
            });
        }

        @Override
        public void onOccurError(int error, @NonNull String message) {
            runOnUiThread(() -> {
                logD("onOccurError,error=" + error + ",message=" + message);
                // Engine errors are reported with 3000003 as the what code and the engine's own
                // error as the extra code; dealError also stops the subscription.
                dealError(3000003, error);
            });
        }

        @Override
        public void onPauseRtsStreamResult(@NonNull String uid, int result) {
            runOnUiThread(() -> logD("onPauseRtsStreamResult,uid=" + uid + ",result=" + result));
        }

        @Override
        public void onResumeRtsStreamResult(@NonNull String uid, int result) {
            runOnUiThread(() -> {
                logD("onResumeRtsStreamResult,uid=" + uid + ",result=" + result);
                // Result 0 means success: the current volume and render mode are pushed to the
                // engine again and loading ends. Other results are only logged.
                if (result == 0) {
                    adjustVolume();
                    adjustVideoAspectRatio();
                    endLoading();
                }
            });
        }

        @Override
        public void onRtcRemoteAudioStats(AliRtcEngine.AliRtcRemoteAudioStats aliRtcRemoteAudioStats) {
            runSafeOnUiThread(() -> {
                if (activeRef instanceof AliyunLiveVideoView.AliyunCoreState) {
                    ((AliyunLiveVideoView.AliyunCoreState) activeRef).onRemoteAudioStats(aliRtcRemoteAudioStats);
                }
            });
        }

        @Override
        public void onRtcRemoteVideoStats(AliRtcEngine.AliRtcRemoteVideoStats aliRtcRemoteVideoStats) {
            runSafeOnUiThread(() -> {
                if (activeRef instanceof AliyunLiveVideoView.AliyunCoreState) {
                    ((AliyunLiveVideoView.AliyunCoreState) activeRef).onRemoteVideoStats(aliRtcRemoteVideoStats);
                }
            });
        }

        @Override
        public void onStopSubscribeStreamByRtsUrlResult(@NonNull String uid, int result) {
            runOnUiThread(() -> logD("onStopSubscribeStreamByRtsUrlResult,uid=" + uid + ",result=" + result));
        }

        @Override
        public void onSubscribeStreamByRtsUrlResult(@NonNull String uid, int result) {
            runOnUiThread(() -> {
                if (rtcEngine != null) {
                    modeUserId = rtcEngine.getParameter("rts_mode_user_id");
                }
                logD("onSubscribeStreamByRtsUrlResult,uid=" + uid + ",result=" + result + ",modeUserId=" + modeUserId);
                if (result == 0) {
                    adjustVolume();
                    adjustVideoAspectRatio();
                    endLoading();
                }
            });
        }

        @Override
        public void onSubscribedRtsStreamBeyondLimit(@NonNull String uid, @NonNull String url) {
            runOnUiThread(() -> {
                logD("onSubscribedRtsStreamBeyondLimit,uid=" + uid + ",url=" + url);
                // Setting state 2 makes the next start call subscribe again instead of resuming.
                state = 2;
            });
        }

        @Override
        public void onVideoResolutionChanged(@NonNull String uid, @NonNull AliRtcEngine.AliRtcVideoTrack videoTrack, int width, int height) {
            runOnUiThread(() -> {
                logD("onVideoResolutionChanged,uid=" + uid + ",width=" + width + ",height=" + height + ",aliRtcVideoTrack=" + videoTrack);
                // Uses the same uid filter as the first-frame callback, so size changes for other
                // uids are ignored.
                if (TextUtils.equals(uid, remoteUid)) {
                    if (activeRef != null) {
                        videoWidth = width;
                        videoHeight = height;
                        activeRef.onVideoSizeChanged(videoWidth, videoHeight);
                    }
                }
            });
        }
    };

    /**
     * Null before init succeeds, after onCoreRelease, and briefly during onNeedResumeAfterCall.
     * Each method that calls the engine checks it first, and
     * convertVideoAspectRatioToAgoraRenderMod runs only after such a check.
     */
    AliRtcEngine rtcEngine;

    /**
     * Last value read from the engine's "rts_mode_user_id" parameter; it stays null until a status
     * change or a subscribe result arrives.
     */
    String modeUserId;

    /**
     * Generated anew by each init. It is the user id for every subscribe, pause, resume, stop,
     * volume and view call, and the key used with the manager.
     */
    String remoteUid;

    /**
     * Canvas last bound by setupRemoteView. It is null after clearRemoteView, which makes
     * adjustVideoAspectRatio do nothing.
     */
    private AliRtcEngine.AliRtcVideoCanvas remoteVideoCanvas;

    public AliyunCoreVideoView(@NonNull Context context, @NonNull DoveLiveInfo liveInfo, @Nullable OnCoreStateListener outRef) {
        super(context, liveInfo, outRef);
        logD("AliyunCoreVideoView,liveInfo=" + liveInfo+",activeRef=" + outRef);
        rtcUrl = liveInfo.rtcUrl;
        // Appended with "&", so the flag is joined as one more query parameter; an empty or null
        // URL is left unchanged.
        if (!TextUtils.isEmpty(rtcUrl)) {
            rtcUrl = rtcUrl + "&grtn_rtc_slow_start=1";
        }

        // init runs before warmup because warmup needs rtcEngine; if init fails, warmup only calls
        // super.warmup.
        init();
        if (liveInfo.warmup) {
            warmup();
        }
    }

    final void adjustVideoAspectRatio() {
        if (rtcEngine != null) {
            if (remoteVideoCanvas != null) {
                // Reuses the stored canvas, so only the render mode changes and the target view
                // stays the same.
                remoteVideoCanvas.renderMode = convertVideoAspectRatioToAgoraRenderMod();
                int code = rtcEngine.setRemoteViewConfig(remoteVideoCanvas, remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                logD("adjustVideoAspectRatio,remoteVideoCanvas=" + remoteVideoCanvas + ",setRemoteViewConfig-code=" + code);
            }
        }
    }

    final void adjustVolume() {
        if (rtcEngine != null) {
            // Maps the 0..1 volume that setVolume accepts to the engine's integer scale,
            // truncating: 0.5 gives 50 and 0.333 gives 33.
            int aliyunVolume = (int) (volume * 100);
            int code = rtcEngine.setRemoteAudioVolume(remoteUid, aliyunVolume);
            logD("adjustVolume,aliyunVolume=" + aliyunVolume + ",setRemoteAudioVolume-code=" + code);
        }
    }

    private AliRtcEngine.AliRtcRenderMode convertVideoAspectRatioToAgoraRenderMod() {
        // Clip is the default for any ratio other than FIT_CENTER, FIT_X_Y and FIT_TOP. FIT_CENTER
        // and FIT_TOP both map to Fill and differ only in the fill-to-top flag written to the
        // engine, so this method writes to the engine and must not run while rtcEngine is null.
        AliRtcEngine.AliRtcRenderMode renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeClip;
        if (videoAspectRatio == VideoAspectRatio.FIT_CENTER) {
            rtcEngine.setParameter("{\"video\":{\"user_specified_enable_displaymode_fill_to_top\":0}}");
            renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill;
        } else if (videoAspectRatio == VideoAspectRatio.FIT_X_Y) {
            renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeStretch;
        } else if (videoAspectRatio == VideoAspectRatio.FIT_TOP) {
            rtcEngine.setParameter("{\"video\":{\"user_specified_enable_displaymode_fill_to_top\":1}}");
            renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeFill;
        }
        return renderMode;
    }

    final void dealError(int what, int extra) {
        logD("dealError,what=" + what + ",extra=" + extra);
        // Loading ends and state becomes 6 before the listener hears of the error; stop leaves 6
        // unchanged, so a later start subscribes again.
        endLoading();
        state = 6;
        if (activeRef != null) {
            activeRef.onVideoError(String.valueOf(what), String.valueOf(extra));
        }
        stop();
    }

    final void endLoading() {
        // The listener is notified only when the flag actually flips, so repeated calls have no
        // further effect.
        if (isLoading) {
            logD("endLoading");
            isLoading = false;

            if (activeRef != null) {
                activeRef.onLoadingChanged(false);
            }
        }
    }

    final void logD(String msg) {
        // The tag is suffixed with logIdentityHashCode so log lines from different instances can
        // be told apart.
        DoveLogUtil.logD(TAG + "@" + logIdentityHashCode, msg);
    }

    final void replaceRenderTextureView() {
        // Does nothing when there is no native view to replace or no engine to create a new one.
        if (renderView != null && renderView.nativeRenderView != null) {
            TextureView newRenderTextureView = genNewRenderView();
            if (newRenderTextureView != null) {
                View oldRenderView = renderView.nativeRenderView;
                ViewGroup parentViewGroup = (ViewGroup) oldRenderView.getParent();
                if (parentViewGroup != null) {
                    // The old child's index and layout params are kept so the new view takes the
                    // same slot and size among its siblings; if the old view is detached, only the
                    // renderView reference is swapped.
                    int indexOfChild = parentViewGroup.indexOfChild(oldRenderView);
                    ViewGroup.LayoutParams layoutParams = oldRenderView.getLayoutParams();
                    parentViewGroup.removeView(oldRenderView);
                    parentViewGroup.addView(newRenderTextureView, indexOfChild, layoutParams);
                }
                renderView.nativeRenderView = newRenderTextureView;
            }
        }
    }

    final void startLoading() {
        if (!isLoading) {
            logD("startLoading");
            isLoading = true;

            if (activeRef != null) {
                activeRef.onLoadingChanged(true);
            }
        }
    }

    @Override
    public void clearRemoteView() {
        if (rtcEngine != null) {
            // A canvas with a null view unbinds the remote track from any view, and
            // remoteVideoCanvas is dropped so adjustVideoAspectRatio stops touching it.
            AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
            canvas.view = null;
            canvas.renderMode = convertVideoAspectRatioToAgoraRenderMod();
            int code = rtcEngine.setRemoteViewConfig(canvas, remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            logD("clearRemoteView,setRemoteViewConfig-code=" + code);
            remoteVideoCanvas = null;
        }
    }

    @Nullable
    @Override
    public TextureView genNewRenderView() {
        if (rtcEngine != null) {
            // The view is created by the engine itself and given a fixed resource id; the method
            // returns null when there is no engine yet.
            TextureView view = rtcEngine.createRenderTextureView(context);
            view.setId(R.id.aliyun_live_texture_View);
            return view;
        }
        return null;
    }

    public String getModeUserId() {
        return modeUserId;
    }

    public String getRemoteUid() {
        return remoteUid;
    }

    @Override
    public void init() {
        super.init();
        // Set before the engine lookup, so a successful init always leaves state 2 and the next
        // start subscribes; on failure dealError moves it to 6.
        state = 2;

        remoteUid = AliyunConfigUtil.generateAnchorUid();
        // The engine is requested per remoteUid with engineListener attached. A null engine comes
        // with a status code that is reported through dealError with 3000002, and rtcEngine is
        // left as it was.
        AliyunEngineStatus engineStatus = AliyunEngineManager.getInstance().getEngine(context, remoteUid, engineListener);
        AliRtcEngine engine = engineStatus.engine;
        if (engine == null) {
            dealError(3000002, engineStatus.status);
            return;
        }

        rtcEngine = engine;

        logD("init: 完成, remoteUid=" + remoteUid + ", rtcEngine=" + rtcEngine);
    }

    @Override
    public void onCoreRelease() {
        logD("onCoreRelease");
        super.onCoreRelease();
        // State 5 is set before stop, so stop's 4-to-2 step is skipped and state stays 5; the next
        // start sees it and calls init again.
        state = 5;

        stop();
        rtcEngine = null;
        // remoteUid is still the uid the engine was obtained with, so the removal matches the
        // registration made in init.
        AliyunEngineManager.getInstance().removeEngine(remoteUid, engineListener);
    }

    @Override
    public void pause() {
        logD("pause");
        super.pause();
        if (rtcEngine != null) {
            // state is not changed here, so after a pause from state 4 the next start takes the
            // resume branch.
            int pauseCode = rtcEngine.PauseRtsStreamByRtsUserId(remoteUid);
            logD("pause,PauseRtsStreamByRtsUserId-code=" + pauseCode);
        }
    }

    @Override
    public void setVideoAspectRatio(@NonNull VideoAspectRatio videoAspectRatio) {
        logD("setVideoAspectRatio,videoAspectRatio=" + videoAspectRatio);
        super.setVideoAspectRatio(videoAspectRatio);
        // The engine is updated at once only when a canvas is bound; otherwise setupRemoteView
        // applies the new ratio when it builds the canvas.
        adjustVideoAspectRatio();
    }

    @Override
    public void setVolume(float volume) {
        logD("setVolume,volume=" + volume);
        // Values outside 0..1 are ignored entirely, neither stored nor sent: 1.2 is dropped, while
        // 1.0 becomes engine volume 100.
        if (volume >= 0 && volume <= 1) {
            super.setVolume(volume);
            adjustVolume();
        }
    }

    @Override
    public void setupRemoteView() {
        logD("setupRemoteView: rtcEngine=" + rtcEngine + ", renderView=" + renderView + ", nativeRenderView=" + (renderView != null ? renderView.nativeRenderView : "null") + ", remoteUid=" + remoteUid);

        // Needs both an engine and a render view; onNeedResumeAfterCall calls it after swapping in
        // a new texture view.
        if (rtcEngine == null || renderView == null) {
            return;
        }

        AliRtcEngine.AliRtcVideoCanvas canvas = new AliRtcEngine.AliRtcVideoCanvas();
        // A Flutter surface takes priority and is wrapped by the engine; otherwise the native view
        // is used directly.
        if (renderView.flutterRenderSurface != null) {
            canvas.view = rtcEngine.createRenderSurfaceTexture(context, renderView.flutterRenderSurface);
        } else {
            canvas.view = renderView.nativeRenderView;
        }
        canvas.renderMode = convertVideoAspectRatioToAgoraRenderMod();
        int code = rtcEngine.setRemoteViewConfig(canvas, remoteUid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        logD("setupRemoteView,setRemoteViewConfig-code=" + code);
        // Stored so later aspect-ratio changes can reconfigure the same canvas.
        remoteVideoCanvas = canvas;
    }

    @Override
    public void start(@Nullable CoreRenderView renderView, @Nullable OnCoreStateListener outRef, boolean checkFirstFrame) {
        logD("start,state=" + state + ",checkFirstFrame=" + checkFirstFrame + ",renderView=" + renderView + ",outRef=" + outRef);
        super.start(renderView, outRef, checkFirstFrame);
        // State 5 comes from onCoreRelease. init rebuilds the engine under a new remoteUid and
        // sets state 2, or 6 on failure, so the branch below then subscribes.
        if (state == 5) {
            logD("start,之前已经被回收,现在需要重新创建!!");
            init();
        }
        // States 2 and 6 subscribe, 4 resumes, and any other value does nothing beyond
        // super.start.
        if (state == 6 || state == 2) {
            if (rtcEngine != null) {
                // Subscribes with the final flag false, while warmup passes true.
                int subscribeCode = rtcEngine.SubscribeStreamByRtsUrl(rtcUrl, remoteUid, false);

                if (state == 6) {
                    logD("start,存在错误,调用sub,remoteUid=" + remoteUid + ",rtcUrl=" + rtcUrl + ",SubscribeStreamByRtsUrl-code=" + subscribeCode);
                } else {
                    logD("start,没有sub,调用sub,remoteUid=" + remoteUid + ",rtcUrl=" + rtcUrl + ",SubscribeStreamByRtsUrl-code=" + subscribeCode);
                }
            }

            // After this, another start takes the resume branch instead of subscribing a second
            // time.
            state = 4;
        } else if (state == 4) {
            // Already subscribed: resume the paused stream
            if (rtcEngine != null) {
                int resumeCode = rtcEngine.ResumeRtsStreamByRtsUserId(remoteUid);
                logD("start,已经sub,调用resume,remoteUid=" + remoteUid + ",ResumeRtsStreamByRtsUserId-code=" + resumeCode);
            }

            // A first-frame check is requested only on the resume path; a fresh subscription
            // reports its first frame through onFirstRemoteVideoFrameDrawn.
            if (checkFirstFrame) {
                checkFirstFrame();
            }
        }
    }

    @Override
    public void stop() {
        logD("stop");
        // State 4 goes back to 2, so a start() after stop() subscribes again rather than
        // resuming a stream that no longer exists.
        super.stop();
        if (rtcEngine != null) {
            // Unsubscribes in every state, including 5 and 6; only state 4 is then reset.
            int stopCode = rtcEngine.StopSubscribeStreamByRtsUserId(remoteUid);
            logD("stop,StopSubscribeStreamByRtsUserId-code=" + stopCode);
        }
        if (state == 4) {
            state = 2;
        }
    }

    @Override
    public void warmup() {
        logD("warmup");
        super.warmup();
        if (rtcEngine != null) {
            // State 4 is set before subscribing, so a later start resumes this warmed-up
            // subscription instead of subscribing again.
            state = 4;
            int subscribeCode = rtcEngine.SubscribeStreamByRtsUrl(rtcUrl, remoteUid, true);
            logD("warmup,SubscribeStreamByRtsUrl-code=" + subscribeCode);
        }
    }
}
