package com.alibaba.openatm.service;

import android.text.TextUtils;

import com.alibaba.openatm.model.ImTarget;

import java.util.ArrayList;

/**
 * Checks on the target of a message to build, and its receivers on the IM PaaS.
 */
public class MessageFactory {

    private MessageFactory() {
    }

    /** A message needs a target with the sender's ali id, or its conversation id (a local message). */
    public static void checkTarget(ImTarget imTarget) {
        if (imTarget == null || TextUtils.isEmpty(imTarget.getSelfAliId()) && TextUtils.isEmpty(imTarget.getCId())) {
            throw new IllegalArgumentException("message target must have a self ali id or a conversation id. target=" + imTarget);
        }
    }

    /** The other side of a single chat (ali id); none when the target names nobody. */
    public static ArrayList<String> buildReceivers(ImTarget imTarget) {
        ArrayList<String> receivers = new ArrayList<>();
        if (imTarget != null && !TextUtils.isEmpty(imTarget.getTargetAliId())) {
            receivers.add(imTarget.getTargetAliId());
        }
        return receivers;
    }

    /** A single chat's cid holds both ali ids; a target whose cid leaves out either is refused. */
    public static void checkAliIdBelongInSingleCId(ImTarget imTarget) {
        checkTarget(imTarget);
        String cid = imTarget.conversationId;
        if (!TextUtils.isEmpty(cid) && ((!TextUtils.isEmpty(imTarget.getSelfAliId()) && !cid.contains(imTarget.getSelfAliId()))
                || (!TextUtils.isEmpty(imTarget.getTargetAliId()) && !cid.contains(imTarget.getTargetAliId())))) {
            throw new IllegalArgumentException("ali ids of the target are not in its cid. target=" + imTarget);
        }
    }
}
