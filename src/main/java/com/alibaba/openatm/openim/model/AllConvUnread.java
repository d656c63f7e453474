package com.alibaba.openatm.openim.model;

/**
 * Unread totals over all conversations: unread messages and conversations with unread messages.
 */
public class AllConvUnread {
    public int unreadNum;
    public int unreadConvNum;

    public AllConvUnread(int unreadNum, int unreadConvNum) {
        this.unreadNum = unreadNum;
        this.unreadConvNum = unreadConvNum;
    }
}
