package com.alibaba.im.common.message;

import com.alibaba.openatm.model.ImMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages of this account being sent, by local (client) id, so that the engine's status callbacks
 * update the very instance the chat shows.
 */
public class LocalMessageSendingPool {

    private final Map<String, ImMessage> mSending = new ConcurrentHashMap<>();

    public void addMessageIntoSendingPool(String localId, ImMessage message) {
        if (localId != null && message != null) {
            mSending.put(localId, message);
        }
    }

    public void removeFromSendingPool(String localId) {
        if (localId != null) {
            mSending.remove(localId);
        }
    }

    public ImMessage getSendingMessage(String localId) {
        return localId != null ? mSending.get(localId) : null;
    }

    public boolean isInSendingPool(String localId) {
        return localId != null && mSending.containsKey(localId);
    }

    /** The send ended (the message type is that of the PaaS); the message leaves the pool. */
    public void markMessageSendingFinished(String localId, boolean success, int msgType) {
        removeFromSendingPool(localId);
    }

    public void clearPool() {
        mSending.clear();
    }
}
