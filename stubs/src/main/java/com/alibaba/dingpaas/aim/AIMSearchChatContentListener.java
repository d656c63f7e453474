// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a local search: hits and the total count.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMSearchChatContentListener {
    void onSuccess(ArrayList<AIMSearchChatResult> results, int totalCount);

    void onFailure(DPSError error);
}
