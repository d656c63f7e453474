// Stand-in for the IM PaaS SDK's (DingTalk AIM) message store: one store for the process, so that
// a message one signed-in user sends is stored where the other users of the conversation read it.
// Messages without a server id are local to their sender.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class AIMMsgStore {
    private static final Map<String, List<AIMMessage>> MESSAGES = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static long lastTime;

    private AIMMsgStore() {
    }

    static String nextId(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    /** Strictly increasing creation times, so paging by time never skips a message. */
    static synchronized long nextTime() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    static synchronized void add(AIMMessage message) {
        List<AIMMessage> list = MESSAGES.get(message.cid);
        if (list == null) {
            list = new ArrayList<>();
            MESSAGES.put(message.cid, list);
        }
        list.add(message);
    }

    static synchronized boolean visible(AIMMessage message, DPSUserId user, boolean local) {
        boolean onServer = message.mid != null && !message.mid.isEmpty();
        boolean own = user != null && user.equals(message.sender);
        return local ? (onServer || own) : onServer;
    }

    /** Messages of the conversation the user sees, oldest first. */
    static synchronized ArrayList<AIMMessage> list(String cid, DPSUserId user, boolean local) {
        ArrayList<AIMMessage> result = new ArrayList<>();
        List<AIMMessage> list = MESSAGES.get(cid);
        if (list != null) {
            for (AIMMessage message : list) {
                if (visible(message, user, local)) {
                    result.add(message);
                }
            }
        }
        return result;
    }

    /** Server messages whose sender and receivers are the two users, in any conversation, oldest first. */
    static synchronized ArrayList<AIMMessage> between(String a, String b) {
        ArrayList<AIMMessage> result = new ArrayList<>();
        for (List<AIMMessage> list : MESSAGES.values()) {
            for (AIMMessage message : list) {
                java.util.Set<String> sides = new java.util.HashSet<>();
                sides.add(message.sender == null ? null : message.sender.uid);
                for (DPSUserId receiver : message.receivers) {
                    sides.add(receiver.uid);
                }
                if (message.mid != null && !message.mid.isEmpty() && sides.size() == 2 && sides.contains(a) && sides.contains(b)) {
                    result.add(message);
                }
            }
        }
        result.sort((x, y) -> Long.compare(x.createdAt, y.createdAt));
        return result;
    }

    static synchronized List<String> cids() {
        return new ArrayList<>(MESSAGES.keySet());
    }

    static synchronized AIMMessage find(String cid, String mid, String localid) {
        List<AIMMessage> list = MESSAGES.get(cid);
        if (list != null) {
            for (AIMMessage message : list) {
                if ((mid != null && mid.equals(message.mid)) || (localid != null && localid.equals(message.localid))) {
                    return message;
                }
            }
        }
        return null;
    }

    static synchronized boolean remove(AIMMessage message) {
        List<AIMMessage> list = MESSAGES.get(message.cid);
        return list != null && list.remove(message);
    }

    static synchronized void clear() {
        MESSAGES.clear();
    }
}
