package com.alibaba.im.common.model.im;

/**
 * The chat scene a message is sent from: the business type and id it belongs to and the entrance
 * the user came through. Copied into the message's basic info before sending.
 */
public class MsgSceneInfo {
    public String bizType;
    public String bizId;
    public String entrance;
}
