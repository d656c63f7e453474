// Stand-in for the IM PaaS SDK's (DingTalk DPS) list of RPCs that may be sent twice on a weak network.
package com.alibaba.dingpaas.base;

public enum DPSBackupRequestRpc {
    SEND_BY_RECEIVERSCOPE,
    LIST_USER_MESSAGES,
    GET_BY_CIDS,
    READ
}
