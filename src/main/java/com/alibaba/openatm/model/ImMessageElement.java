package com.alibaba.openatm.model;

import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;

import java.util.Map;

/**
 * What a message holds: its type and its text content (the text, or a description of the media).
 */
public interface ImMessageElement {

    enum MessageType {
        _TYPE_TEXT,
        _TYPE_IMAGE,
        _TYPE_AUDIO,
        _TYPE_VIDEO,
        _TYPE_RECALL,
        _TYPE_SYSTEM,
        _TYPE_SYSTEM_ACTION,
        _TYPE_STRUCT,
        _TYPE_VIDEO_AUDIO_TALK
    }

    MessageType getType();

    String content();

    /**
     * @return the business card type when the message is a card, 0 otherwise
     */
    int getCardType();

    /**
     * @return the extension data sent with the message, null when it has none
     */
    IcbuMessageExtraInfo getExtraInfo();

    void setExtraInfo(IcbuMessageExtraInfo extraInfo);

    /**
     * @return the extras kept on this device only, null when it has none
     */
    Map<String, String> getLocalExtra();
}
