// Stand-in for the IM PaaS SDK's (DingTalk DPS) one item of synced data.
package com.alibaba.dingpaas.base;

public final class DPSSyncData {
    public int topic;
    public String data;
}
