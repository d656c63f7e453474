// Stand-in for the IM PaaS SDK's (DingTalk AIM) callback of a server search.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSError;

import java.util.ArrayList;

public interface AIMSearchRemoteChatContentListener {
    void onSuccess(ArrayList<AIMSearchRemoteChatResult> results, AIMSearchRemoteExtraInfo extraInfo);

    void onFailure(DPSError error);
}
