package com.alibaba.im.common.cloud;

import android.content.Context;

import com.alibaba.im.common.model.cloud.MediaInfo;
import com.alibaba.im.common.oss.SendAssetManager;

/**
 * The chat's entry to the cloud disk: sends a chat file to the cloud.
 */
public class ImCloudFileInterface {

    private static final ImCloudFileInterface INSTANCE = new ImCloudFileInterface();

    public static ImCloudFileInterface getInstance() {
        return INSTANCE;
    }

    public void sendMedia(Context context, MediaInfo mediaInfo, SendCallback callback) {
        SendAssetManager.sendToCloud(context, mediaInfo, callback);
    }
}
