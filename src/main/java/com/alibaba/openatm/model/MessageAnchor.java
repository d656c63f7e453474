package com.alibaba.openatm.model;

/**
 * Where a chat's message list is loaded from: the page index (0 = the first page), and for a jump
 * to a found message its server id and send time.
 */
public class MessageAnchor {
    private int index;
    private String paasMsgId;
    private long specialMsgTime;

    public MessageAnchor(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPaasMsgId() {
        return paasMsgId;
    }

    public void setPaasMsgId(String paasMsgId) {
        this.paasMsgId = paasMsgId;
    }

    public long getSpecialMsgTime() {
        return specialMsgTime;
    }

    public void setSpecialMsgTime(long specialMsgTime) {
        this.specialMsgTime = specialMsgTime;
    }
}
