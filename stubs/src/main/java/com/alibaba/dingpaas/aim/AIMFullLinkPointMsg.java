// Stand-in for the IM PaaS SDK's (DingTalk AIM) full-link trace point of a message step and the messages it covers.
package com.alibaba.dingpaas.aim;

import java.util.ArrayList;

public final class AIMFullLinkPointMsg {
    public AIMFullLinkPointBase basePoint;
    public ArrayList<AIMTraceMsgInfo> msgInfos = new ArrayList<>();

    public AIMFullLinkPointBase getBasePoint() {
        return basePoint;
    }
}
