// Stand-in for the IM PaaS SDK's (DingTalk DPS) sync data too long to push, to be fetched by the business.
package com.alibaba.dingpaas.base;

public final class DPSSyncDataExtend {
    public int topic;
    public long pts;

    @Override
    public String toString() {
        return "DPSSyncDataExtend{topic=" + topic + ", pts=" + pts + "}";
    }
}
