/*
 * Uploads a voice file through the fs2 transport and overrides the base upload path. execute calls
 * uploadAudioToFs2 directly, so the base class never registers the message in the sending pool and
 * never calls sendToCloud. The task's callback maps a successful result with code 0 to
 * listener.onFinish with the URL and a null ext map. A failure, a null result or a non-zero code
 * goes to onError. Progress events are only logged and never reach the listener or any broadcast.
 */
package com.alibaba.im.common.paas.facade.upload;

import android.alibaba.support.fs2.upload.FBUploadResult;
import android.alibaba.support.fs2.upload.FBUploadTask;
import android.alibaba.thallo.file.transport.FileTransportInterface;
import android.content.Context;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.message.FileUpdateListener;
import com.alibaba.intl.android.network.task.FileTask;
import com.alibaba.intl.android.network.task.callback.FileCallback;
import com.alibaba.openatm.util.ImLog;

import java.io.File;

public class DTAudioFileUploadHandler extends DTBasicOssFileUploadHandler {

    /**
     * Fixed business code under which every audio upload task in this class is created.
     */
    public static final String BUYER_BIZ_CODE = "icbu_im_buyer";

    public DTAudioFileUploadHandler(Context context, String trackType, String targetFilePath, AIMMessage message, FileUpdateListener listener) {
        super(context, trackType, targetFilePath, message, listener);
    }


    /**
     * 使用 fs2 上传音频文件
     */
    private void uploadAudioToFs2() {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "--->>execute" + " TrackType=" +
                    mTrackType + ", TargetFilePath=" + mTargetFilePath);
        }
        // 使用fs2
        File file = new File(mTargetFilePath);
        // A new task is created on each call, so repeated execute calls start separate uploads.
        FBUploadTask task = FileTransportInterface
                .getInstance().createUploadTask(BUYER_BIZ_CODE);
        task.setUploadFile(file);
        task.setCallback(new FileCallback<File, FBUploadResult>() {
            @Override
            public void onFailure(FileTask fileTask, File file, Throwable throwable) {
                // The file argument is null-checked here because it is only used for the debug
                // log.
                if (ImLog.debug() && file != null) {
                    ImLog.eMsg(TAG, "uploadAudioToFs2 onFailure path=" + file.getAbsolutePath());
                }
                // The throwable is dropped; the listener always gets the same fixed code and
                // message.
                mListener.onError("Upload Error", "Upload Error");
            }

            @Override
            public void onStart(FileTask fileTask, File file) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "uploadAudioToFs2 onStart TrackType="
                            + mTrackType + ", path=" + mTargetFilePath);
                }
            }

            @Override
            public void onSuccess(FileTask fileTask, File file, FBUploadResult result) {
                if (ImLog.debug() && result != null) {
                    ImLog.dMsg(TAG, "uploadAudioToFs2 onSuccess url=" + result.getUrl());
                }
                // A result that is present but has a non-zero code counts as a failure. Unlike the
                // base onFinish, success passes no md5 ext map.
                if (result != null && result.getCode() == 0) {
                    mListener.onFinish(result.getUrl(), null);
                } else {
                    mListener.onError("Upload Error", "Upload Error");
                }
            }

            @Override
            public void onUpdate(FileTask fileTask, File file, long total, long current) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "uploadAudioToFs2 onUpdate total=" + total + ", current=" + current);
                }
            }
        });
        task.start();
    }


    @Override
    public void execute() {
        // Skipping super.execute means OssMessageSendingPool never sees this message's client id.
        uploadAudioToFs2();
    }
}
