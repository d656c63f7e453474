package com.alibaba.hermes.im.conversation;

import androidx.annotation.Nullable;

/**
 * The conversation preload's step that fetches a contact's recommended chat actions ahead of the
 * chat page. It runs only with the chat preload on (ChatPerformanceManager.isOpenChatPreLoad), which
 * no remote config turns on in this build, and the tree names no API for the actions, so handle
 * passes straight to the next step.
 */
public class LoadRecommendActionsFlow {

    private final String mAliId;

    public LoadRecommendActionsFlow(String aliId) {
        mAliId = aliId;
    }

    /** Runs next (may be null) when done. */
    public void handle(@Nullable Runnable next) {
        if (next != null) {
            next.run();
        }
    }
}
