// Stand-in for the IM PaaS SDK's (DingTalk AIM) messages service of one signed-in user: sends,
// forwards, recalls and deletes messages in the process-wide store (AIMMsgStore), pages through a
// conversation by creation time, and tells the listeners of every user of the conversation.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AIMMsgService {
    /** Not found: the message or conversation the order names is not in the store. */
    public static final int ERR_NOT_FOUND = 404;
    /** Not allowed: the user may not change that message. */
    public static final int ERR_FORBIDDEN = 403;

    /**
     * Services of the users signed in within this process, keyed by user id. In this stub,
     * delivery, recalls and read updates reach other users by calling their services in this map
     * directly, unlike the SDK, where they arrive from the server.
     */
    private static final Map<DPSUserId, AIMMsgService> SERVICES = new ConcurrentHashMap<>();

    private final DPSUserId userId;
    private final List<AIMMsgListener> msgListeners = new CopyOnWriteArrayList<>();
    private final List<AIMMsgChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    private final AIMTraceService traceService;
    private volatile AIMMsgServiceHook hook;

    AIMMsgService(DPSUserId userId, AIMTraceService traceService) {
        this.userId = userId;
        this.traceService = traceService;
        SERVICES.put(userId, this);
    }

    /** The messages the server holds between two users (uids), oldest first. */
    public static List<AIMMessage> storedBetween(String uidA, String uidB) {
        return AIMMsgStore.between(uidA, uidB);
    }

    public DPSUserId getUserId() {
        return userId;
    }

    void setHook(AIMMsgServiceHook hook) {
        this.hook = hook;
    }

    public void addMsgListener(AIMMsgListener listener) {
        if (listener != null && !msgListeners.contains(listener)) {
            msgListeners.add(listener);
        }
    }

    public void removeMsgListener(AIMMsgListener listener) {
        msgListeners.remove(listener);
    }

    public void addMsgChangeListener(AIMMsgChangeListener listener) {
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void removeMsgChangeListener(AIMMsgChangeListener listener) {
        changeListeners.remove(listener);
    }

    private AIMMessage newMessage(String cid, AIMMsgContent content, ArrayList<DPSUserId> receivers,
                                  HashMap<String, String> extension, HashMap<String, String> localExtension) {
        AIMMessage message = new AIMMessage();
        message.cid = cid;
        message.localid = AIMMsgStore.nextId("local_");
        message.sender = userId;
        message.createdAt = AIMMsgStore.nextTime();
        message.content = content;
        if (receivers != null) {
            message.receivers = new ArrayList<>(receivers);
        }
        if (extension != null) {
            message.extension = new HashMap<>(extension);
        }
        if (localExtension != null) {
            message.localExtension = new HashMap<>(localExtension);
        }
        message.status = AIMMsgSendStatus.SEND_STATUS_SENDING;
        return message;
    }

    /** Stores the message as sent and delivers it to the receivers' services. */
    public void sendMessage(AIMMsgSendMessage sendMessage, AIMMsgSendMsgListener listener, HashMap<String, String> userData) {
        if (sendMessage == null || sendMessage.cid == null || sendMessage.cid.isEmpty()) {
            if (listener != null) {
                listener.onFailure(new DPSError(ERR_NOT_FOUND, "conversation id is empty"));
            }
            return;
        }
        AIMMessage message = newMessage(sendMessage.cid, sendMessage.content, sendMessage.receivers,
                sendMessage.extension, sendMessage.localExtension);
        AIMMsgStore.add(message);
        ArrayList<AIMNewMessage> added = new ArrayList<>();
        added.add(new AIMNewMessage(message, AIMMsgSourceType.SOURCE_TYPE_SEND));
        for (AIMMsgListener l : msgListeners) {
            l.onAddedMessages(added);
        }
        AIMMsgServiceHook h = hook;
        if (h == null || !h.isEnablePreSendMessage()) {
            deliver(message, listener);
            return;
        }
        h.preSendMessage(message, new AIMMsgHookPreSendMsgListener() {
            @Override
            public void onSuccess(AIMMessage hooked) {
                deliver(hooked != null ? hooked : message, listener);
            }

            @Override
            public void onFailure(DPSError error) {
                message.status = AIMMsgSendStatus.SEND_STATUS_SEND_FAIL;
                ArrayList<AIMMessage> changed = new ArrayList<>();
                changed.add(message);
                for (AIMMsgChangeListener l : changeListeners) {
                    l.onMsgStatusChanged(changed);
                }
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    private void deliver(AIMMessage message, AIMMsgSendMsgListener sendListener) {
        if (sendListener != null) {
            // In this stub, progress jumps straight to 1.0 and nothing is uploaded, even for media
            // content, unlike the SDK, which reports upload progress as a media message is sent.
            sendListener.onProgress(1.0);
        }
        message.mid = AIMMsgStore.nextId("mid_");
        message.status = AIMMsgSendStatus.SEND_STATUS_SENT_SUCCESS;
        message.unreadCount = message.receivers.size();
        message.isRead = message.unreadCount == 0;
        ArrayList<AIMMessage> changed = new ArrayList<>();
        changed.add(message);
        for (AIMMsgChangeListener l : changeListeners) {
            l.onMsgStatusChanged(changed);
        }
        if (sendListener != null) {
            sendListener.onSuccess(message);
        }
        for (DPSUserId receiver : message.receivers) {
            AIMMsgService service = SERVICES.get(receiver);
            if (service != null && service != this) {
                ArrayList<AIMMessage> messages = new ArrayList<>();
                messages.add(message);
                AIMMsgServiceHook h = service.hook;
                if (h != null && h.isEnablePreReceiveMessage()) {
                    messages = h.preReceiveMessage(messages);
                }
                ArrayList<AIMNewMessage> added = new ArrayList<>();
                for (AIMMessage m : messages) {
                    added.add(new AIMNewMessage(m, AIMMsgSourceType.SOURCE_TYPE_ONLINE));
                }
                for (AIMMsgListener l : service.msgListeners) {
                    l.onAddedMessages(added);
                }
                service.traceService.commitMessagesSaved(messages);
            }
        }
    }

    /** Stores the message for this user only (no server id, nobody else sees it) and tells this user's listeners it was added. */
    public void sendMessageTolocal(AIMMsgSendMessage sendMessage, AIMMsgSendMsgToLocalListener listener) {
        AIMMessage message = newMessage(sendMessage.cid, sendMessage.content, sendMessage.receivers,
                sendMessage.extension, sendMessage.localExtension);
        message.status = AIMMsgSendStatus.SEND_STATUS_SENT_SUCCESS;
        AIMMsgStore.add(message);
        ArrayList<AIMNewMessage> added = new ArrayList<>();
        added.add(new AIMNewMessage(message, AIMMsgSourceType.SOURCE_TYPE_SEND));
        for (AIMMsgListener l : msgListeners) {
            l.onAddedMessages(added);
        }
        if (listener != null) {
            listener.onSuccess(message);
        }
    }

    /** Sends again a message of this user that has no server id yet. */
    public void resendMessage(AIMMsgReSendMessage reSendMessage, AIMMsgReSendMsgListener listener, HashMap<String, String> userData) {
        final AIMMessage message = AIMMsgStore.find(reSendMessage.cid, null, reSendMessage.localid);
        if (message == null || !userId.equals(message.sender)) {
            if (listener != null) {
                listener.onFailure(new DPSError(ERR_NOT_FOUND, "no local message " + reSendMessage.localid));
            }
            return;
        }
        if (message.mid != null && !message.mid.isEmpty()) {
            if (listener != null) {
                listener.onSuccess(message);
            }
            return;
        }
        message.status = AIMMsgSendStatus.SEND_STATUS_SENDING;
        deliver(message, listener == null ? null : new AIMMsgSendMsgListener() {
            @Override
            public void onProgress(double progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onSuccess(AIMMessage m) {
                listener.onSuccess(m);
            }

            @Override
            public void onFailure(DPSError error) {
                listener.onFailure(error);
            }
        });
    }

    /** Sends copies of the named messages to the target conversation. */
    public void forwardMessage(AIMMsgSendForwardMessage forward, AIMMsgForwardMsgListener listener, HashMap<String, String> userData) {
        List<AIMMessage> sources = new ArrayList<>();
        for (String mid : forward.mids) {
            AIMMessage source = AIMMsgStore.find(forward.cid, mid, null);
            if (source == null) {
                if (listener != null) {
                    listener.onFailure(new DPSError(ERR_NOT_FOUND, "no message " + mid));
                }
                return;
            }
            sources.add(source);
        }
        for (AIMMessage source : sources) {
            AIMMessage message = newMessage(forward.toCid, source.content, forward.receivers,
                    forward.extension != null && !forward.extension.isEmpty() ? forward.extension : source.extension, null);
            AIMMsgStore.add(message);
            deliver(message, null);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void recallMessage(String cid, String mid, AIMMsgRecallMsgListener listener) {
        AIMMessage message = AIMMsgStore.find(cid, mid, null);
        if (message == null || !userId.equals(message.sender)) {
            if (listener != null) {
                listener.onFailure(new DPSError(message == null ? ERR_NOT_FOUND : ERR_FORBIDDEN, "cannot recall " + mid));
            }
            return;
        }
        message.isRecall = true;
        message.recallFeature = new AIMMsgRecallFeature(AIMMsgRecallType.RECALL_TYPE_SENDER);
        ArrayList<AIMMessage> changed = new ArrayList<>();
        changed.add(message);
        for (AIMMsgService service : SERVICES.values()) {
            for (AIMMsgChangeListener l : service.changeListeners) {
                l.onMsgRecalled(changed);
            }
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void deleteMessage(String cid, ArrayList<String> mids, AIMMsgDeleteMsgListener listener) {
        ArrayList<AIMMessage> removed = remove(cid, mids, true);
        if (removed == null) {
            if (listener != null) {
                listener.onFailure(new DPSError(ERR_NOT_FOUND, "no message of " + mids));
            }
        } else if (listener != null) {
            listener.onSuccess();
        }
    }

    public void deleteLocalMessage(String cid, ArrayList<String> localIds, AIMMsgDeleteLocalMsgListener listener) {
        ArrayList<AIMMessage> removed = remove(cid, localIds, false);
        if (removed == null) {
            if (listener != null) {
                listener.onFailure(new DPSError(ERR_NOT_FOUND, "no local message of " + localIds));
            }
        } else if (listener != null) {
            listener.onSuccess();
        }
    }

    private ArrayList<AIMMessage> remove(String cid, ArrayList<String> ids, boolean byMid) {
        ArrayList<AIMMessage> removed = new ArrayList<>();
        for (String id : ids) {
            AIMMessage message = byMid ? AIMMsgStore.find(cid, id, null) : AIMMsgStore.find(cid, null, id);
            if (message == null) {
                return null;
            }
            removed.add(message);
        }
        for (AIMMessage message : removed) {
            AIMMsgStore.remove(message);
        }
        for (AIMMsgListener l : msgListeners) {
            l.onRemovedMessages(removed);
        }
        return removed;
    }

    /** Marks messages others sent to this user read: their unread count drops by one. */
    public void updateMessageToRead(String cid, ArrayList<String> mids) {
        ArrayList<AIMMessage> changed = new ArrayList<>();
        for (String mid : mids) {
            AIMMessage message = AIMMsgStore.find(cid, mid, null);
            if (message != null && !userId.equals(message.sender) && message.unreadCount > 0) {
                message.unreadCount--;
                message.isRead = message.unreadCount == 0;
                changed.add(message);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        for (AIMMsgService service : SERVICES.values()) {
            for (AIMMsgChangeListener l : service.changeListeners) {
                l.onMsgReadStatusChanged(changed);
                l.onMsgUnreadCountChanged(changed);
            }
        }
    }

    public void updateLocalExtensionByKey(ArrayList<AIMMsgLocalExtensionUpdateInfo> infos, AIMMsgUpdateLocalExtensionListener listener) {
        ArrayList<AIMMessage> changed = new ArrayList<>();
        for (AIMMsgLocalExtensionUpdateInfo info : infos) {
            AIMMessage message = AIMMsgStore.find(info.cid, null, info.localid);
            if (message == null) {
                if (listener != null) {
                    listener.onFailure(new DPSError(ERR_NOT_FOUND, "no local message " + info.localid));
                }
                return;
            }
            if (info.extension != null) {
                message.localExtension.putAll(info.extension);
            }
            changed.add(message);
        }
        for (AIMMsgChangeListener l : changeListeners) {
            l.onMsgLocalExtensionChanged(changed);
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void updateLocalMessagesBizInfo(ArrayList<AIMMsgBizUpdateInfo> infos, AIMMsgUpdateLocalExtensionListener listener) {
        ArrayList<AIMMessage> changed = new ArrayList<>();
        for (AIMMsgBizUpdateInfo info : infos) {
            AIMMessage message = AIMMsgStore.find(info.cid, info.mid, info.localid);
            if (message != null) {
                message.bizInfo = info.bizInfo;
                changed.add(message);
            }
        }
        for (AIMMsgChangeListener l : changeListeners) {
            l.onMsgExtensionChanged(changed);
        }
        if (listener != null) {
            if (changed.size() == infos.size()) {
                listener.onSuccess();
            } else {
                listener.onFailure(new DPSError(ERR_NOT_FOUND, "some messages are not stored"));
            }
        }
    }

    public void getMessage(String cid, String mid, AIMMsgGetMsgListener listener) {
        AIMMessage message = AIMMsgStore.find(cid, mid, null);
        if (message == null) {
            listener.onFailure(new DPSError(ERR_NOT_FOUND, "no message " + mid));
        } else {
            listener.onSuccess(message);
        }
    }

    public void getLocalMessage(String cid, String localId, AIMMsgGetLocalMsgListener listener) {
        AIMMessage message = AIMMsgStore.find(cid, null, localId);
        if (message == null || !AIMMsgStore.visible(message, userId, true)) {
            listener.onFailure(new DPSError(ERR_NOT_FOUND, "no local message " + localId));
        } else {
            listener.onSuccess(message);
        }
    }

    /** Up to count messages created before the time (-1: the newest), oldest first. */
    private ArrayList<AIMMessage> previous(String cid, long time, int count, boolean local, boolean[] hasMore) {
        ArrayList<AIMMessage> all = AIMMsgStore.list(cid, userId, local);
        int end = all.size();
        if (time >= 0) {
            end = 0;
            while (end < all.size() && all.get(end).createdAt < time) {
                end++;
            }
        }
        int start = Math.max(0, end - Math.max(count, 0));
        hasMore[0] = start > 0;
        return new ArrayList<>(all.subList(start, end));
    }

    /** Up to count messages created after the time, oldest first. */
    private ArrayList<AIMMessage> next(String cid, long time, int count, boolean local, boolean[] hasMore) {
        ArrayList<AIMMessage> all = AIMMsgStore.list(cid, userId, local);
        int start = 0;
        while (start < all.size() && all.get(start).createdAt <= time) {
            start++;
        }
        int end = Math.min(all.size(), start + Math.max(count, 0));
        hasMore[0] = end < all.size();
        return new ArrayList<>(all.subList(start, end));
    }

    private ArrayList<AIMMessage> query(ArrayList<AIMMessage> page) {
        AIMMsgServiceHook h = hook;
        return h != null && h.isEnablePreQueryMessage() ? h.preQueryMessage(page) : page;
    }

    public void listPreviousMsgs(String cid, long time, int count, AIMMsgListPreviousMsgsListener listener) {
        boolean[] more = new boolean[1];
        ArrayList<AIMMessage> page = previous(cid, time, count, false, more);
        listener.onSuccess(query(page), more[0]);
    }

    public void listNextMsgs(String cid, long time, int count, AIMMsgListNextMsgsListener listener) {
        boolean[] more = new boolean[1];
        ArrayList<AIMMessage> page = next(cid, time, count, false, more);
        listener.onSuccess(query(page), more[0]);
    }

    public void listPreviousLocalMsgs(String cid, long time, int count, AIMMsgListLocalMsgsListener listener) {
        boolean[] more = new boolean[1];
        ArrayList<AIMMessage> page = previous(cid, time, count, true, more);
        listener.onSuccess(query(page), more[0]);
    }

    public void listNextLocalMsgs(String cid, long time, int count, AIMMsgListLocalMsgsListener listener) {
        boolean[] more = new boolean[1];
        ArrayList<AIMMessage> page = next(cid, time, count, true, more);
        listener.onSuccess(query(page), more[0]);
    }
}
