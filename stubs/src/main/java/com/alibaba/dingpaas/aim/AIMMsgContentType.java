// Stand-in for the IM PaaS SDK's (DingTalk AIM) message content kinds.
package com.alibaba.dingpaas.aim;

public enum AIMMsgContentType {
    CONTENT_TYPE_UNKNOW,
    CONTENT_TYPE_TEXT,
    CONTENT_TYPE_IMAGE,
    CONTENT_TYPE_AUDIO,
    CONTENT_TYPE_VIDEO,
    CONTENT_TYPE_STRUCT,
    CONTENT_TYPE_CUSTOM,
    CONTENT_TYPE_FILE
}
