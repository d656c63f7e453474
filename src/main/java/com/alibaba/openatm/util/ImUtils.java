/*
 * Collects static helpers for the chat layer: checking and converting user, login and conversation
 * ids, classifying PaaS conversations and messages, building tracking maps, sending monitor
 * events, opening a chat page through a route scheme, and showing toasts from any thread. Most id
 * checks report problems through monitorUT, which logs locally only under ImLog.debugRuntime() and
 * then forwards each event with a non-null name to MonitorTrackInterface. Several argument checks
 * throw when ImLog.debug() is true and only send a monitor event otherwise, so the same bad input
 * fails loudly in one mode and passes through in the other. The only shared state is a
 * synchronized set of client message ids whose sends are being watched.
 */
package com.alibaba.openatm.util;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.fulltrack.Span;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.android.intl.imbase.chat.pojo.BaseChatParam;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMConvType;
import com.alibaba.dingpaas.aim.AIMConversation;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.intl.android.toastcompat.ToastCompat;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.IMEnvironment;
import com.alibaba.openatm.openim.model.PaasImMessage;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ImUtils {
    public static final String PAAS_BIZ_TYPE = "11011";
    public static final String SITE_CNNOTIFY = "cnnotify";
    public static final String SITE_ENALIINT = "enaliint";

    /**
     * Charset name shared by urlDecode and urlEncode.
     */
    private static final String URL_ENC = "UTF-8";
    /**
     * Insertion-ordered set of client message ids still being watched, wrapped with
     * Collections.synchronizedSet so add, remove and size can run on different threads; an id
     * added twice is stored once, so one remove clears it.
     */
    private static final Set<String> sSendMessageMonitorSet = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Null or empty ids are ignored, so they never make checkSendMessageMonitorList report pending
     * sends.
     */
    public static void addSendMessageMonitorList(String clientMsgId) {
        if (!TextUtils.isEmpty(clientMsgId)) {
            sSendMessageMonitorSet.add(clientMsgId);
            if (ImLog.debug()) {
                ImLog.eMsg("PaaSSendMonitor", "add=" + clientMsgId);
            }
        }
    }

    /**
     * Copies each query parameter of cardUrl except type, from, to and sign, taking the value
     * Uri.getQueryParameter returns for each name. Example: ?type=a&id=7&sign=x gives {id=7}; a
     * url without a query gives an empty map.
     */
    public static Map<String, String> buildSendCardParams(String cardUrl) {
        Map<String, String> kvMap = new HashMap<>();
        try {
            Uri uri = Uri.parse(cardUrl);
            Set<String> names = uri.getQueryParameterNames();
            for (String name : names) {
                if ("type".equals(name)
                        || "from".equals(name)
                        || "to".equals(name)
                        || "sign".equals(name)) {
                    continue;
                }
                kvMap.put(name, uri.getQueryParameter(name));
            }
        } catch (Exception e) {
            // Any parse failure throws IllegalArgumentException when ImLog.debug() is true;
            // otherwise it is reported as createCardMsgErrorMonitor and the entries gathered so
            // far are returned.
            if (ImLog.debug()) {
                throw new IllegalArgumentException("createCardMessage error=" + e.getMessage() + ",cardUrl=" + cardUrl);
            } else {
                monitorUT("createCardMsgErrorMonitor", new TrackMap("error", e.getMessage()));
            }
        }
        return kvMap;
    }

    /**
     * A null param gives an empty map. Self and target ali ids are always added; conversation,
     * page, biz type, product and company fields only when param is a ChatCoreParam. uniqueFrom
     * joins page and biz type with a double underscore, e.g. chat_list and card give
     * chat_list__card, and a null part appears as the text null.
     */
    @NonNull
    public static TrackMap buildTrackArgs(BaseChatParam param) {
        TrackMap trackMap = new TrackMap();
        if (param != null) {
            trackMap.addMap("paramSelfAliId", param.getSelfAliId())
                    .addMap("paramTargetAliId", param.getTargetAliId());

            if (param instanceof ChatCoreParam) {
                ChatCoreParam coreParam = (ChatCoreParam) param;
                trackMap.addMap("paramCId", coreParam.getConversationId())
                        .addMap("fromPage", coreParam.getFromPage())
                        .addMap("fromBizType", coreParam.getFromBizType())
                        .addMap("uniqueFrom", coreParam.getFromPage() + "__" + coreParam.getFromBizType())
                        .addMap("paramProductId", coreParam.getProductId())
                        .addMap("paramCompanyId", coreParam.getCompanyId());
            }
        }
        return trackMap;
    }

    /**
     * True while any id added by addSendMessageMonitorList has not yet been removed.
     */
    public static boolean checkSendMessageMonitorList() {
        return sSendMessageMonitorSet.size() > 0;
    }

    public static boolean foreground() {
        boolean foreground = SysUtil.isForeground();
        if (ImLog.debug()) {
            ImLog.eLogin("ImUtils", "foreground=" + foreground);
        }
        return foreground;
    }

    /**
     * True only for the two page names chat_list and InAppNotification; null gives false.
     */
    public static boolean fromPageOpenChatDirect(@Nullable String fromPage) {
        return "chat_list".equals(fromPage) || "InAppNotification".equals(fromPage);
    }

    /**
     * Null when the activity or its intent is null; otherwise the intent's data string, which can
     * itself be null.
     */
    @Nullable
    public static String getActivitySchema(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            return activity.getIntent().getDataString();
        }
        return null;
    }

    /**
     * Same null rules as getActivitySchema, returning the parsed Uri instead of the string.
     */
    @Nullable
    public static Uri getActivityUri(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            return activity.getIntent().getData();
        }
        return null;
    }

    @Deprecated
    public static String getAliIdByConversation(ImConversation imConversation) {
        if (imConversation != null && imConversation.getUser() != null) {
            return imConversation.getUser().getAliId();
        }
        return null;
    }

    /**
     * Appends @ and the IMEnvironment domain unless the id is empty or already holds @, so a
     * second call changes nothing: abc becomes abc@domain, which then stays as is.
     */
    public static String getCIdWithDomainSuffix(String cId) {
        if (!TextUtils.isEmpty(cId) && !cId.contains("@")) {
            cId = cId + "@" + IMEnvironment.getDomain();
        }
        return cId;
    }

    /**
     * The domain is read from IMEnvironment on every call.
     */
    public static DPSUserId getDPSUserId(String userId) {
        return new DPSUserId(userId, IMEnvironment.getDomain());
    }

    /**
     * Delegates with an empty track source, so any monitor event it sends carries no caller tag.
     */
    public static String getLoginIdByLongId(String longId) {
        return getLoginIdByLongId(longId, "");
    }

    /**
     * Maps NetworkUtil's connect type to a tracking code: 0 gives 1, 1 gives 2, any other value
     * gives 0.
     */
    public static String getNetType() {
        int networkConnectType = NetworkUtil.getNetworkConnectType(SourcingBase.getInstance().getApplicationContext());
        switch (networkConnectType) {
            case 0:
                return "1";
            case 1:
                return "2";
            default:
                return "0";
        }
    }

    /**
     * Drops the 8-character site prefix of a long user id.
     */
    @Deprecated
    public static String getShortUserID(String id) {
        if (TextUtils.isEmpty(id)) {
            return id;
        }
        //short userId
        if (id.length() <= 8) {
            return id;
        }

        return id.substring(8);
    }

    @Nullable
    public static Activity getTopActivity() {
        // The weak reference is cleared once the activity is collected, so callers must handle a
        // null result.
        WeakReference<Activity> ref = ActivityTraceHelper.getInstance().getTopActivity();
        return ref.get();
    }

    /**
     * Null span gives null; otherwise trace id, operation name and span id are read from the span
     * and its context.
     */
    public static TrackMap getTrackMapBySpan(Span span) {
        if (span == null) {
            return null;
        }
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("traceId", span.context().toTraceId());
        trackMap.addMap("operationName", span.operationName());
        trackMap.addMap("spanId", span.context().toSpanId());

        span.tags().get("_stages");

        return trackMap;
    }

    /**
     * Inverse of isUnSupportAliId: true only for a non-empty all-digit id other than the string 0.
     */
    public static boolean hasAliId(String aliId) {
        return !isUnSupportAliId(aliId);
    }

    /**
     * Besides null and empty, the literal text null counts as missing.
     */
    public static boolean hasCId(String cId) {
        return !TextUtils.isEmpty(cId) && !"null".equals(cId);
    }

    /**
     * Rejects null, empty and the literal strings 0, null and undefined; any other value, even
     * whitespace, counts as a token. hasLoginId below applies the same rule.
     */
    public static boolean hasChatToken(String token) {
        if (TextUtils.isEmpty(token) || "0".equals(token) || "null".equals(token) || "undefined".equals(token)) {
            return false;
        }
        return true;
    }

    public static boolean hasLoginId(String loginId) {
        if (TextUtils.isEmpty(loginId) || "0".equals(loginId) || "null".equals(loginId) || "undefined".equals(loginId)) {
            return false;
        }
        return true;
    }

    /**
     * Delegates with an empty track source; the two-argument overloads hold the report and throw
     * logic.
     */
    public static boolean isAliIdError(String aliId) {
        return isAliIdError(aliId, "");
    }

    /**
     * Null-safe digits check; empty input is not digits.
     */
    public static boolean isDigitsOnly(CharSequence input) {
        return !TextUtils.isEmpty(input) && TextUtils.isDigitsOnly(input);
    }

    /**
     * Case-sensitive prefix match on SITE_ENALIINT; null gives false.
     */
    public static boolean isEnAliIntAccount(String loginId) {
        return loginId != null && loginId.startsWith(SITE_ENALIINT);
    }

    /**
     * Returns a code checked in this order: -6 if not a single chat, -1 if bizType differs from
     * PAAS_BIZ_TYPE, -3 or -7 if cid holds one of two fixed ids beside a hyphen, -4 if any member
     * uid is not a substring of cid, else 0. So a group chat gives -6 even when later checks would
     * also fail. c must not be null; isNormalConversation adds that check.
     */
    public static int isNormalConv(AIMConversation c) {
        if (c.type != AIMConvType.CONV_TYPE_SINGLE) {
            return -6;
        } else if (!PAAS_BIZ_TYPE.equals(c.bizType)) {
            return -1;
        } else if (c.cid.contains("2209143874034-") || c.cid.contains("-2209143874034")) {
            return -3;
        } else if (c.cid.contains("2217942420940-") || c.cid.contains("-2217942420940")) {
            return -7;
        } else {
            for (DPSUserId user : c.userids) {
                if (!c.cid.contains(user.uid)) {
                    return -4;
                }
            }
            return 0;
        }
    }

    /**
     * 0 is the only non-negative code isNormalConv returns, so this is true exactly when it
     * returns 0.
     */
    public static boolean isNormalConversation(AIMConversation conversation) {
        if (conversation == null) return false;
        return isNormalConv(conversation) >= 0;
    }

    /**
     * When cid contains PAAS_BIZ_TYPE, the message is normal only if cid lacks both hyphenated
     * forms of the first fixed id and contains the sender uid and every receiver uid. Any other
     * cid is normal only if it contains 10012.
     */
    public static boolean isNormalMsg(AIMMessage aimMessage) {
        if (aimMessage.cid.contains(PAAS_BIZ_TYPE)) {
            if (aimMessage.cid.contains("2209143874034-") || aimMessage.cid.contains("-2209143874034")) {
                return false;
            }
            if (!aimMessage.cid.contains(aimMessage.sender.uid)) {
                return false;
            }
            for (DPSUserId id : aimMessage.receivers) {
                if (!aimMessage.cid.contains(id.uid)) {
                    return false;
                }
            }
            return true;
        }
        if (aimMessage.cid.contains("10012")) {
            return true;
        }
        else return false;
    }

    /**
     * Unsupported means not all digits, which includes null and empty, or exactly the string 0; 00
     * and 007 pass because only the literal 0 is compared.
     */
    public static boolean isUnSupportAliId(String aliId) {
        return !isDigitsOnly(aliId) || "0".equals(aliId);
    }

    /**
     * Applies isNormalConv's type, bizType and member checks without its two fixed-id exclusions,
     * and returns false for null.
     */
    public static boolean isValidConv(AIMConversation c) {
        if (c == null) return false;
        if (c.type != AIMConvType.CONV_TYPE_SINGLE) {
            return false;
        } else if (!PAAS_BIZ_TYPE.equals(c.bizType)) {
            return false;
        }
        for (DPSUserId user : c.userids) {
            if (!c.cid.contains(user.uid)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs name with key=value pairs, each followed by a comma, e.g. a=1,b=2,. Error level is
     * chosen when the lowercased name contains err or fail, or any key contains error
     * (case-sensitive); otherwise debug. name must not be null, which monitorUT checks first.
     */
    public static void logMonitorUT(String name, @Nullable TrackMap map) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        boolean showError = lowerName.contains("err") || lowerName.contains("fail");
        StringBuilder builder = new StringBuilder();
        if (map != null && !map.isEmpty()) {
            for (String key : map.keySet()) {
                if (!showError && key != null && key.contains("error")) {
                    showError = true;
                }
                builder.append(key).append("=").append(map.get(key)).append(",");
            }
        }
        if (showError) {
            ImLog.e(name, builder.toString());
        } else {
            ImLog.d(name, builder.toString());
        }
    }

    /**
     * Adds SITE_ENALIINT unless the id is empty or already prefixed; only the newly prefixed
     * branch trims, so a leading-space abc becomes enaliintabc while an already prefixed id comes
     * back untouched.
     */
    public static String loginId2EnAliIntLongId(String loginId) {
        if (TextUtils.isEmpty(loginId) || ImUtils.isEnAliIntAccount(loginId)) {
            return loginId;
        }
        return SITE_ENALIINT + loginId.trim();
    }

    /**
     * When both the author's ali id and mySecordId are non-empty, their equality is the final
     * answer. Otherwise the author's login id is compared with secordId, so a missing ali id on
     * either side falls back to login ids. A null message or author gives false.
     */
    public static boolean messageSentByMySelf(ImMessage imMessage, String secordId, String mySecordId) {
        if (imMessage != null && imMessage.getAuthor() != null) {
            String aliId = imMessage.getAuthor().getAliId();
            if (!TextUtils.isEmpty(aliId) && !TextUtils.isEmpty(mySecordId)) {
                return TextUtils.equals(mySecordId, aliId);
            }

            String accountId = imMessage.getAuthor().getLoginId();

            if (!TextUtils.isEmpty(accountId) && TextUtils.equals(secordId, accountId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * account用secondId mySecordAliID用aliId
     */
    public static boolean messageSentByMySelf(ImMessage imMessage, ImUser user) {
        if (user == null) return false;
        return messageSentByMySelf(imMessage, user.getLoginId(), user.getAliId());
    }

    /**
     * Prefers the author's ali id. If it is empty, the caller's login id is looked up from
     * selfAliId through ImIdHelper and compared with the author's login id; an author with neither
     * id gives false.
     */
    public static boolean messageSentByMySelf(ImMessage imMessage, String selfAliId) {
        if (imMessage != null && imMessage.getAuthor() != null) {
            String aliId = imMessage.getAuthor().getAliId();
            if (!TextUtils.isEmpty(aliId)) {
                return TextUtils.equals(selfAliId, aliId);
            }
            String loginId = imMessage.getAuthor().getLoginId();
            if (TextUtils.isEmpty(loginId)) {
                return false;
            }
            return TextUtils.equals(ImIdHelper.getInstance().loginIdBySelfAliId(selfAliId), loginId);
        }
        return false;
    }


    /**
     * A PaasImMessage counts regardless of its conversation id; any other message is judged by its
     * id.
     */
    public static boolean paasConversation(ImMessage imMessage) {
        return imMessage instanceof PaasImMessage || (imMessage != null && paasConversation(imMessage.getConversationId()));
    }

    public static boolean paasConversation(ImTarget imTarget) {
        return imTarget != null && paasConversation(imTarget.conversationId);
    }

    /**
     * An id is PaaS when it contains both a hyphen and PAAS_BIZ_TYPE, e.g. a-11011 matches while
     * a11011 does not. A matching id that still holds % looks URL-encoded: it throws when
     * ImLog.debug() is true, otherwise it is reported as ImArgsMonitor and true is still returned.
     */
    public static boolean paasConversation(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return false;
        }
        boolean isPaasConversation = conversationId.contains("-") && conversationId.contains(PAAS_BIZ_TYPE);
        if (isPaasConversation && conversationId.contains("%")) {
            if (ImLog.debug()) {
                throw new RuntimeException("paasConversation Error. conversationId=" + conversationId);
            } else {
                monitorUT("ImArgsMonitor", new TrackMap("case", "ImUtilsPaasConversation")
                        .addMap("cid", conversationId));
            }
        }
        return isPaasConversation;
    }

    /**
     * Removing an empty id or one never added has no effect.
     */
    public static void removeSendMessageMonitorList(String clientMsgId) {
        if (!TextUtils.isEmpty(clientMsgId)) {
            sSendMessageMonitorSet.remove(clientMsgId);
            if (ImLog.debug()) {
                ImLog.eMsg("PaaSSendMonitor", "remove=" + clientMsgId);
            }
        }
    }

    /**
     * Shows at once on the main thread; from any other thread it posts to a new main-looper
     * Handler, so the toast appears later and context stays referenced until the post runs.
     */
    @AnyThread
    public static void showToastLong(Context context, String msg) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ToastCompat.showToastMessage(context, msg, Toast.LENGTH_LONG);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                ToastCompat.showToastMessage(context, msg, Toast.LENGTH_LONG);
            });
        }
    }

    /**
     * Same thread dispatch as showToastLong, with the short duration.
     */
    @AnyThread
    public static void showToastShort(Context context, String msg) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ToastCompat.showToastMessage(context, msg, Toast.LENGTH_SHORT);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                ToastCompat.showToastMessage(context, msg, Toast.LENGTH_SHORT);
            });
        }
    }

    /**
     * Keeps null and empty apart in tracking output: null gives NULL, empty gives EMPTY, anything
     * else passes through.
     */
    @NonNull
    public static String toTrackArgs(String param) {
        if (param == null) {
            return "NULL";
        }
        return TextUtils.isEmpty(param) ? "EMPTY" : param;
    }

    /**
     * Packs the span's whole toString under fulllinkTrack; a null span gives null.
     */
    public static TrackMap trackBySpan(Span span) {
        if (span != null) {
            return new TrackMap("fulllinkTrack", span.toString());
        }
        return null;
    }

    /**
     * Decodes as UTF-8; on any failure, such as null input or a malformed % escape, returns the
     * input unchanged instead of throwing. Only null input logs, and only when ImLog.debug() is
     * true.
     */
    public static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, URL_ENC);
        } catch (NullPointerException ignore) {
            if (ImLog.debug()) {
                ImLog.e("ImUtils", "urlDecode must not be null.");
            }
        } catch (Exception ignore) {
        }
        return str;
    }

    /**
     * Decodes only strings holding %, so plain text keeps its + signs rather than having them
     * turned into spaces.
     */
    public static String urlDecodeIfNeeded(String str) {
        return (str != null && str.contains("%")) ? urlDecode(str) : str;
    }

    /**
     * Form encoding, so a space becomes +; on failure, including null input, the input is returned
     * as is.
     */
    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, URL_ENC);
        } catch (NullPointerException ignore) {
            if (ImLog.debug()) {
                ImLog.e("ImUtils", "urlEncode must not be null.");
            }
        } catch (Exception ignore) {
        }
        return str;
    }
    /**
     * Null names are dropped before both logging and sending; the local log depends on
     * ImLog.debugRuntime(), but sending does not.
     */
    public static void monitorUT(String name, @Nullable TrackMap map) {
        if (name == null) {
            return;
        }
        if (ImLog.debugRuntime()) {
            logMonitorUT(name, map);
        }
        MonitorTrackInterface.getInstance().sendCustomEvent(name, map);
    }

    /**
     * Unlike monitorUT, no null check or local log happens here.
     */
    public static void monitorUTWithSampling(String key, TrackMap params) {
        MonitorTrackInterface.getInstance().sendCustomEventWithSampling(key, params);
    }

    /**
     * Starts with result=success or failure and time=cause, adds code and error only when
     * non-empty, merges any extra trackMap entries, then sends via monitorUT. Example: a failure
     * with code 500 and no message gives result, time and code only.
     */
    public static void monitorImEvent(String name, long cause, boolean success, @Nullable String errorCode, @Nullable String errorMsg, @Nullable TrackMap trackMap) {
        TrackMap trackArg = new TrackMap("result", success ? "success" : "failure");
        trackArg.addMap("time", cause);
        if (!TextUtils.isEmpty(errorCode)) {
            trackArg.addMap("code", errorCode);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            trackArg.addMap("error", errorMsg);
        }
        if (trackMap != null) {
            trackArg.addMapAll(trackMap);
        }
        monitorUT(name, trackArg);
    }

    @Deprecated
    public static boolean openChat(Context context, String selfAliId, @NonNull String targetAliId, @NonNull String fromPage, @NonNull String fromBizType) {
        return openChat(context, selfAliId, targetAliId, null, fromPage, fromBizType, null);
    }

    @Deprecated
    public static boolean openChat(Context context, String selfAliId, @NonNull String targetAliId, @NonNull String fromPage, @NonNull String fromBizType, @Nullable Map<String, String> params) {
        return openChat(context, selfAliId, targetAliId, null, fromPage, fromBizType, params);
    }

    /**
     * Returns false only for a null context. Builds the atmTalking scheme, appends each params
     * entry as &key=value with null values made empty, and hands it to the router. A null or empty
     * fromBizType becomes an empty value, while other null ids appear as the text null; values are
     * concatenated as given, so they must already be URL-safe.
     */
    @Deprecated
    public static boolean openChat(Context context, String selfAliId, @NonNull String targetAliId, String cId, @NonNull String fromPage, @NonNull String fromBizType, @Nullable Map<String, String> params) {
        if (context == null) {
            return false;
        }

        String scheme = "enalibaba://atmTalking?targetAliId=" + targetAliId + "&selfAliId=" + selfAliId
                + "&fromPage=" + fromPage + "&fromBizType=" + (TextUtils.isEmpty(fromBizType) ? "" : fromBizType);
        if (params != null && !params.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(scheme);
            Set<String> keys = params.keySet();
            for (String k : keys) {
                String v = params.get(k);
                if (v == null) {
                    v = "";
                }
                stringBuilder.append("&").append(k).append("=").append(v);
            }
            scheme = stringBuilder.toString();
        }

        RouteConfig.getInstance().getRouter()
                .jumpPage(context, scheme);

        if (ImLog.debug()) {
            ImLog.eMsg("ImUtils", "openChat scheme=" + scheme);
        }
        return true;
    }

    /**
     * Wraps the raw source string in TrackFrom for the monitor event.
     */
    public static String getLoginIdByLongId(String longId, String trackFrom) {
        return getLoginIdByLongId(longId, new TrackFrom(trackFrom));
    }

    /**
     * A PaaS conversation id passed by mistake throws when ImLog.debug() is true, else is reported
     * and returned unchanged. An id lacking the SITE_ENALIINT prefix is reported with its first 8
     * characters yet still shortened. Example: enaliintabc123 loses its 8-character prefix and
     * gives abc123.
     */
    public static String getLoginIdByLongId(String longId, @Nullable TrackFrom trackFrom) {
        if (paasConversation(longId)) {
            if (ImLog.debug()) {
                throw new RuntimeException("getLoginIdByLongId Error. longLoginId=" + longId
                        + ",trackFrom=" + trackFrom);
            } else {
                monitorUT("ImArgsMonitor", new TrackMap("case", "getLoginIdByLongIdWithPaasCId")
                        .addMap("paasCid", longId)
                        .addMap(trackFrom));
            }
            return longId;
        }
        if (!ImUtils.isEnAliIntAccount(longId)) {
            String userId = null;
            if (longId != null && longId.length() > 8) {
                userId = longId.substring(0, 8);
            }
            if (ImLog.debug()) {
                ImLog.e("ImUtils", "getLoginIdByLongIdNotIntlCId. longLoginId=" + longId
                        + ",trackFrom=" + trackFrom);
            }
            monitorUT("ImArgsMonitor", new TrackMap("case", "getLoginIdByLongIdNotIntlCId")
                    .addMap("prefix", userId)
                    .addMap(trackFrom));
        }
        return getShortUserID(longId);
    }

    /**
     * Null source strings are allowed and wrapped in TrackFrom.
     */
    public static boolean isAliIdError(String aliId, @Nullable String trackFrom) {
        return isAliIdError(aliId, new TrackFrom(trackFrom));
    }
    /**
     * Null or empty ids are reported as ImArgsAliIdEmpty tagged NULL or EMPTY and return true
     * without throwing. Non-digit ids and 0 throw IllegalArgumentException when ImLog.debug() is
     * true, else are reported as ImArgsAliIdNotDigits; both return true. Valid ids return false
     * with no event.
     */
    public static boolean isAliIdError(String aliId, @Nullable TrackFrom trackFrom) {
        if (TextUtils.isEmpty(aliId)) {
            if (ImLog.debug()) {
                ImLog.e("isAliIdError", "aliId=" + aliId + ",trackFrom=" + trackFrom);
            }
            monitorUT("ImArgsAliIdEmpty", new TrackMap("aliId", aliId != null ? "EMPTY" : "NULL")
                    .addMap(trackFrom));
            return true;
        } else if (isUnSupportAliId(aliId)) {
            if (ImLog.debug()) {
                ImLog.e("isAliIdError", "aliId=" + aliId + ",trackFrom=" + trackFrom);
                throw new IllegalArgumentException("AliIdError aliId=" + aliId
                        + ",trackFrom=" + trackFrom);
            } else {
                monitorUT("ImArgsAliIdNotDigits", new TrackMap("aliId", aliId)
                        .addMap(trackFrom));
            }
            return true;
        }
        return false;
    }

    /**
     * imTarget must not be null; its self, target and conversation ids go to the seven-argument
     * overload with no extra params.
     */
    @Deprecated
    public static boolean openChat(Context context, @NonNull ImTarget imTarget, @NonNull String fromPage, @NonNull String fromBizType) {
        return openChat(context, imTarget.getSelfAliId(), imTarget.getTargetAliId(), imTarget.getCId(), fromPage, fromBizType, null);
    }


}
