// Stand-in for the IM PaaS SDK's (DingTalk AIM) recall record of a message: who recalled it.
package com.alibaba.dingpaas.aim;

public final class AIMMsgRecallFeature {
    public AIMMsgRecallType operatorType;

    public AIMMsgRecallFeature(AIMMsgRecallType operatorType) {
        this.operatorType = operatorType;
    }

    public AIMMsgRecallType getOperatorType() {
        return operatorType;
    }
}
