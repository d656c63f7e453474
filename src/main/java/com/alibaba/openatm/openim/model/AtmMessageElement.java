package com.alibaba.openatm.openim.model;

import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.openatm.model.ImMessageElement;

import java.util.Map;

/**
 * The element of a text-like message (text, system text, card link): its content and type, the
 * card type when the text is a business card, the extension data sent with it and local-only
 * extras kept on this device.
 */
public class AtmMessageElement implements ImMessageElement {
    private String content;
    private MessageType type = MessageType._TYPE_TEXT;
    private int cardType;
    private IcbuMessageExtraInfo extraInfo;
    private Map<String, String> localExtra;

    public AtmMessageElement() {
    }

    public AtmMessageElement(String content) {
        this.content = content;
    }

    public AtmMessageElement(String content, MessageType type) {
        this.content = content;
        this.type = type;
    }

    @Override
    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    @Override
    public String content() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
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

    @Override
    public String toString() {
        return "AtmMessageElement{type=" + type + ", cardType=" + cardType + ", content=" + content + "}";
    }
}
