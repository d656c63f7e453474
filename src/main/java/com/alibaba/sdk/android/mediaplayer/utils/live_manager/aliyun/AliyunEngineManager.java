/*
 * Keeps one shared RTC engine for all live streams: getEngine creates it on first use, and
 * removeEngine destroys it once the last remote uid is removed. Listeners are kept by remote uid
 * in a concurrent map, and that same map object is handed to the listener center when an engine
 * starts. A call-state listener, registered when the eager singleton is built, tears the engine
 * down when a call starts. When the call ends, it asks every registered listener to resume.
 * Destruction is asynchronous, and isDestroying makes getEngine refuse to create an engine until
 * the destroy completion callback has run.
 */
package com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.icbu.cloudmeeting.base.CloudMeetingInterface;
import com.alibaba.sdk.android.mediaplayer.utils.DoveLogUtil;
import com.alibaba.sdk.android.mediaplayer.utils.live_manager.LiveEngineMonitor;
import com.alivc.rtc.AliRtcEngine;
import com.aliyun.common.AlivcNativeLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// 阿里云引擎管理类
public class AliyunEngineManager {
    private static final String TAG = AliyunEngineManager.class.getSimpleName();
    /**
     * One listener per remote uid; a second put for the same uid replaces the first. An empty map
     * is what triggers destruction in removeEngine.
     */
    private final Map<String, OnAliyunEngineListener> map = new ConcurrentHashMap<>();
    /**
     * Null before the first getEngine, after the last uid is removed, after a call starts, and
     * after a failed creation.
     */
    private AliRtcEngine rtcEngine;
    private String engineExtra;
    /**
     * Set just before every destroy call and cleared only in that destroy's completion callback;
     * while true, getEngine returns code 2 without registering the listener.
     */
    private volatile boolean isDestroying = false; // 是否正在销毁

    // 通话期间暂停的流列表
    private final Set<String> pausedByCallStreams = new HashSet<>();
    // 是否在通话中
    private volatile boolean isInCall = false;

    private AliyunEngineManager() {
        // 注册监听者
        DoveLogUtil.logD(TAG, "AliyunEngineManager init, 注册通话状态监听器");
        // Instance field initializers run before the constructor body, so callStateListener is
        // already non-null here although it is declared further down.
        CloudMeetingInterface.getInstance().addCallStateListener(callStateListener);
    }

    /**
     * Built when the class loads, so the call-state listener is registered once for the life of
     * the class.
     */
    private static final AliyunEngineManager INSTANCE = new AliyunEngineManager();

    /**
     * Builds a new JSON string of fixed creation options each time it is called; getEngine calls
     * it just before every engine creation.
     */
    private void configEngineExtra() {
        JSONObject extraJson = new JSONObject();
        extraJson.put("user_specified_enable_openh264_software_decoder", 0);
        extraJson.put("user_specified_media_push_domain", "pub.rtc.media-live.example");
        extraJson.put("user_specified_media_pull_domain", "live.rtc.media-live.example");
        extraJson.put("user_specified_http_local_dns_concurrent", "TRUE");
        // 软解
        extraJson.put("user_specified_codec_type", "CODEC_TYPE_SOFTWARE_ENCODER_SOFTWARE_DECODER");
        extraJson.put("user_specified_texture_decode", "FALSE");
        engineExtra = extraJson.toJSONString();
    }

    public static AliyunEngineManager getInstance() {
        return INSTANCE;
    }

    /**
     * 通话状态监听器
     */
    private final CloudMeetingInterface.OnCallStateListener callStateListener = new CloudMeetingInterface.OnCallStateListener() {
        @Override
        public void onCallStarted(String meetingCode) {
            DoveLogUtil.logD(TAG, "===== onCallStarted =====, meetingCode=" + meetingCode);
            DoveLogUtil.logD(TAG, "onCallStarted: rtcEngine=" + rtcEngine + ", map.size=" + map.size());
            // Runs even with no engine, so the in-call flag is always set.
            releaseEngineForCall();
        }

        @Override
        public void onCallEnded(String meetingCode) {
            DoveLogUtil.logD(TAG, "===== onCallEnded =====, meetingCode=" + meetingCode);
            DoveLogUtil.logD(TAG, "onCallEnded: isInCall=" + isInCall + ", pausedByCallStreams.size=" + pausedByCallStreams.size());
            resumeAfterCall();
        }
    };

