package com.alibaba.im.common.paas.facade;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgHookPreSendMsgListener;

/**
 * Work done on a message of the IM PaaS before the engine sends it to the server (e.g. uploading its
 * file); the listener gets the message to send, or the failure.
 */
public interface IDTMessageSendOpenPoint {

    void processBeforeSendRemote(AIMMessage message, AIMMsgHookPreSendMsgListener listener);
}
