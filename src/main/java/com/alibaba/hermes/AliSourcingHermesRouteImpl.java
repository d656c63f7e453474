package com.alibaba.hermes;

import android.content.Context;
import android.nirvana.core.bus.route.Router;
import android.os.Bundle;

import com.alibaba.im.common.message.ForwardMessage;

/**
 * Opens the IM pages of the sourcing app by their routes.
 */
public class AliSourcingHermesRouteImpl {

    /**
     * Opens the forward page ("enalibaba://forward") for the message: a stored message (id and
     * conversation), a text, or a cloud file node, sent as the given account.
     */
    public static void jumpToPageForward(Context context, ForwardMessage forwardMessage) {
        if (context == null || forwardMessage == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("selfAliId", forwardMessage.selfAliId);
        params.putString("messageId", forwardMessage.srcMsgId);
        params.putString("conversationId", forwardMessage.srcCId);
        params.putString("forwardContent", forwardMessage.content);
        if (forwardMessage.fileNode != null) {
            params.putParcelable("msgFileNode", forwardMessage.fileNode); // ForwardActivity.KEY_FILE_NODE
            params.putBoolean("msgTypeFile", forwardMessage.isFile); // ForwardActivity.KEY_TYPE_FILE
        }
        Router.getInstance().getRouteApi().jumpPage(context, "enalibaba://forward", params);
    }
}
