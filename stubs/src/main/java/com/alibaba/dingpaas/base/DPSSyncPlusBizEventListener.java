// Stand-in for the IM PaaS SDK's (DingTalk DPS) listener of a business topic of the sync channel.
package com.alibaba.dingpaas.base;

import java.util.ArrayList;

public interface DPSSyncPlusBizEventListener {
    String onGetTag();

    boolean onDispatchRetryFailed(ArrayList<DPSSyncData> data);

    void onTooLong2(DPSSyncDataExtend extend, DPSSyncPlusAck ack);
}
