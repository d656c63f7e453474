// Stand-in for the IM PaaS SDK's (DingTalk AIM) listener of the full-link trace points the engine commits.
package com.alibaba.dingpaas.aim;

public interface AIMTraceListener {
    void onCommitBasePoint(AIMFullLinkPointBase point);

    void onCommitConvPoint(AIMFullLinkPointConv point);

    void onCommitMsgPoint(AIMFullLinkPointMsg point);
}
