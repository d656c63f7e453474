// Stand-in for the media SDK's per-stream listener of the shared Aliyun RTC engine (defaults do nothing).
package com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun;

import com.alivc.rtc.AliRtcEngine;

public abstract class OnAliyunEngineListener {
    public void onAliRtcStats(AliRtcEngine.AliRtcStats stats) { }

    public void onConnectionLost() { }

    public void onConnectionRecovery() { }

    public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status, AliRtcEngine.AliRtcConnectionStatusChangeReason reason) { }

    public void onFirstRemoteAudioDecoded(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, int timeCost) { }

    public void onFirstRemoteVideoFrameDrawn(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int width, int height, int elapsed) { }

    public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int timeCost) { }

    public void onNeedResumeAfterCall() { }

    public void onOccurError(int error, String message) { }

    public void onPauseRtsStreamResult(String uid, int result) { }

    public void onResumeRtsStreamResult(String uid, int result) { }

    public void onStopSubscribeStreamByRtsUrlResult(String uid, int result) { }

    public void onSubscribeStreamByRtsUrlResult(String uid, int result) { }

    public void onSubscribedRtsStreamBeyondLimit(String uid, String url) { }

    public void onRtcRemoteAudioStats(AliRtcEngine.AliRtcRemoteAudioStats audioStats) { }

    public void onRtcRemoteVideoStats(AliRtcEngine.AliRtcRemoteVideoStats videoStats) { }

    public void onVideoResolutionChanged(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int width, int height) { }
}