    /**
     * 通话开始时释放引擎
     */
    private void releaseEngineForCall() {
        // Set first, so a getEngine call during teardown already takes the in-call branch and only
        // records its listener.
        isInCall = true;

        // 保存当前的流列表（从引擎监听 Map 中获取）
        pausedByCallStreams.clear();
        // With no engine or no listeners there is nothing to unsubscribe or destroy, and the saved
        // set stays empty.
        if (rtcEngine != null && !map.isEmpty()) {
            // 收集所有需要通知的 remoteUid
            pausedByCallStreams.addAll(map.keySet());

            // 停止订阅所有流
            for (String remoteUid : pausedByCallStreams) {
                int res = rtcEngine.StopSubscribeStreamByRtsUserId(remoteUid);
                DoveLogUtil.logD(TAG, "releaseEngineForCall: StopSubscribeStreamByRtsUserId, remoteUid=" + remoteUid + ", code=" + res);
            }

            // 移除所有监听
            rtcEngine.setRtcEngineEventListener(null);
            rtcEngine.setRtcEngineNotify(null);
            AliyunEngineListenerCenter.getInstance().stopListener();

            // 异步销毁引擎
            DoveLogUtil.logD(TAG, "releaseEngineForCall: 开始销毁引擎");
            isDestroying = true;
            rtcEngine.destroy(new AliRtcEngine.AliRtcDestroyCompletionObserver() {
                @Override
                public void OnDestroyCompletion() {
                    DoveLogUtil.logD(TAG, "releaseEngineForCall: 引擎销毁完成");
                    isDestroying = false;
                }
            });
            // The reference is dropped at once rather than in the callback; isDestroying is what
            // blocks a new engine until the destroy finishes.
            rtcEngine = null;
            DoveLogUtil.logD(TAG, "releaseEngineForCall: 引擎已置空，等待销毁完成回调");
        } else {
            DoveLogUtil.logD(TAG, "releaseEngineForCall: 无需释放，rtcEngine=" + rtcEngine + ", map.isEmpty=" + map.isEmpty());
        }
    }

    /**
     * 通话结束后恢复
     */
    private void resumeAfterCall() {
        DoveLogUtil.logD(TAG, "resumeAfterCall: 通话结束，开始恢复直播");
        DoveLogUtil.logD(TAG, "resumeAfterCall: pausedByCallStreams.size=" + pausedByCallStreams.size() + ", current map.size=" + map.size());

        // Cleared before notifying, so listeners that call getEngine from onNeedResumeAfterCall
        // get past the in-call check. If the earlier destroy has not completed yet, they get code
        // 2 instead of an engine.
        isInCall = false;

        // 通知所有当前活跃的 listener 恢复播放和订阅
        if (!map.isEmpty()) {
            DoveLogUtil.logD(TAG, "resumeAfterCall: 通知 " + map.size() + " 个当前活跃的 listener 恢复");
            // 使用副本遍历，避免遍历时被移除导致异常
            Map<String, OnAliyunEngineListener> listenerCopy = new java.util.HashMap<>(map);
            for (Map.Entry<String, OnAliyunEngineListener> entry : listenerCopy.entrySet()) {
                String uid = entry.getKey();
                OnAliyunEngineListener listener = entry.getValue();
                if (listener != null) {
                    DoveLogUtil.logD(TAG, "resumeAfterCall: 通知 listener 恢复, remoteUid=" + uid);
                    // Each listener is guarded separately, so one throwing listener does not stop
                    // the rest from being notified.
                    try {
                        listener.onNeedResumeAfterCall();
                    } catch (Exception e) {
                        DoveLogUtil.logE(TAG, "resumeAfterCall: listener.onNeedResumeAfterCall error: " + e.getMessage());
                    }
                }
            }
        } else {
            DoveLogUtil.logD(TAG, "resumeAfterCall: 当前没有活跃的 listener");
        }
        pausedByCallStreams.clear();
        DoveLogUtil.logD(TAG, "resumeAfterCall: 完成");
    }

