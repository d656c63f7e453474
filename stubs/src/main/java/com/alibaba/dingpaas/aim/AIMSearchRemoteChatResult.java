// Stand-in for the IM PaaS SDK's (DingTalk AIM) server search hit: conversation and message id.
package com.alibaba.dingpaas.aim;

public final class AIMSearchRemoteChatResult {
    public String cid;
    public String mid;
}
