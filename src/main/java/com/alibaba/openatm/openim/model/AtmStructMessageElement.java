package com.alibaba.openatm.openim.model;

import java.util.List;

/**
 * The element of a structured (mention) message: its parts, next to the text-like fields of
 * {@link AtmMessageElement}.
 */
public class AtmStructMessageElement extends AtmMessageElement {

    private MsgStructContent msgStructContent;

    public AtmStructMessageElement() {
        setType(MessageType._TYPE_STRUCT);
    }

    public MsgStructContent getMsgStructContent() {
        return msgStructContent;
    }

    public void setMsgStructContent(MsgStructContent msgStructContent) {
        this.msgStructContent = msgStructContent;
    }

    /** The parts, null when there is no body. */
    public List<IMsgStructElement> getElements() {
        return msgStructContent != null ? msgStructContent.elements : null;
    }
}
