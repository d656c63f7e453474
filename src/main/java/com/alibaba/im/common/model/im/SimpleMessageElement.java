package com.alibaba.im.common.model.im;

import com.alibaba.openatm.model.ImMessageElement;

import java.util.Map;

/**
 * The element of a message made on this device only (a system line such as a recall or block
 * notice): a type and a text.
 */
public class SimpleMessageElement implements ImMessageElement {

    private MessageType messageType = MessageType._TYPE_TEXT;
    private String content;
    private IcbuMessageExtraInfo extraInfo;
    private Map<String, String> localExtra;

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public MessageType getType() {
        return messageType;
    }

    @Override
    public String content() {
        return content;
    }

    @Override
    public int getCardType() {
        return 0;
    }

    @Override
    public IcbuMessageExtraInfo getExtraInfo() {
        return extraInfo;
    }

    @Override
    public void setExtraInfo(IcbuMessageExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public Map<String, String> getLocalExtra() {
        return localExtra;
    }

    public void setLocalExtra(Map<String, String> localExtra) {
        this.localExtra = localExtra;
    }
}
