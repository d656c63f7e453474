package com.alibaba.hermes.im.conversation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which conversations had their messages loaded ahead of their chat page being opened. Nothing
 * in this build starts such a preload, so no conversation counts as preloaded; stop() ends a
 * running preload and forgets the ones done.
 */
public class ConversationPreLoadManager {

    private static final ConversationPreLoadManager INSTANCE = new ConversationPreLoadManager();

    private final Set<String> mPreloaded = Collections.synchronizedSet(new HashSet<>());

    public static ConversationPreLoadManager getInstance() {
        return INSTANCE;
    }

    public boolean isPreload(String conversationId) {
        return conversationId != null && mPreloaded.contains(conversationId);
    }

    public void stop() {
        mPreloaded.clear();
    }
}
