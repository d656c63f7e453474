package com.alibaba.im.common.api.pojo;

/**
 * A conversation as the server lists it: cid, last message id and time, unread count, top and visible flags.
 */
public class ConversationPojo {
    public String cid;
    public String mid;
    public long msgSendTime;
    public int redPoint;
    public boolean inTop;
    public boolean visible;
}
