package com.alibaba.im.common.message;

import androidx.annotation.Nullable;

import com.alibaba.openatm.model.ImMessage;

/**
 * Hears how sending one message goes: upload progress (0 to 100), then success or the error.
 */
public interface MessageSendCallback {

    default void onProgress(@Nullable ImMessage sendMsg, int progress) {
    }

    void onSendMsgSuccess(ImMessage sendMsg);

    void onSendMsgError(@Nullable ImMessage errMsg, Throwable e, String reason);
}
