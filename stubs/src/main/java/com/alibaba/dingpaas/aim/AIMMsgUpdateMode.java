// Stand-in for the IM PaaS SDK's (DingTalk AIM) update mode of a message's business info.
package com.alibaba.dingpaas.aim;

public enum AIMMsgUpdateMode {
    /** The whole business info is replaced. */
    UPDATE_ALL
}
