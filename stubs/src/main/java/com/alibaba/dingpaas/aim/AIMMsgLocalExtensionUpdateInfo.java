// Stand-in for the IM PaaS SDK's (DingTalk AIM) local-extension update of one message (merged by key).
package com.alibaba.dingpaas.aim;

import java.util.HashMap;

public final class AIMMsgLocalExtensionUpdateInfo {
    public String cid;
    public String localid;
    public HashMap<String, String> extension;
}
