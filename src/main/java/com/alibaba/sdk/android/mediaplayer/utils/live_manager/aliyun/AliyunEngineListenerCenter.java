/*
 * Fans out events from one AliRtcEngine to OnAliyunEngineListener callbacks kept in a map that the
 * caller supplies, keyed by uid. startListener installs an event listener and a notify object on
 * the engine. Each callback moves to the main thread through runOnUiThread, reads the center's
 * current map, and then either broadcasts to every entry or looks up the single entry for the
 * event's uid. Errors are routed by checking two code lists built on first use, and warnings 259
 * and 261 become broadcasts of connection lost and connection recovered. stopListener clears the
 * engine and map, so later events are dropped.
 */
package com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 阿里引擎监听器管理中心
 */
class AliyunEngineListenerCenter {

    private static final String TAG = "AliyunEngineListenerCenter";

    /**
     * There is one shared instance, so the engine and map are process-wide, and a second
     * startListener replaces the first pair.
     */
    private static final AliyunEngineListenerCenter INSTANCE = new AliyunEngineListenerCenter();
    public static AliyunEngineListenerCenter getInstance() {
        return INSTANCE;
    }

    private AliyunEngineListenerCenter() { }

    /**
     * Filled on first use and then reused; an error whose code is in this list is sent to every
     * listener by onOccurError.
     */
    private List<Integer> golbalErrorCodeList;
    private boolean isInGlobalErrorList(int errorCode) {
        if (golbalErrorCodeList == null) {
            golbalErrorCodeList = new ArrayList<>();//参考AliRtcEngineErrorCode
            golbalErrorCodeList.add(-1);
            golbalErrorCodeList.add(android.R.style.TextAppearance_Material_SearchResult_Subtitle);
            golbalErrorCodeList.add(17040389);
            golbalErrorCodeList.add(17040391);
            golbalErrorCodeList.add(17040400);
            golbalErrorCodeList.add(17040401);
            golbalErrorCodeList.add(17039873);
            golbalErrorCodeList.add(17039874);
            golbalErrorCodeList.add(17105409);
            golbalErrorCodeList.add(17105410);
            golbalErrorCodeList.add(16908812);
        }
        return golbalErrorCodeList.contains(errorCode);
    }

    /**
     * Filled on first use; an error whose code is in this list is sent only to the listener whose
     * uid equals the error message.
     */
    private List<Integer> uidErrorCodeList;
    private boolean isInUidErrorList(int errorCode) {
        if (uidErrorCodeList == null) {
            uidErrorCodeList = new ArrayList<>();//参考AliRtcEngineErrorCode
            uidErrorCodeList.add(android.R.attr.autofillHints);
            uidErrorCodeList.add(android.R.attr.fontProviderPackage);
            uidErrorCodeList.add(android.R.array.config_keySystemUuidMapping);
        }
        return uidErrorCodeList.contains(errorCode);
    }

    /**
     * All log output from this center goes through DoveLogUtil under the fixed TAG.
     */
    private void logD(String msg) {
        DoveLogUtil.logD(TAG, msg);
    }

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread the
     * engine calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private void runOnUiThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Runs inline when already on the main thread and is queued otherwise, so listeners are
        // only ever invoked on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    //保存数据
    private AliRtcEngine rtcEngine;
    /**
     * The map is held by reference, not copied, so entries the caller adds or removes later are
     * seen by the next dispatched event.
     */
    private Map<String/*uid*/, OnAliyunEngineListener> map;

    /**
     * 开始监听
     */
    public void startListener(AliRtcEngine rtcEngine, Map<String, OnAliyunEngineListener> map) {
        // A null argument leaves any earlier engine, map and installed callbacks unchanged.
        if (rtcEngine == null || map == null) {
            return;
        }
        this.rtcEngine = rtcEngine;
        this.map = map;
        // Both callback objects are created fresh on each call and hold the center rather than the
        // map, so they read whichever map is current when they run.
        rtcEngine.setRtcEngineEventListener(new RtcEngineEventListenerImpl(this));
        this.rtcEngine.setRtcEngineNotify(new RtcEngineNotifyImpl(this));
    }

    /**
     * 停止监听
     */
    public void stopListener() {
        // Only the references are cleared. The callbacks stay installed on the engine, and any
        // event that needs the map is dropped once it finds the map null.
        rtcEngine = null;
        map = null;
    }

