// Stand-in for the Aliyun RTC engine's connection/error callbacks (defaults do nothing; the stand-in engine raises none).
package com.alivc.rtc;

public abstract class AliRtcEngineEventListener {
    public void onConnectionLost() { }

    public void onConnectionRecovery() { }

    public void onConnectionStatusChange(AliRtcEngine.AliRtcConnectionStatus status, AliRtcEngine.AliRtcConnectionStatusChangeReason reason) { }

    public void onOccurError(int error, String message) { }

    public void onOccurWarning(int warn, String message) { }

    public void onPauseRtsStreamResult(String uid, int result) { }

    public void onPerformanceLow() { }

    public void onPermormanceRecovery() { }

    public void onResumeRtsStreamResult(String uid, int result) { }

    public void onStopSubscribeStreamByRtsUrlResult(String uid, int result) { }

    public void onSubscribeStreamByRtsUrlResult(String uid, int result) { }

    public void onSubscribedRtsStreamBeyondLimit(String uid, String url) { }

    public void onTryToReconnect() { }
}
