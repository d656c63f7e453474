package com.alibaba.im.common.paas.facade.upload;

import android.content.Context;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.message.FileUpdateListener;

/**
 * Uploads the video of a video message: compressed (or taken from the compression caches) first.
 */
public class DTVideoOssUploadHandler extends DTBasicOssFileUploadHandler {

    public DTVideoOssUploadHandler(Context context, String trackType, String targetFilePath, AIMMessage message, FileUpdateListener listener) {
        super(context, trackType, targetFilePath, message, listener);
    }

    @Override
    public void execute() {
        uploadVideoToOss();
    }
}
