// Stand-in for the IM PaaS SDK's (DingTalk AIM) origin of a newly added message: sent by this client or arrived from the server.
package com.alibaba.dingpaas.aim;

public enum AIMMsgSourceType {
    SOURCE_TYPE_SEND,
    SOURCE_TYPE_ONLINE
}