    /**
     * Checks run in order: in a call, the listener is stored and code 4 is returned with no
     * engine; while destroying, code 2 is returned and nothing is stored; with no engine, one is
     * created, and failure returns code 1 without storing the listener. Otherwise the listener is
     * stored and the engine comes back with -1. For example, a second stream while the engine
     * exists skips creation and only adds its uid.
     */
    public AliyunEngineStatus getEngine(Context context, String remoteUid, OnAliyunEngineListener listener) {
        DoveLogUtil.logD(TAG, "getEngine,remoteUid=" + remoteUid + ",isDestroying=" + isDestroying + ",isInCall=" + isInCall);

        // 如果正在通话中，不创建新引擎，只注册 listener（通话结束后会通知恢复）
        if (isInCall) {
            DoveLogUtil.logD(TAG, "getEngine: 当前在通话中，不创建新引擎，只注册 listener 等待恢复");
            if (!TextUtils.isEmpty(remoteUid) && listener != null) {
                map.put(remoteUid, listener);
            }
            return new AliyunEngineStatus(null, 4);
        }

        if (isDestroying) {
            // 正在销毁中，不允许创建新引擎
            DoveLogUtil.logE(TAG, "getEngine null,isDestroying=true");
            return new AliyunEngineStatus(null, 2);
        }
        if (rtcEngine == null) {
            DoveLogUtil.logD(TAG, "getEngine,引擎为空，则创建新引擎");
            // 非 AAB 包时设置 so 加载路径
            if (!SourcingBase.getInstance().getRuntimeContext().isAAB()) {
                AlivcNativeLoader.setNativePath(CloudMeetingInterface.getInstance().getAliyunRtcSoDirectory(), new NativeLoadCallback());
            }
            try {
                long start = System.currentTimeMillis();
                configEngineExtra();
                rtcEngine = AliRtcEngine.getInstance(context, engineExtra);
                // Only the engine creation call is timed; audio profile setup falls outside the
                // measured span.
                LiveEngineMonitor.getInstance().monitorAliyunCreate(System.currentTimeMillis() - start);
                // 设置音频Profile
                rtcEngine.setAudioProfile(AliRtcEngine.AliRtcAudioProfile.AliRtcEngineStereoHighQualityMode, AliRtcEngine.AliRtcAudioScenario.AliRtcSceneMusicMode);
            } catch (Exception e) {
                DoveLogUtil.logE(TAG, "getEngine,error=" + e);
                // A partly set-up engine, for example one whose audio profile call threw, is
                // destroyed through the same isDestroying guard.
                if (rtcEngine != null) {
                    isDestroying = true;
                    rtcEngine.destroy(new AliRtcEngine.AliRtcDestroyCompletionObserver() {
                        @Override
                        public void OnDestroyCompletion() {
                            isDestroying = false;
                        }
                    });
                    rtcEngine = null;
                }
                return new AliyunEngineStatus(null, 1);
            }
            // 创建引擎成功后，再启动监听
            AliyunEngineListenerCenter.getInstance().startListener(rtcEngine, map);
        }
        // An empty uid or a null listener still receives the engine but is not tracked, so it
        // never holds the engine alive.
        if (!TextUtils.isEmpty(remoteUid) && listener != null) {
            map.put(remoteUid, listener);
        }
        return new AliyunEngineStatus(rtcEngine, -1);
    }

    /**
     * 是否在通话中
     */
    public boolean isInCall() {
        return isInCall;
    }


    /**
     * Its constructor is private, so only code inside this manager can create it.
     */
    public static class NativeLoadCallback implements AlivcNativeLoader.LoadLibraryCallback {

        private NativeLoadCallback() {
        }

        @Override
        public void loadResult(String s, boolean b, AlivcNativeLoader.LoaderMessage loaderMessage) {
            // On a load failure, a dynamic install of the native libraries is requested. The
            // result is logged at debug level in both cases.
            if (!b) { // so加载失败，上报错误，动态安装
                DoveLogUtil.logE(TAG, "NativeLoadCallback,AlivcNativeLoader.setNativePath.LoadLibraryCallback,soName=" + s + ",loadResult=" + b + ",loaderMessage=" + loaderMessage);
                CloudMeetingInterface.getInstance().doAliRtcSoDynamicInstall(null, false);
            }
            DoveLogUtil.logD(TAG, "NativeLoadCallback,AlivcNativeLoader.setNativePath.LoadLibraryCallback,soName=" + s + ",loadResult=" + b + ",loaderMessage=" + loaderMessage);
        }
    }

    /**
     * The entry is removed by uid alone, whatever listener it holds; the listener argument only
     * has to be non-null.
     */
    public void removeEngine(String remoteUid, OnAliyunEngineListener listener) {
        DoveLogUtil.logD(TAG, "removeEngine");
        if (!TextUtils.isEmpty(remoteUid) && listener != null) {
            map.remove(remoteUid);
            // Destruction happens only when this removal empties the map, e.g. with two streams it
            // waits for the second removal.
            if (map.isEmpty() && rtcEngine != null) {
                DoveLogUtil.logD(TAG, "removeEngine，移除监听后，没有引用，开始销毁引擎");
                // 移除所有引擎监听
                rtcEngine.setRtcEngineEventListener(null);
                rtcEngine.setRtcEngineNotify(null);
                // 异步销毁，销毁成功后再重置状态
                final long start = System.currentTimeMillis();
                // Set before destroy so that a getEngine call racing the destroy returns code 2
                // instead of building a second engine.
                isDestroying = true;
                rtcEngine.destroy(new AliRtcEngine.AliRtcDestroyCompletionObserver() {
                    @Override
                    public void OnDestroyCompletion() {
                        long timeCost = System.currentTimeMillis() - start;
                        DoveLogUtil.logD(TAG, "removeEngine，完成销毁引擎，耗时=" + timeCost + "ms");
                        LiveEngineMonitor.getInstance().monitorAliyunDestroy(timeCost);
                        isDestroying = false;
                    }
                });
                rtcEngine = null;
                // 停止引擎监听
                AliyunEngineListenerCenter.getInstance().stopListener();
            }
        }
    }

}
