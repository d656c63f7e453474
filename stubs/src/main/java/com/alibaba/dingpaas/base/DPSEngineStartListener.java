// Stand-in for the IM PaaS SDK's (DingTalk DPS) engine start result.
package com.alibaba.dingpaas.base;

public interface DPSEngineStartListener {
    void onSuccess();

    void onFailure(DPSError error);
}
