package com.alibaba.im.common.paas.facade;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.message.FileUpdateListener;
import com.alibaba.openatm.PaasOriginalMsgType;

/**
 * Uploads the local file of a message of the IM PaaS before the message is sent.
 */
public interface IDTFileSyncProvider {

    void uploadFile(@PaasOriginalMsgType int uploadType, String localPath, FileUpdateListener updateListener, AIMMessage message);
}
