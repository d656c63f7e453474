package com.alibaba.hermes;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.Router;
import android.os.Bundle;

import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.openatm.model.ImTarget;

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
    /**
     * Opens the chat partner's settings page ("enalibaba://chatSingleSetting") for the target of
     * the chat.
     */
    public static void jumpToUserProfile(Context context, ImTarget target, PageTrackInfo pageTrackInfo) {
        if (context == null || target == null) {
            return;
        }
        Uri.Builder builder = Uri.parse("enalibaba://chatSingleSetting").buildUpon()
                .appendQueryParameter("selfAliId", target.getSelfAliId())
                .appendQueryParameter("targetAliId", target.getTargetAliId());
        if (target.getCId() != null) {
            builder.appendQueryParameter("conversationId", target.getCId());
        }
        if (target.chatToken != null) {
            builder.appendQueryParameter("chatToken", target.chatToken);
        }
        if (target.getTargetLoginId() != null) {
            builder.appendQueryParameter("targetLoginId", target.getTargetLoginId());
        }
        Router.getInstance().getRouteApi().jumpPage(context, builder.build().toString());
    }

    /**
     * Opens an assistant (Eva) chat through its own page; this app has no such page, so the link
     * is left to the normal chat route (false).
     */
    public static boolean openChatEvaByChatSchema(Context context, String schema) {
        return false;
    }

    /**
     * Opens the order form for a product of the chat's supplier ("enalibaba://postOrder"), the
     * chat's ids and the caller's extras passed on; the result comes back under requestCode when
     * the context is an activity.
     */
    public static void jumpToPagePostOrder(Context context, String companyId, String productId, String productTitle,
                                           String conversationId, String targetAliId, String activityId, Intent extras,
                                           int requestCode) {
        if (context == null) {
            return;
        }
        Bundle params = extras != null && extras.getExtras() != null ? new Bundle(extras.getExtras()) : new Bundle();
        params.putString("companyId", companyId);
        params.putString("productId", productId);
        params.putString("productTitle", productTitle);
        params.putString("conversationId", conversationId);
        params.putString("targetAliId", targetAliId);
        params.putString("activityId", activityId);
        params.putInt("requestCode", requestCode);
        Router.getInstance().getRouteApi().jumpPage(context, "enalibaba://postOrder", params);
    }

    /**
     * Opens the report page for a chat partner ("enalibaba://chatReport"), with both sides' ids,
     * the screenshot to attach and the report's id.
     */
    public static void jumpToH5ReportPage(Context context, String selfLoginId, String targetLoginId, String selfAliId,
                                          String targetAliId, String screenshotPath, String uuid) {
        if (context == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("selfLoginId", selfLoginId);
        params.putString("targetLoginId", targetLoginId);
        params.putString("selfAliId", selfAliId);
        params.putString("targetAliId", targetAliId);
        params.putString("screenshot", screenshotPath);
        params.putString("uuid", uuid);
        Router.getInstance().getRouteApi().jumpPage(context, "enalibaba://chatReport", params);
    }
}