    /**
     * Engine event callbacks; each one wraps its work in a runnable so that logging and dispatch
     * happen on the main thread.
     */
    public static class RtcEngineEventListenerImpl extends AliRtcEngineEventListener {
        private final AliyunEngineListenerCenter center;

        public RtcEngineEventListenerImpl(AliyunEngineListenerCenter center) {
            this.center = center;
        }

        @Override
        public void onConnectionLost() {
            // This is only logged; listeners learn about connection loss through warning 259 in
            // onOccurWarning instead.
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onConnectionLost");
                }
            });
        }

        @Override
        public void onConnectionRecovery() {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onConnectionRecovery");
                }
            });
        }

        @Override
        public void onConnectionStatusChange(final AliRtcEngine.AliRtcConnectionStatus status, final AliRtcEngine.AliRtcConnectionStatusChangeReason reason) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onConnectionStatusChange,status=" + status + ",reason=" + reason);
                    // The map is read when the runnable runs, not when the event arrives, so a
                    // stopListener call in between drops the event.
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    Collection<OnAliyunEngineListener> collection = map.values();
                    for (OnAliyunEngineListener listener : collection) {
                        listener.onConnectionStatusChange(status, reason);
                    }
                }
            });
        }

        @Override
        public void onOccurError(final int error, final String message) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onOccurError,error=" + error + ",message=" + message);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    if (center.isInGlobalErrorList(error)) {//广播给所有回调对象
                        Collection<OnAliyunEngineListener> collection = map.values();
                        for (OnAliyunEngineListener listener : collection) {
                            listener.onOccurError(error, message);
                        }
                    } else if (center.isInUidErrorList(error)) {//只回调目标回调对象
                        // For errors scoped to a uid, the message text itself serves as the map
                        // key.
                        String uid = message;
                        if (map.get(uid) == null) {
                            return;
                        }
                        map.get(uid).onOccurError(error, message);
                    }
                }
            });
        }

        @Override
        public void onOccurWarning(final int warn, final String message) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onOccurWarning,warn=" + warn + ",message=" + message);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    // Warnings other than 259 and 261 are only logged.
                    if (warn == 259) {//服务器连接丢失
                        if (map == null) {
                            return;
                        }
                        //返回结果
                        Collection<OnAliyunEngineListener> collection = map.values();
                        for (OnAliyunEngineListener listener : collection) {
                            listener.onConnectionLost();
                        }
                    } else if (warn == 261) {//服务器连接恢复
                        if (map == null) {
                            return;
                        }
                        //返回结果
                        Collection<OnAliyunEngineListener> collection = map.values();
                        for (OnAliyunEngineListener listener : collection) {
                            listener.onConnectionRecovery();
                        }
                    }
                }
            });
        }

        @Override
        public void onPauseRtsStreamResult(final String uid, final int result) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onPauseRtsStreamResult,uid=" + uid + ",result=" + result);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    if (map.get(uid) == null) {
                        return;
                    }
                    map.get(uid).onPauseRtsStreamResult(uid, result);
                }
            });
        }

        @Override
        public void onPerformanceLow() {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onPerformanceLow");
                }
            });
        }

        @Override
        public void onPermormanceRecovery() {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onPermormanceRecovery");
                }
            });
        }

        @Override
        public void onResumeRtsStreamResult(final String uid, final int result) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onResumeRtsStreamResult,uid=" + uid + ",result=" + result);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    if (map.get(uid) == null) {
                        return;
                    }
                    map.get(uid).onResumeRtsStreamResult(uid, result);
                }
            });
        }

        /**
         * Results for stopping a subscription, subscribing, pausing and resuming all follow the
         * same per-uid lookup pattern.
         */
        @Override
        public void onStopSubscribeStreamByRtsUrlResult(final String uid, final int result) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onStopSubscribeStreamByRtsUrlResult,uid=" + uid + ",result=" + result);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    if (map.get(uid) == null) {
                        return;
                    }
                    map.get(uid).onStopSubscribeStreamByRtsUrlResult(uid, result);
                }
            });
        }

        @Override
        public void onSubscribeStreamByRtsUrlResult(final String uid, final int result) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onSubscribeStreamByRtsUrlResult,uid=" + uid + ",result=" + result);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    if (map.get(uid) == null) {
                        return;
                    }
                    map.get(uid).onSubscribeStreamByRtsUrlResult(uid, result);
                }
            });
        }

        @Override
        public void onSubscribedRtsStreamBeyondLimit(final String uid, final String url) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onSubscribedRtsStreamBeyondLimit,uid=" + uid + ",url=" + url);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null) {
                        return;
                    }
                    //返回结果
                    if (map.get(uid) == null) {
                        return;
                    }
                    map.get(uid).onSubscribedRtsStreamBeyondLimit(uid, url);
                }
            });
        }

        @Override
        public void onTryToReconnect() {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onTryToReconnect");
                }
            });
        }

    }

    /**
     * Engine notify callbacks for statistics and first-frame or resolution events; all except
     * onAliRtcStats are routed to a single listener.
     */
    public static class RtcEngineNotifyImpl extends AliRtcEngineNotify {
        private final AliyunEngineListenerCenter center;

        public RtcEngineNotifyImpl(AliyunEngineListenerCenter center) {
            this.center = center;
        }

        @Override
        public void onAliRtcStats(final AliRtcEngine.AliRtcStats rtcStats) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, OnAliyunEngineListener> map = center.map;
                    // Unlike most callbacks, stats are not logged; they are skipped when the stats
                    // object is null or no listener is registered.
                    if (rtcStats == null || map == null || map.isEmpty()) {
                        return;
                    }
                    //返回结果
                    Collection<OnAliyunEngineListener> collection = map.values();
                    for (OnAliyunEngineListener listener : collection) {
                        listener.onAliRtcStats(rtcStats);
                    }
                }
            });
        }

        @Override
        public void onFirstRemoteAudioDecoded(final String uid, final AliRtcEngine.AliRtcAudioTrack audioTrack, final int timeCost) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onFirstRemoteAudioDecoded,uid=" + uid + ",audioTrack=" + audioTrack + ",timeCost=" + timeCost);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    // If the map is missing or no listener is registered for uid, dispatch ends
                    // after the log line.
                    if (map == null || map.get(uid) == null) {
                        return;
                    }
                    //返回结果
                    map.get(uid).onFirstRemoteAudioDecoded(uid, audioTrack, timeCost);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoFrameDrawn(final String uid, final AliRtcEngine.AliRtcVideoTrack videoTrack, final int width, final int height, final int elapsed) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onFirstRemoteVideoFrameDrawn,uid=" + uid + ",videoTrack=" + videoTrack + ",width=" + width + ",height=" + height + ",elapsed=" + elapsed);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null || map.get(uid) == null) {
                        return;
                    }
                    //返回结果
                    map.get(uid).onFirstRemoteVideoFrameDrawn(uid, videoTrack, width, height, elapsed);
                }
            });
        }

        @Override
        public void onFirstVideoFrameReceived(final String uid, final AliRtcEngine.AliRtcVideoTrack videoTrack, final int timeCost) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onFirstVideoFrameReceived,uid=" + uid + ",videoTrack=" + videoTrack + ",timeCost=" + timeCost);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (map == null || map.get(uid) == null) {
                        return;
                    }
                    //返回结果
                    map.get(uid).onFirstVideoFrameReceived(uid, videoTrack, timeCost);
                }
            });
        }

        @Override
        public void onRtcRemoteAudioStats(final AliRtcEngine.AliRtcRemoteAudioStats audioStats) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, OnAliyunEngineListener> map = center.map;
                    // Remote stats carry their own userId field, which serves as the map key, and
                    // these callbacks log nothing.
                    if (audioStats == null || map == null || map.get(audioStats.userId) == null) {
                        return;
                    }
                    //返回结果
                    map.get(audioStats.userId).onRtcRemoteAudioStats(audioStats);
                }
            });
        }

        @Override
        public void onRtcRemoteVideoStats(final AliRtcEngine.AliRtcRemoteVideoStats videoStats) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, OnAliyunEngineListener> map = center.map;
                    if (videoStats == null || map == null || map.get(videoStats.userId) == null) {
                        return;
                    }
                    //返回结果
                    map.get(videoStats.userId).onRtcRemoteVideoStats(videoStats);
                }
            });
        }

        @Override
        public void onVideoResolutionChanged(final String uid, final AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack, final int width, final int height) {
            center.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    center.logD("onVideoResolutionChanged,uid=" + uid + ",width=" + width + ",height=" + height + ",aliRtcVideoTrack=" + aliRtcVideoTrack);
                    Map<String, OnAliyunEngineListener> map = center.map;
                    // Resolution changes reach only the listener for uid, and other listeners
                    // never see them.
                    if (map == null || map.get(uid) == null) {
                        return;
                    }
                    //返回结果
                    map.get(uid).onVideoResolutionChanged(uid, aliRtcVideoTrack, width, height);
                }
            });
        }

    }

}
