/*
 * Intercepts the open-chat route so that the schema carries a usable targetAliId before the route
 * continues. It first fills in selfAliId, then tries three sources in order: a valid targetAliId
 * already in the schema, a targetLoginId converted to an aliId through a memory cache or a network
 * lookup, and a chatToken decoded through ChatTokenUtils or taken from an earlier checked result.
 * When a source yields an id, addTargetAliIdAndJump rewrites the URL and continues through
 * invokeNextCompat, which may instead hand chat-evaluation targets to a separate opener. Failures
 * show a toast, record monitoring events and show diagnostics in debug builds; some of these paths
 * stop the route entirely.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.intl.imbase.chat.token.ChatTokenBridgeHandler;
import com.alibaba.android.intl.imbase.chat.token.model.ChatTokenResult;
import com.alibaba.hermes.AliSourcingHermesRouteImpl;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import unnamed.RouteRequest;
import unnamed.ToastHelper;

/**
 * 打开会话路由的前置拦截器，从 schema 中解析核心参数并在需要时改写 schema
 */
public class ChattingActivityV2Before implements Before {
    /**
     * Event name shared by every monitoring record this interceptor sends, apart from the
     * empty-schema and forbid events.
     */
    private static final String UT_EVENT = "ChatBeforeRouterV820";

    @Override
    public void before(InvokeHandler handler, RouteRequest routeRequest) {
        String schema = routeRequest.getSchema();
        // With no schema there is nothing to parse, so the route continues unchanged and only the
        // bundle arguments are recorded.
        if (TextUtils.isEmpty(schema)) {
            handler.invokeNext(routeRequest);
            trackIntentArgsWhenSchemaEmpty(routeRequest);
            return;
        }

        // 检查解析核心参数，返回 true 表示已处理
        if (beforeCheckCoreParam(handler, routeRequest, schema)) {
            return;
        }
        handler.invokeNext(routeRequest);
    }

    /**
     * @return true 表示已处理，不再继续默认的打开流程
     */
    private boolean beforeCheckCoreParam(InvokeHandler handler, RouteRequest routeRequest, String schema) {
        Uri uri = Uri.parse(schema);
        String selfAliId = uri.getQueryParameter("selfAliId");
        // selfAliId 不可用时使用 MemberInterface 提供的值
        if (ImUtils.isUnSupportAliId(selfAliId)) {
            String uid = MemberInterface.getInstance().getAliId();
            selfAliId = uid;
        }

        OpenChatUtil.checkSelfAliIdNotMatchLoginAccount(selfAliId, schema);

        String chatToken = uri.getQueryParameter("chatToken");
        OpenChatUtil.checkIsOldChatScheme(uri, selfAliId);

        // schema 中已有有效 targetAliId 时直接打开
        String targetAliId = OpenChatUtil.getValidTargetAliId(uri);
        // The schema already carries a valid target, so it continues without any rewrite.
        if (targetAliId != null) {
            invokeNextCompat(handler, routeRequest, schema, targetAliId, null);
            return true;
        }

        String conversationId = uri.getQueryParameter("conversationId");
        String targetLoginId = OpenChatUtil.getValidTargetLoginId(uri);
        // 已有 loginId 获得时
        if (targetLoginId != null) {
            ChatCoreParam chatCoreParam = new ChatCoreParam.Builder()
                    .selfAliId(selfAliId)
                    .targetLoginId(targetLoginId)
                    .chatToken(chatToken)
                    .build();
            // 用 loginId 换取 aliId 后再打开
            handlerInvokeNextWithLoginId(handler, routeRequest, schema, uri, chatCoreParam);
            return true;
        }

        // Reached only when neither a target aliId nor a loginId is present, so the token is the
        // last way to find the target.
        if (ImUtils.hasChatToken(chatToken)) {
            ChatCoreParam chatCoreParam = new ChatCoreParam.Builder()
                    .selfAliId(selfAliId)
                    .chatToken(chatToken)
                    .build();
            handlerInvokeNextWithChatTokenNoTargetId(handler, routeRequest, uri, chatCoreParam);
            return true;
        }

        // Neither an id nor a token is available: a toast is shown, the case is recorded, and a
        // debug diagnostic is shown.
        ToastHelper.showToast(routeRequest.getContext(), R.string.common_failed_retry);
        // 未携带 chatToken 打开会话监控
        OpenChatUtil.trackChatSchema("OpenChatCompatNoTokenMonitor", "", uri);
        HermesBizUtil.showOpenChatSchemaErrorForDebug(routeRequest.getContext(), uri);
        TrackMap trackMap = HermesBizUtil.buildOpenChatFromArgs(uri)
                .addMap("schema", schema)
                .addMap("case", "ParamNoTargetAliIdAndLoginId");
        ImUtils.monitorUT(UT_EVENT, trackMap);
        // When this switch is on, returning true drops the route. Otherwise false lets the chat
        // open with the incomplete schema.
        if (ImBizAbUtils.forbidOpenChatIfSchemeError()) {
            ImUtils.monitorUT("ForbidNoTargetIdOpenChatV839", trackMap);
            return true;
        }
        return false;
    }

