// Stand-in for the IM PaaS SDK's (DingTalk AIM) conversation kinds.
package com.alibaba.dingpaas.aim;

public enum AIMConvType {
    CONV_TYPE_UNKNOW,
    CONV_TYPE_SINGLE,
    CONV_TYPE_GROUP
}
