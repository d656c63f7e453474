package com.alibaba.im.common.message;

import androidx.annotation.Nullable;

import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.openim.model.PaasImMessage;

/**
 * Result of sending a video message whose file goes up through the upload before the send: handled
 * as for an image (chat's send callback with the message shown, send time tracked since beginTime).
 */
public class DTSendVideoByOssCallback extends DTSendImageByOssCallback {

    public DTSendVideoByOssCallback(ImMessageServiceDT service, long beginTime, @Nullable MessageSendCallback sendCallback,
                                    PaasImMessage message, ImMsgInfo msgInfo, ImTarget target) {
        super(service, beginTime, sendCallback, message, msgInfo, target);
    }
}