    private void handlerInvokeNextWithChatTokenNoTargetId(InvokeHandler handler, RouteRequest routeRequest, Uri uri, @NonNull ChatCoreParam chatCoreParam) {
        // A token result checked earlier is reused when it already carries a decoded id, which
        // skips the network decode and its loading dialog.
        ChatTokenResult beforeCheckedTokenResult = ChatTokenBridgeHandler.getBeforeCheckedTokenResultOnce();
        if (beforeCheckedTokenResult != null && beforeCheckedTokenResult.decodeTargetAliId != null) {
            // 使用之前已校验过的 chatToken 结果
            addTargetAliIdAndJump(handler, routeRequest, uri.toString(), beforeCheckedTokenResult.decodeTargetAliId);
            trackReopenChatWithAliId(uri, "OpenChatWithChatToken", 0);
            ChatTokenDebugUtils.showToastForDebug("(DEBUG) chatToken 服务端通过");
        } else {
            // The route is resumed from the decode callback, after the network call completes.
            ChatTokenUtils.asyncDecodeChatToken(routeRequest.getContext(), chatCoreParam.getChatToken(), chatCoreParam.getSelfAliId(), chatTokenResult ->
                    handlerInvokeNextWithDecodeChatTokenResult(handler, routeRequest, uri, chatCoreParam, chatTokenResult));
        }
    }

    private void handlerInvokeNextWithDecodeChatTokenResult(InvokeHandler handler, RouteRequest routeRequest, Uri uri, ChatCoreParam chatCoreParam, ChatTokenResult chatTokenResult) {
        // Only a decoded id lets the route continue. The failure branch never calls invokeNext, so
        // the chat is not opened from here.
        if (chatTokenResult != null && chatTokenResult.decodeTargetAliId != null) {
            addTargetAliIdAndJump(handler, routeRequest, uri.toString(), chatTokenResult.decodeTargetAliId);
            trackReopenChatWithAliId(uri, "OpenChatWithChatToken", 0);
            ChatTokenDebugUtils.showToastForDebug("(DEBUG) chatToken 服务端通过");
        } else {
            // With a null result the error fields are recorded as "resultNull" and isDegrade as
            // false.
            OpenChatUtil.trackChatSchema("ForbidChatWithTokenDecodeFailed", uri,
                    new TrackMap("chatToken", chatCoreParam.getChatToken())
                            .addMap("errorCode", chatTokenResult != null ? chatTokenResult.errorCode : "resultNull")
                            .addMap("errorMsg", chatTokenResult != null ? chatTokenResult.errorMsg : "resultNull")
                            .addMap("isDegrade", chatTokenResult != null && chatTokenResult.isDegrade)
            );
            ChatTokenDebugUtils.showOpenChatWhenTokenDecodeFailedForDebug(uri, chatTokenResult);
        }
    }

    /**
     * 入参为 loginId 时，先查内存缓存，否则异步查询相应的 aliId
     *
     * @param handler       handler
     * @param routeRequest  routeRequest
     * @param schema        schema
     * @param uri           uri
     * @param chatCoreParam 核心字段
     */
    private void handlerInvokeNextWithLoginId(InvokeHandler handler, RouteRequest routeRequest, String schema, Uri uri, ChatCoreParam chatCoreParam) {
        String targetLoginId = chatCoreParam.getTargetLoginId();
        // A memory-cache hit jumps synchronously, with no loading dialog and no cost timing.
        final String aliId = LoginIdToAliIdUtil.getAliIdByLoginIdFromMemCache(targetLoginId);
        if (ImUtils.hasAliId(aliId)) {
            addTargetAliIdAndJump(handler, routeRequest, schema, aliId);
            return;
        }
        // The start time lets the lookup cost be reported in the tracking that follows.
        final long startTime = SystemClock.elapsedRealtime();
        final Context context = routeRequest.getContext();
        final ParentBaseActivity activity;
        if (context instanceof ParentBaseActivity) {
            activity = (ParentBaseActivity) context;
        } else {
            activity = null;
        }
        // 展示 loading
        if (activity != null) {
            activity.showDialogLoading();
        }
        // Success and error both go to handlerInvokeNextAfterLoginId. The exception is null on
        // success, so an empty aliId returned without an error is still treated as a failure
        // there.
        TaskFactory.forJob(() -> LoginIdToAliIdUtil.getAliIdByLoginIdWithIOBlock(targetLoginId, new TrackFrom(UT_EVENT)))
                .onSuccess(aliId1 -> {
                    chatCoreParam.setTargetAliId(aliId1);
                    handlerInvokeNextAfterLoginId(activity, handler, routeRequest, chatCoreParam, schema, uri, startTime, null);
                })
                .onError(e -> handlerInvokeNextAfterLoginId(activity, handler, routeRequest, chatCoreParam, schema, uri, startTime, e)).executeNetwork();
    }

