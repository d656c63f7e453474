/*
 * Holds the chat performance switches in one process-wide instance, which callers read through its
 * getters.
 */
package com.alibaba.hermes.im.conversation;

/**
 * Switches of the chat's performance work (preloading conversations, messages and thumbnails, webp
 * thumbnails). The tree names no remote config for them, so they keep their defaults: all off.
 */
public class ChatPerformanceManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final ChatPerformanceManager INSTANCE = new ChatPerformanceManager();

    /**
     * Nothing in this class assigns these fields, so each getter returns the Java default: false
     * for every switch.
     */
    private boolean optimizeEnable;
    private boolean openChatPreLoad;
    private boolean openRecommendPreLoad;
    private boolean openTradeProcessPreLoad;
    private boolean openThumbnailPreLoad;
    private boolean enableThumbnailWebp;
    /**
     * Likewise the numbers stay zero: a delay of 0 and both counts 0, so a loop bounded by either
     * count runs no times.
     */
    private long preLoadMessageDelay;
    private int preLoadConversationCount;
    private int preLoadMsgCount;

    public static ChatPerformanceManager getInstance() {
        return INSTANCE;
    }

    public boolean isOptimizeEnable() {
        return optimizeEnable;
    }

    public boolean isOpenChatPreLoad() {
        return openChatPreLoad;
    }

    public boolean isOpenRecommendPreLoad() {
        return openRecommendPreLoad;
    }

    public boolean isOpenTradeProcessPreLoad() {
        return openTradeProcessPreLoad;
    }

    public boolean isOpenThumbnailPreLoad() {
        return openThumbnailPreLoad;
    }

    public boolean isEnableThumbnailWebp() {
        return enableThumbnailWebp;
    }

    public long getPreLoadMessageDelay() {
        return preLoadMessageDelay;
    }

    public int getPreLoadConversationCount() {
        return preLoadConversationCount;
    }

    public int getPreLoadMsgCount() {
        return preLoadMsgCount;
    }
}
