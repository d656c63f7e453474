package com.alibaba.hermes.im.conversation;

import androidx.annotation.Nullable;

import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;

/**
 * The conversation preload's step for a pushed message (sender ali id / login id, the conversation
 * when known). It runs only with the chat preload on (ChatPerformanceManager.isOpenChatPreLoad),
 * which no remote config turns on in this build; what it would load is not in the tree, so handle
 * passes straight to the next step.
 */
public class ParseMessageFlow {

    private final ImMessage mMessage;
    private final String mAliId;
    private final String mLoginId;
    private final boolean mPreload;
    private final ImConversation mConversation;

    public ParseMessageFlow(ImMessage message, String aliId, String loginId, boolean preload, @Nullable ImConversation conversation) {
        mMessage = message;
        mAliId = aliId;
        mLoginId = loginId;
        mPreload = preload;
        mConversation = conversation;
    }

    /** Runs next (may be null) when done. */
    public void handle(@Nullable Runnable next) {
        if (next != null) {
            next.run();
        }
    }
}
