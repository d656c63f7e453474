package com.alibaba.hermes.im.service;

import androidx.annotation.Nullable;

/**
 * Where the chat finds the services a seller business provides to take over parts of it. This
 * buyer app provides none, so each answer is null and the chat's own behaviour applies.
 */
public class ImBizProvider {

    private static final ImBizProvider INSTANCE = new ImBizProvider();

    public static ImBizProvider getInstance() {
        return INSTANCE;
    }

    @Nullable
    public ChatActionService getChatActionService() {
        return null;
    }

    @Nullable
    public BottomInputViewService getBottomInputViewService() {
        return null;
    }

    @Nullable
    public FloatCardService getFloatCardService() {
        return null;
    }

    @Nullable
    public DynamicCardClickService getDynamicCardClickService() {
        return null;
    }
}
