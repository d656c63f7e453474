package com.alibaba.im.common.message;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.model.PaasImMessage;

/**
 * Result of sending a video message whose file goes up through the upload before the send: passed to
 * the chat's send callback with the message shown, and tracked (send time since beginTime).
 */
public class DTSendVideoByOssCallback implements ImCallback<ImMessage> {

    private final ImMessageServiceDT mService;
    private final long mBeginTime;
    private final MessageSendCallback mSendCallback;
    private final PaasImMessage mMessage;
    private final ImMsgInfo mMsgInfo;
    private final ImTarget mTarget;

    public DTSendVideoByOssCallback(ImMessageServiceDT service, long beginTime, @Nullable MessageSendCallback sendCallback,
                                 PaasImMessage message, ImMsgInfo msgInfo, ImTarget target) {
        mService = service;
        mBeginTime = beginTime;
        mSendCallback = sendCallback;
        mMessage = message;
        mMsgInfo = msgInfo;
        mTarget = target;
    }

    @Override
    public void onSuccess(@Nullable ImMessage result) {
        if (mSendCallback != null) {
            mSendCallback.onSendMsgSuccess(mMessage);
        }
        mService.trackSentSuccess(mMsgInfo, mMessage, mTarget.aliId, SystemClock.elapsedRealtime() - mBeginTime);
        BusinessTrackInterface.getInstance().onCustomEvent(mService.getPageInfo(), "MsgSentSuccess",
                new TrackMap("msgType", mMsgInfo.getSubBizType()).addMap("imChannel", "dt"));
    }

    @Override
    public void onError(Throwable throwable, @Nullable String errorMsg) {
        if (mSendCallback != null) {
            mSendCallback.onSendMsgError(mMessage, throwable, errorMsg);
        }
        mService.trackSentFail(mMsgInfo, mMessage, mTarget.aliId, SystemClock.elapsedRealtime() - mBeginTime, throwable);
        BusinessTrackInterface.getInstance().onCustomEvent(mService.getPageInfo(), "MsgSentFailed",
                new TrackMap("msgType", mMsgInfo.getSubBizType()).addMap("imChannel", "dt").addMap("errMsg", errorMsg));
    }

    @Override
    public void onProgress(int progress) {
        if (mSendCallback != null) {
            mSendCallback.onProgress(mMessage, progress);
        }
    }
}
