package com.alibaba.im.common.model.im;

import com.alibaba.openatm.openim.model.AtmMessageElement;

/**
 * The element of a message made on this device only (a system line such as a recall or block
 * notice): a type and a text.
 */
public class SimpleMessageElement extends AtmMessageElement {

    public void setMessageType(MessageType messageType) {
        setType(messageType);
    }
}
