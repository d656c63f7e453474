package com.alibaba.openatm.openim.model;

/**
 * The element of a system line in a chat (shown centred, not as a bubble), with the kind of
 * system message it is.
 */
public class WxImSystemMessageElement extends AtmMessageElement {

    private int systemMessageType;

    public WxImSystemMessageElement() {
        setType(MessageType._TYPE_SYSTEM);
    }

    public int getSystemMessageType() { return systemMessageType; }

    public void setSystemMessageType(int systemMessageType) { this.systemMessageType = systemMessageType; }
}
