// Stand-in for the IM PaaS SDK's (DingTalk DPS) log levels.
package com.alibaba.dingpaas.base;

public enum DPSLogLevel {
    DPS_LOG_LEVEL_DEBUG,
    DPS_LOG_LEVEL_INFO,
    DPS_LOG_LEVEL_WARNING,
    DPS_LOG_LEVEL_ERROR
}
