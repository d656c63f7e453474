package com.alibaba.im.common;

import com.alibaba.openatm.model.ImMessage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the messages the user deleted while the app runs (the latest 200), so lists fetched
 * later can leave them out.
 */
public class DeletedMsgHolder {

    private static final int MAX = 200;
    private static final DeletedMsgHolder INSTANCE = new DeletedMsgHolder();
    private final Set<String> mIds = Collections.synchronizedSet(new LinkedHashSet<>());

    public static DeletedMsgHolder getInstance() {
        return INSTANCE;
    }

    public void pushMsg(ImMessage message) {
        if (message == null || message.getId() == null) {
            return;
        }
        synchronized (mIds) {
            mIds.add(message.getId());
            if (mIds.size() > MAX) {
                mIds.remove(mIds.iterator().next());
            }
        }
    }
}
