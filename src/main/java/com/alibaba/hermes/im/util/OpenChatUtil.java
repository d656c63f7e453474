package com.alibaba.hermes.im.util;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;

import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.openatm.util.ImUtils;

/**
 * Opening a chat by its link (enalibaba://atmTalking?selfAliId=..&targetAliId=..) and checking
 * the ids such a link carries.
 */
public class OpenChatUtil {

    private static final String CHAT_SCHEME = "enalibaba://atmTalking";

    private OpenChatUtil() {
    }

    /** Opens the chat the parameters name; false without a context or a target. */
    public static boolean openChat(Context context, ChatCoreParam param) {
        if (context == null || param == null
                || (TextUtils.isEmpty(param.getTargetAliId()) && TextUtils.isEmpty(param.getTargetLoginId()))) {
            return false;
        }
        Uri.Builder builder = Uri.parse(CHAT_SCHEME).buildUpon();
        append(builder, "selfAliId", param.getSelfAliId());
        append(builder, "targetAliId", param.getTargetAliId());
        append(builder, "targetLoginId", param.getTargetLoginId());
        append(builder, "conversationId", param.getConversationId());
        append(builder, "chatToken", param.getChatToken());
        append(builder, "fromPage", param.getFromPage());
        append(builder, "fromBizType", param.getFromBizType());
        append(builder, "productId", param.getProductId());
        append(builder, "companyId", param.getCompanyId());
        RouteConfig.getInstance().getRouter().jumpPage(context, builder.build().toString());
        return true;
    }

    private static void append(Uri.Builder builder, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
    }

    /** The page the chat was opened from ("fromPage", else the older "from"). */
    public static String getFromPage(Uri uri) {
        String fromPage = uri.getQueryParameter("fromPage");
        return !TextUtils.isEmpty(fromPage) ? fromPage : uri.getQueryParameter("from");
    }

    /** The link's target ali id when it is a valid one, else null. */
    public static String getValidTargetAliId(Uri uri) {
        String aliId = uri.getQueryParameter("targetAliId");
        return ImUtils.isUnSupportAliId(aliId) ? null : aliId;
    }

    /** The link's target login id when it has one, else null. */
    public static String getValidTargetLoginId(Uri uri) {
        String loginId = uri.getQueryParameter("targetLoginId");
        return TextUtils.isEmpty(loginId) ? null : loginId;
    }

    /** Reports a link whose sender is not the signed-in account. */
    public static void checkSelfAliIdNotMatchLoginAccount(String selfAliId, String schema) {
        String current = MemberInterface.getInstance().getCurrentAliId();
        if (!TextUtils.isEmpty(current) && !TextUtils.equals(current, selfAliId)) {
            ImUtils.monitorUT("OpenChatSelfAliIdNotMatch", new TrackMap("schema", schema)
                    .addMap("selfAliId", selfAliId).addMap("loginAliId", current));
        }
    }

    /** Reports a link of the old form, which names the target by "targetId" only. */
    public static void checkIsOldChatScheme(Uri uri, String selfAliId) {
        if (!TextUtils.isEmpty(uri.getQueryParameter("targetId"))
                && TextUtils.isEmpty(uri.getQueryParameter("targetAliId"))
                && TextUtils.isEmpty(uri.getQueryParameter("targetLoginId"))) {
            trackChatSchema("OpenChatOldSchemeMonitor", selfAliId, uri);
        }
    }

    private static TrackMap fromArgs(Uri uri) {
        return uri == null ? new TrackMap() : new TrackMap("fromPage", getFromPage(uri))
                .addMap("fromBizType", uri.getQueryParameter("fromBizType"));
    }

    public static void trackChatSchema(String event, String selfAliId, Uri uri) {
        ImUtils.monitorUT(event, fromArgs(uri)
                .addMap("schema", uri != null ? uri.toString() : null)
                .addMap("selfAliId", selfAliId));
    }

    public static void trackChatSchema(String event, Uri uri, TrackMap trackMap) {
        TrackMap map = fromArgs(uri)
                .addMap("schema", uri != null ? uri.toString() : null);
        if (trackMap != null) {
            map.addMapAll(trackMap);
        }
        ImUtils.monitorUT(event, map);
    }
}
