// Stand-in for the IM PaaS SDK's (DingTalk AIM) conversations service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSUserId;

import java.util.HashMap;
import java.util.Map;

public final class AIMConvService {
    private static final Map<String, AIMConvTypingCommand> TYPING = new HashMap<>();
    private final DPSUserId userId;

    AIMConvService(DPSUserId userId) {
        this.userId = userId;
    }

    public DPSUserId getUserId() {
        return userId;
    }

    /** Tells the other user of the conversation that this user types (or stopped); the last command per conversation is kept. */
    public void updateTypingStatus(String cid, DPSUserId receiver, AIMConvTypingCommand command,
                                   AIMConvTypingMessageContent content, AIMConvServiceCompleteListener listener) {
        if (cid == null || cid.isEmpty() || receiver == null) {
            if (listener != null) {
                listener.onFailure(new DPSError(AIMMsgService.ERR_NOT_FOUND, "no conversation or receiver"));
            }
            return;
        }
        synchronized (TYPING) {
            TYPING.put(cid + "/" + userId.uid, command);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** Last typing command the user sent in the conversation, null if none. */
    public static AIMConvTypingCommand typingStatus(String cid, DPSUserId user) {
        synchronized (TYPING) {
            return TYPING.get(cid + "/" + user.uid);
        }
    }
}
