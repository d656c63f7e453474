// Stand-in for the IM PaaS SDK's (DingTalk AIM) kind of recall: by the sender or by a security review.
package com.alibaba.dingpaas.aim;

public enum AIMMsgRecallType {
    RECALL_TYPE_SENDER,
    RECALL_TYPE_SECURITY
}
