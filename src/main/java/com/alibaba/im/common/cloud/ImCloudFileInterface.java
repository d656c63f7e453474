package com.alibaba.im.common.cloud;

import android.content.Context;

import com.alibaba.im.common.model.cloud.MediaInfo;
import com.alibaba.im.common.oss.SendAssetManager;

/**
 * The chat's entry to the cloud disk: sends a chat file to the cloud, saves one into the member's disk.
 */
public class ImCloudFileInterface {

    private static final ImCloudFileInterface INSTANCE = new ImCloudFileInterface();

    public static ImCloudFileInterface getInstance() {
        return INSTANCE;
    }

    public void sendMedia(Context context, MediaInfo mediaInfo, SendCallback callback) {
        SendAssetManager.sendToCloud(context, mediaInfo, callback);
    }

    /** Saves a chat file (node id, folder node id) into the member's own cloud disk, telling the result. */
    public void saveToCloud(Context context, long id, long parentId, String memberId) {
        com.alibaba.im.common.oss.Request request = new com.alibaba.im.common.oss.Request.Builder(context, memberId, null, null, null)
                .setId(id)
                .setParentId(parentId)
                .build();
        new com.alibaba.im.common.oss.SaveFlow().handle(request);
    }

    /**
     * Saves a file that is not on the cloud disk yet by uploading it (its path, as sendMedia does),
     * telling the user how it ended and the callback, when there is one. The upload takes files on
     * the phone: an address of another host is not fetched and ends in the upload's error.
     */
    public void saveToCloud(Context context, MediaInfo mediaInfo, SendCallback callback) {
        final Context appContext = context.getApplicationContext();
        sendMedia(context, mediaInfo, new SendCallback() {
            @Override
            public void onReady() {
                if (callback != null) {
                    callback.onReady();
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onError(@androidx.annotation.NonNull com.alibaba.im.common.model.cloud.ImOssError error) {
                unnamed.ToastHelper.showToast(appContext, com.galnetra.android.app.R.string.common_failed);
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onFinish(java.util.List<SendCloudResult> cloudResults) {
                unnamed.ToastHelper.showToast(appContext, com.galnetra.android.app.R.string.common_success);
                if (callback != null) {
                    callback.onFinish(cloudResults);
                }
            }
        });
    }
}
