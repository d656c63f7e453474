// Stand-in for the Aliyun RTC engine's stream notifications (defaults do nothing; the stand-in engine raises none).
package com.alivc.rtc;

public abstract class AliRtcEngineNotify {
    public void onAliRtcStats(AliRtcEngine.AliRtcStats stats) { }

    public void onFirstRemoteAudioDecoded(String uid, AliRtcEngine.AliRtcAudioTrack audioTrack, int timeCost) { }

    public void onFirstRemoteVideoFrameDrawn(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int width, int height, int elapsed) { }

    public void onFirstVideoFrameReceived(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int timeCost) { }

    public void onRtcRemoteAudioStats(AliRtcEngine.AliRtcRemoteAudioStats audioStats) { }

    public void onRtcRemoteVideoStats(AliRtcEngine.AliRtcRemoteVideoStats videoStats) { }

    public void onVideoResolutionChanged(String uid, AliRtcEngine.AliRtcVideoTrack videoTrack, int width, int height) { }
}
