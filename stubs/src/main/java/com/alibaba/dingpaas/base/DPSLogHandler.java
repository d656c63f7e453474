// Stand-in for the IM PaaS SDK's (DingTalk DPS) log sink: the engine hands each log line to it.
package com.alibaba.dingpaas.base;

public interface DPSLogHandler {
    void onLog(DPSLogLevel level, String log);
}
