// Stand-in for the IM PaaS SDK's (DingTalk DPS) server environments.
package com.alibaba.dingpaas.base;

public enum DPSEnvType {
    ENV_TYPE_ONLINE,
    ENV_TYPE_PRE_RELEASE,
    ENV_TYPE_DAILY
}