    private void handlerInvokeNextAfterLoginId(ParentBaseActivity activity, InvokeHandler handler, RouteRequest routeRequest, ChatCoreParam chatCoreParam, String schema, Uri uri, long startTime, @Nullable Exception e) {
        // The dialog was shown only for a ParentBaseActivity, and activity is null otherwise, so
        // this mirrors that check.
        if (activity != null) {
            activity.dismissDialogLoading();
        }
        long costTime = SystemClock.elapsedRealtime() - startTime;
        // The converted id is checked rather than trusting that the lookup succeeded.
        if (ImUtils.hasAliId(chatCoreParam.getTargetAliId())) {
            addTargetAliIdAndJump(handler, routeRequest, schema, chatCoreParam.getTargetAliId());
            // 重新打开会话
            trackReopenChatWithAliId(uri, "ParamUseTargetLoginId", costTime);
        } else {
            // If the conversion fails, a chat token from the schema gets a second chance through
            // the token decode. Without a token, only a toast is shown. The failure event below is
            // recorded in both cases.
            if (ImUtils.hasChatToken(chatCoreParam.getChatToken())) {
                handlerInvokeNextWithChatTokenNoTargetId(handler, routeRequest, uri, chatCoreParam);
            } else {
                ToastHelper.showToast(activity, R.string.common_failed_retry);
            }
            TrackMap trackMap = new TrackMap("case", "GetAliIdByLoginIdError")
                    .addMap("otherArgType", "ParamUseTargetLoginId")
                    .addMap("schema", schema).addMap("costTime", costTime);
            // An MtopException contributes its error code and message, and any other exception
            // contributes only its message. A null e, meaning the lookup succeeded but gave no
            // usable id, adds neither.
            if (e instanceof MtopException) {
                trackMap.addMap("errorCode", ((MtopException) e).getErrorCode());
                trackMap.addMap("errorMsg", ((MtopException) e).getErrorMsg());
            } else if (e != null) {
                trackMap.addMap("errorMsg", e.getMessage());
            }
            ImUtils.monitorUT(UT_EVENT, trackMap);
            if (ImLog.debug()) {
                HermesBizUtil.showOpenChatIdConvertErrorForDebug(activity, uri, chatCoreParam.getTargetLoginId(), e);
            }
        }
    }

    private void addTargetAliIdAndJump(InvokeHandler handler, RouteRequest routeRequest, String schema, String targetAliIdByLoginId) {
        String newSchema = schema.replaceAll("(?<=[?&])targetAliId=[^&#]*&?", "") + "&targetAliId=" + targetAliIdByLoginId;
        // The rewritten URL is stored on the request so that later handlers see the new
        // targetAliId.
        routeRequest.setUrl(newSchema);
        invokeNextCompat(handler, routeRequest, newSchema, targetAliIdByLoginId, null);
    }

    private void trackReopenChatWithAliId(Uri uri, String otherArgType, long costTime) {
        TrackMap trackMap = HermesBizUtil.buildOpenChatFromArgs(uri);
        //之前有通过loginId找aliId，记录耗时情况
        if (costTime > 0) {
            trackMap.addMap("costTime", costTime);
        }
        trackMap.addMap("case", "ReopenChatWithAliId")
                .addMap("otherArgType", otherArgType)
                .addMap("oldSchema", uri.toString());
        ImUtils.monitorUT(UT_EVENT, trackMap);
    }

    private void invokeNextCompat(InvokeHandler handler, RouteRequest routeRequest, String schema, String targetAliId, @Nullable String chatId) {
        // Every caller in this class passes a null chatId. When the chat-evaluation opener reports
        // that it handled the schema, the normal route is skipped; if it returns false, the route
        // falls through to invokeNext.
        if (HermesBizUtil.isChatEva(targetAliId, chatId)) {
            if (AliSourcingHermesRouteImpl.openChatEvaByChatSchema(routeRequest.getContext(), schema)) {
                return;
            }
        }
        handler.invokeNext(routeRequest);
    }

    private void trackIntentArgsWhenSchemaEmpty(RouteRequest routeRequest) {
        BaseBundle intentArgs = routeRequest.getBundle();
        if (intentArgs != null) {
            TrackMap trackMap = new TrackMap();
            // Each bundle value is recorded as its String.valueOf form, so null values appear as
            // "null".
            for (String key : intentArgs.keySet()) {
                trackMap.addMap(key, String.valueOf(intentArgs.get(key)));
            }
            ImUtils.monitorUT("ChatBeforeRouterV828", trackMap);
        }
    }

}
