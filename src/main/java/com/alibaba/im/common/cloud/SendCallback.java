package com.alibaba.im.common.cloud;

import androidx.annotation.NonNull;

import com.alibaba.im.common.model.cloud.ImOssError;

import java.util.List;

/**
 * Hears a file being sent to the cloud: ready, progress (percent), then the uploaded files or the error.
 */
public interface SendCallback {

    void onReady();

    default void onProgress(int progress) {
    }

    void onError(@NonNull ImOssError error);

    void onFinish(List<SendCloudResult> cloudResults);
}
