package com.alibaba.openatm.openim.model;

/**
 * One part of a structured message: a text run, a mention, an image or a video.
 */
public interface IMsgStructElement {

    /** The number of its {@link MsgStructElementType}. */
    int getElementType();
}
