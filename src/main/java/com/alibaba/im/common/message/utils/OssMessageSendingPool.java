package com.alibaba.im.common.message.utils;

import com.alibaba.openatm.model.ImMessage;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local file messages whose file is being uploaded (OSS) before the message itself is sent, and the
 * client ids of PaaS media uploads in progress. A local message taken out of the pool while it was
 * still in it counts as cancelled.
 */
public class OssMessageSendingPool {

    private static final OssMessageSendingPool POOL = new OssMessageSendingPool();

    private final Set<String> mOssLocalSending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> mCancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> mPaasSending = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static OssMessageSendingPool getPool() {
        return POOL;
    }

    public void addOssLocalMsgSending(ImMessage message) {
        if (message != null && message.getClientId() != null) {
            mCancelled.remove(message.getClientId());
            mOssLocalSending.add(message.getClientId());
        }
    }

    public void removeOssLocalMsgSending(ImMessage message) {
        if (message != null && message.getClientId() != null && mOssLocalSending.remove(message.getClientId())) {
            mCancelled.add(message.getClientId());
        }
    }

    public void addPaasOssLocalMsgSending(String clientId) {
        if (clientId != null) {
            mPaasSending.add(clientId);
        }
    }

    public void removePaasOssLocalMsgSending(String clientId) {
        if (clientId != null) {
            mPaasSending.remove(clientId);
        }
    }

    /** Whether the media send of that client id was cancelled. */
    public boolean checkPaasSendMediaCancel(String clientId) {
        return clientId != null && mCancelled.contains(clientId);
    }
}
