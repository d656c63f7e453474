package com.alibaba.im.common.paas.facade.upload;

import android.content.Context;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.message.FileUpdateListener;

/**
 * Uploads the picture of an image message as it is (the base OSS flow).
 */
public class DTImageUploadHandler extends DTBasicOssFileUploadHandler {

    public DTImageUploadHandler(Context context, String trackType, String targetFilePath, AIMMessage message, FileUpdateListener listener) {
        super(context, trackType, targetFilePath, message, listener);
    }
}
