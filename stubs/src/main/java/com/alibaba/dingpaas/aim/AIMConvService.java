// Stand-in for the IM PaaS SDK's (DingTalk AIM) conversations service of one signed-in user.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AIMConvService {
    private static final Map<String, AIMConvTypingCommand> TYPING = new HashMap<>();
    /** Conversations by cid, shared by all users of this process (one server). */
    private static final Map<String, AIMConversation> CONVERSATIONS = new HashMap<>();
    /** Each user's own state of a conversation (mute, top, draft, local extension, hidden), by cid + "/" + uid. */
    private static final Map<String, AIMConversation> USER_STATE = new HashMap<>();
    private static final Map<String, Long> HIDDEN_AT = new HashMap<>();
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

    /** The single conversation of this user and the receiver in the given business type; made on first use. */
    public void createSingleConversation(String bizType, DPSUserId receiver, AIMConvGetConvListener listener) {
        if (receiver == null || receiver.uid == null || receiver.uid.isEmpty()) {
            listener.onFailure(new DPSError(AIMMsgService.ERR_NOT_FOUND, "no receiver"));
            return;
        }
        String a = userId.uid;
        String b = receiver.uid;
        String cid = (a.compareTo(b) <= 0 ? a + "-" + b : b + "-" + a) + "#" + bizType
                + (userId.domain != null && !userId.domain.isEmpty() ? "@" + userId.domain : "");
        synchronized (CONVERSATIONS) {
            AIMConversation conv = CONVERSATIONS.get(cid);
            if (conv == null) {
                conv = new AIMConversation();
                conv.cid = cid;
                conv.bizType = bizType;
                conv.userids.add(userId);
                if (!userId.equals(receiver)) {
                    conv.userids.add(receiver);
                }
                conv.createdAt = AIMMsgStore.nextTime();
                CONVERSATIONS.put(cid, conv);
            }
            HIDDEN_AT.remove(key(cid));
        }
        getConversations(new ArrayList<>(Collections.singletonList(cid)), listener);
    }

    /** The user's conversations, newest first (top ones before the others), from offset, at most count. */
    public void listLocalConversationsWithOffset(int offset, int count, AIMConvGetConvListener listener) {
        ArrayList<AIMConversation> all = new ArrayList<>();
        synchronized (CONVERSATIONS) {
            for (AIMConversation conv : CONVERSATIONS.values()) {
                AIMConversation view = view(conv);
                if (view != null) {
                    all.add(view);
                }
            }
        }
        Collections.sort(all, (x, y) -> x.topRank != y.topRank ? Long.compare(y.topRank, x.topRank)
                : Long.compare(y.modifyTime, x.modifyTime));
        ArrayList<AIMConversation> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < all.size() && page.size() < count; i++) {
            page.add(all.get(i));
        }
        listener.onSuccess(page);
    }

    /** The conversations of the cids this user belongs to; unknown cids are left out. */
    public void getConversations(ArrayList<String> cids, AIMConvGetConvListener listener) {
        ArrayList<AIMConversation> result = new ArrayList<>();
        synchronized (CONVERSATIONS) {
            for (String cid : cids) {
                AIMConversation conv = CONVERSATIONS.get(cid);
                if (conv != null && conv.userids.contains(userId)) {
                    HIDDEN_AT.remove(key(cid));
                    result.add(view(conv));
                }
            }
        }
        listener.onSuccess(result);
    }

    /** Hides the conversation from this user's list until a newer message arrives. */
    public void remove(String cid, AIMConvServiceCompleteListener listener) {
        update(cid, listener, state -> HIDDEN_AT.put(key(cid), AIMMsgStore.nextTime()));
    }

    public void mute(String cid, boolean mute, AIMConvServiceCompleteListener listener) {
        update(cid, listener, state -> state.muteNotification = mute);
    }

    public void setTop(String cid, boolean top, AIMConvServiceCompleteListener listener) {
        update(cid, listener, state -> state.topRank = top ? AIMMsgStore.nextTime() : 0);
    }

    public void updateDraftMessage(String cid, String draft, AIMConvServiceCompleteListener listener) {
        update(cid, listener, state -> state.draft = draft);
    }

    public void updateLocalExtension(String cid, HashMap<String, String> extension, AIMConvServiceCompleteListener listener) {
        update(cid, listener, state -> state.userExtension.putAll(extension));
    }

    /** The server writes a key of the conversation's shared extension (e.g. the account-binding tag); false if no such conversation. */
    public static boolean putServerExtension(String cid, String key, String value) {
        synchronized (CONVERSATIONS) {
            AIMConversation conv = CONVERSATIONS.get(cid);
            if (conv == null) {
                return false;
            }
            conv.extension.put(key, value);
            return true;
        }
    }

    /** Marks every message others sent to this user in the conversation read. */
    public void clearRedPoint(String cid, AIMConvServiceCompleteListener listener) {
        ArrayList<String> mids = new ArrayList<>();
        for (AIMMessage m : AIMMsgStore.list(cid, userId, false)) {
            if (!userId.equals(m.sender) && !m.isRead) {
                mids.add(m.mid);
            }
        }
        AIMModule.getModuleInstance(userId).getMsgService().updateMessageToRead(cid, mids);
        update(cid, listener, state -> { });
    }

    private interface StateChange {
        void apply(AIMConversation state);
    }

    private void update(String cid, AIMConvServiceCompleteListener listener, StateChange change) {
        synchronized (CONVERSATIONS) {
            AIMConversation conv = cid != null ? CONVERSATIONS.get(cid) : null;
            if (conv == null || !conv.userids.contains(userId)) {
                if (listener != null) {
                    listener.onFailure(new DPSError(AIMMsgService.ERR_NOT_FOUND, "no conversation " + cid));
                }
                return;
            }
            change.apply(state(cid));
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private String key(String cid) {
        return cid + "/" + userId.uid;
    }

    private AIMConversation state(String cid) {
        AIMConversation state = USER_STATE.get(key(cid));
        if (state == null) {
            state = new AIMConversation();
            USER_STATE.put(key(cid), state);
        }
        return state;
    }

    /** What this user sees of the conversation: shared record, own state, last message and unread count; null when not a member or hidden. */
    private AIMConversation view(AIMConversation conv) {
        if (!conv.userids.contains(userId)) {
            return null;
        }
        ArrayList<AIMMessage> messages = AIMMsgStore.list(conv.cid, userId, true);
        AIMMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        Long hiddenAt = HIDDEN_AT.get(key(conv.cid));
        if (hiddenAt != null && (last == null || last.createdAt <= hiddenAt)) {
            return null;
        }
        AIMConversation state = state(conv.cid);
        AIMConversation view = new AIMConversation();
        view.cid = conv.cid;
        view.type = conv.type;
        view.bizType = conv.bizType;
        view.userids = new ArrayList<>(conv.userids);
        view.extension = new HashMap<>(conv.extension);
        view.userExtension = new HashMap<>(state.userExtension);
        view.createdAt = conv.createdAt;
        view.muteNotification = state.muteNotification;
        view.topRank = state.topRank;
        view.draft = state.draft;
        view.lastMsg = last;
        view.modifyTime = last != null ? Math.max(last.createdAt, conv.createdAt) : conv.createdAt;
        int unread = 0;
        for (AIMMessage m : messages) {
            if (!userId.equals(m.sender) && !m.isRead && m.mid != null && !m.isRecall) {
                unread++;
            }
        }
        view.redPoint = unread;
        return view;
    }
}
