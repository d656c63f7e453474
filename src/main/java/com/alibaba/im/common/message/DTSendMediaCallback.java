package com.alibaba.im.common.message;

import android.alibaba.track.base.fulltrack.FullTrackMonitorInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.message.utils.OssMessageSendingPool;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upload of a file message's file: progress goes to the local message shown meanwhile; once the file
 * is in the cloud the local message leaves the sending pool and the file's card is sent in its place;
 * a failed upload fails the local message.
 */
public class DTSendMediaCallback implements SendCallback {

    private final ImMessageServiceDT mService;
    private final String mTrackBizType;
    private final MediaAsset mMediaAsset;
    private final ImMessage mOssLocalMsg;
    private final MessageSendCallback mSendCallback;
    private final Map<String, String> mSpanContext;
    private final ImMsgInfo mMsgInfo;
    private final ImTarget mTarget;

    public DTSendMediaCallback(ImMessageServiceDT service, String trackBizType, MediaAsset mediaAsset, ImMessage ossLocalMsg,
                               @Nullable MessageSendCallback sendCallback, Map<String, String> spanContext, ImMsgInfo msgInfo,
                               ImTarget target) {
        mService = service;
        mTrackBizType = trackBizType;
        mMediaAsset = mediaAsset;
        mOssLocalMsg = ossLocalMsg;
        mSendCallback = sendCallback;
        mSpanContext = spanContext;
        mMsgInfo = msgInfo;
        mTarget = target;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onProgress(int progress) {
        if (mSendCallback != null) {
            mSendCallback.onProgress(mOssLocalMsg, progress);
        }
    }

    @Override
    public void onError(@NonNull ImOssError error) {
        OssMessageSendingPool.getPool().removeOssLocalMsgSending(mOssLocalMsg);
        FullTrackMonitorInterface.getInstance().failStage(mSpanContext, "sendFileByOss", error.getMsg());
        if (mSendCallback != null) {
            mSendCallback.onSendMsgError(mOssLocalMsg, new IllegalStateException(error.getErrorCode()), error.getMsg());
        }
    }

    @Override
    public void onFinish(List<SendCloudResult> cloudResults) {
        OssMessageSendingPool.getPool().removeOssLocalMsgSending(mOssLocalMsg);
        FullTrackMonitorInterface.getInstance().endStage(mSpanContext, "sendFileByOss");
        if (cloudResults == null || cloudResults.isEmpty() || cloudResults.get(0) == null) {
            onError(new ImOssError("UPLOAD_EMPTY", "no uploaded file for " + mMediaAsset.getFileName()));
            return;
        }
        SendCloudResult file = cloudResults.get(0);
        // The file card (type 12) names the uploaded file, its size and address, as a forwarded file's card does.
        Map<String, String> params = new HashMap<>();
        params.put("url", file.redirectFileUrl);
        params.put("name", file.name);
        params.put("size", String.valueOf(file.size));
        mService.sendCardMessage(params, 12, mTarget, mMsgInfo, mSendCallback);
    }
}
