// Stand-in for the IM PaaS SDK's (DingTalk AIM) full-link trace point: trace id, kind, step and result code, with extra fields.
package com.alibaba.dingpaas.aim;

import java.util.HashMap;

public final class AIMFullLinkPointBase {
    public String tcId;
    public String traceType;
    public String subTraceType;
    public String stepId;
    public String code;
    public HashMap<String, String> ext = new HashMap<>();
}
