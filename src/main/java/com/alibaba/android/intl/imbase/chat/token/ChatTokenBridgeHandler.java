package com.alibaba.android.intl.imbase.chat.token;

import androidx.annotation.Nullable;

import com.alibaba.android.intl.imbase.chat.token.model.ChatTokenResult;

/**
 * Hands a chat token already checked before the chat route ran to the route's interceptor, once.
 */
public class ChatTokenBridgeHandler {

    private static volatile ChatTokenResult sBeforeCheckedTokenResult;

    /** The checked result, cleared by the read; null when none is waiting. */
    @Nullable
    public static synchronized ChatTokenResult getBeforeCheckedTokenResultOnce() {
        ChatTokenResult result = sBeforeCheckedTokenResult;
        sBeforeCheckedTokenResult = null;
        return result;
    }
}
