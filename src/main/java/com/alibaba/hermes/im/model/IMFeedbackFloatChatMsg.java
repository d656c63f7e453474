package com.alibaba.hermes.im.model;

import android.alibaba.hermesbase.pojo.IMFeedbackMessageInfo;

/**
 * The extra message of a chat that floats a feedback card (custom info type "2").
 */
public class IMFeedbackFloatChatMsg extends HermesCustomMessage {

    public IMFeedbackMessageInfo customFeedbackInfo;

    public IMFeedbackMessageInfo getCustomFeedbackInfo() {
        return customFeedbackInfo;
    }
}
