package com.alibaba.openatm.model;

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
}
