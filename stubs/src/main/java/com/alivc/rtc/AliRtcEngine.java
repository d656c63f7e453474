// Stand-in for the Aliyun RTC (RTS live) engine. There is no RTC server here: an engine is made and
// destroyed, calls are accepted (0) and kept, but no stream ever arrives and no frame is drawn.
package com.alivc.rtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the SDK engine, which plays each subscribed RTS stream, this stub only records
 * subscriptions by user id; stop, pause and resume give -1 for an id never subscribed and 0
 * otherwise.
 */
public class AliRtcEngine {

    public enum AliRtcAudioProfile { AliRtcEngineStereoHighQualityMode }

    public enum AliRtcAudioScenario { AliRtcSceneMusicMode }

    public enum AliRtcAudioTrack { AliRtcAudioTrackNo, AliRtcAudioTrackMic }

    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera }

    public enum AliRtcRenderMode { AliRtcRenderModeAuto, AliRtcRenderModeStretch, AliRtcRenderModeFill, AliRtcRenderModeClip }

    public enum AliRtcConnectionStatus { AliRtcConnectionStatusInit, AliRtcConnectionStatusDisconnected, AliRtcConnectionStatusConnecting, AliRtcConnectionStatusConnected, AliRtcConnectionStatusFailed }

    public enum AliRtcConnectionStatusChangeReason { AliRtcConnectionChangedDummyReason }

    public static class AliRtcVideoCanvas {
        public View view;
        public AliRtcRenderMode renderMode = AliRtcRenderMode.AliRtcRenderModeAuto;
    }

    public static class AliRtcStats {
    }

    public static class AliRtcRemoteAudioStats {
        public String userId;
        public int audioTotalFrozenTime;
    }

    public static class AliRtcRemoteVideoStats {
        public String userId;
        public int videoTotalFrozenTime;
    }

    public interface AliRtcDestroyCompletionObserver {
        void OnDestroyCompletion();
    }

    private final Context context;
    private final String extras;
    private AliRtcEngineEventListener eventListener;
    private AliRtcEngineNotify engineNotify;
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> subscribed = new HashMap<>();

    private AliRtcEngine(Context context, String extras) {
        this.context = context;
        this.extras = extras;
    }

    public static AliRtcEngine getInstance(Context context, String extras) {
        return new AliRtcEngine(context, extras);
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        eventListener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        engineNotify = notify;
    }

    public int setAudioProfile(AliRtcAudioProfile profile, AliRtcAudioScenario scenario) {
        return 0;
    }

    public int setParameter(String parameter) {
        parameters.put("json", parameter);
        return 0;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int SubscribeStreamByRtsUrl(String url, String uid, boolean reuse) {
        subscribed.put(uid, url);
        return 0;
    }

    public int StopSubscribeStreamByRtsUserId(String uid) {
        return subscribed.remove(uid) != null ? 0 : -1;
    }

    public int PauseRtsStreamByRtsUserId(String uid) {
        return subscribed.containsKey(uid) ? 0 : -1;
    }

    public int ResumeRtsStreamByRtsUserId(String uid) {
        return subscribed.containsKey(uid) ? 0 : -1;
    }

    /**
     * The canvas is ignored here, whereas the SDK draws the user's remote video into its view.
     */
    public int setRemoteViewConfig(AliRtcVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        return 0;
    }

    public int setRemoteAudioVolume(String uid, int volume) {
        return 0;
    }

    public TextureView createRenderTextureView(Context context) {
        return new TextureView(context);
    }

    public View createRenderSurfaceTexture(Context context, SurfaceTexture surfaceTexture) {
        return new TextureView(context);
    }

    /** Destroys the engine; the observer hears of it at once. */
    public void destroy(AliRtcDestroyCompletionObserver observer) {
        subscribed.clear();
        eventListener = null;
        engineNotify = null;
        if (observer != null) {
            observer.OnDestroyCompletion();
        }
    }
}
