// Stand-in for the IM PaaS SDK's (DingTalk AIM) full-link trace point of a conversation step.
package com.alibaba.dingpaas.aim;

public final class AIMFullLinkPointConv {
    public AIMFullLinkPointBase basePoint;
    public String cid;
}
