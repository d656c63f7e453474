/*
 * Passes the chat's preload and thumbnail settings through from the ChatPerformanceManager
 * singleton as static calls, so code that only reports them needs no handle on the manager. Every
 * getter asks the manager anew on each call and keeps nothing here, so one setting read twice can
 * differ if the manager's values change between the reads.
 */
package com.alibaba.hermes.im.util;

import com.alibaba.hermes.im.conversation.ChatPerformanceManager;

/**
 * The chat's preload switches (ChatPerformanceManager) for reports.
 */
public final class PreLoadUtil {

    /**
     * Private, so the class is only used through its static methods.
     */
    private PreLoadUtil() {
    }

    public static boolean isOptimizeEnable() {
        return ChatPerformanceManager.getInstance().isOptimizeEnable();
    }

    public static boolean isOpenChatPreLoad() {
        return ChatPerformanceManager.getInstance().isOpenChatPreLoad();
    }

    public static boolean isOpenRecommendPreLoad() {
        return ChatPerformanceManager.getInstance().isOpenRecommendPreLoad();
    }

    public static boolean isOpenTradeProcessPreLoad() {
        return ChatPerformanceManager.getInstance().isOpenTradeProcessPreLoad();
    }

    public static boolean isOpenThumbnailPreLoad() {
        return ChatPerformanceManager.getInstance().isOpenThumbnailPreLoad();
    }

    public static boolean isEnableThumbnailWebp() {
        return ChatPerformanceManager.getInstance().isEnableThumbnailWebp();
    }

    public static long getPreLoadMessageDelay() {
        return ChatPerformanceManager.getInstance().getPreLoadMessageDelay();
    }

    public static int getPreLoadConversationCount() {
        return ChatPerformanceManager.getInstance().getPreLoadConversationCount();
    }

    public static int getPreLoadMsgCount() {
        return ChatPerformanceManager.getInstance().getPreLoadMsgCount();
    }
}
