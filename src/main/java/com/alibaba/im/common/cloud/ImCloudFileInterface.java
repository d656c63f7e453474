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
    public void saveToCloud(android.app.Activity activity, long id, long parentId, String memberId) {
        com.alibaba.im.common.oss.Request request = new com.alibaba.im.common.oss.Request.Builder(activity, memberId, null, null, null)
                .setId(id)
                .setParentId(parentId)
                .build();
        new com.alibaba.im.common.oss.SaveFlow().handle(request);
    }
}
