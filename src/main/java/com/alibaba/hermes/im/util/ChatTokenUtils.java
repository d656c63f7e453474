/*
 * Caches three chat-token feature switches and decodes a chat token into a target account on a
 * network job. Each switch is resolved once per process. In debug builds a debug override wins if
 * one is set; otherwise a remote config value with a built-in default is used, and the result is
 * stored in a static field. asyncDecodeChatToken shows a loading dialog when it is given a
 * ParentBaseActivity and runs the token lookup. It then uses getDecodeTargetAliId and
 * isDecodeDegrade to sort the response into success, degrade or failure, and hands one
 * ChatTokenResult to the callback in each branch.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import androidx.annotation.Nullable;

import com.alibaba.android.intl.imbase.Callback;
import com.alibaba.android.intl.imbase.chat.token.model.ChatTokenResult;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.AccountInfoByToken;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImDebugUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;

public class ChatTokenUtils {
    private static final String TAG = "ChatTokenUtils";

    /**
     * Null means the switch has not been resolved yet. Once set, nothing in this class clears it,
     * so later config changes are not picked up until the process restarts.
     */
    private static Boolean sCheckChatTokenOpen;
    private static Boolean sUrlCheckChatToken;
    private static Boolean sCompatNoChatToken;

    /**
     * These values are compared with AccountInfoByToken.errorCode. "200" together with a
     * digits-only targetAliId counts as decoded, and "300" counts as degraded.
     */
    public static final String ERROR_CODE_SUCCESS = "200";

    public static final String ERROR_CODE_DEGRADE = "300";

    public static final String ERROR_CODE_FAILED = "400";

    /**
     * 是否开启带 token 打开会话
     *
     * @return 默认开启
     */
    public static boolean checkChatToken() {
        if (sCheckChatTokenOpen != null) {
            return sCheckChatTokenOpen;
        }
        // The debug override is only consulted in debug builds. A null from isDebugOpen means no
        // override is set, so the remote config decides.
        if (ImLog.debug()) {
            Boolean isOpenForDebug = ImDebugUtils.isDebugOpen("im_checkChatToken_debug");
            if (isOpenForDebug != null) {
                sCheckChatTokenOpen = isOpenForDebug;
                return isOpenForDebug;
            }
        }
        // The assignment both caches and returns the config value. True is used when the config
        // gives no answer.
        return sCheckChatTokenOpen = ImAbUtils.enableByOrangeConfigUnrelated("chatConfig", "checkChatTokenV6", true);
    }

    /**
     * 是否开启控制带 token 链接是否拦截
     *
     * @return 默认关闭
     */
    public static boolean checkSchemaHasChatToken() {
        if (sUrlCheckChatToken != null) {
            return sUrlCheckChatToken;
        }
        if (ImLog.debug()) {
            Boolean isOpenForDebug = ImDebugUtils.isDebugOpen("im_url_check_chatToken_debug");
            if (isOpenForDebug != null) {
                sUrlCheckChatToken = isOpenForDebug;
                return isOpenForDebug;
            }
        }
        // Unlike the other two switches, this one falls back to false.
        return sUrlCheckChatToken = ImAbUtils.enableByOrangeConfigUnrelated("chatConfig", "urlCheckChatToken", false);
    }

    /**
     * 是否开启兼容没有 chatToken 的打开会话情况
     *
     * @return 默认开启
     */
    public static boolean compatNoChatToken() {
        if (sCompatNoChatToken != null) {
            return sCompatNoChatToken;
        }
        if (ImLog.debug()) {
            Boolean isOpenForDebug = ImDebugUtils.isDebugOpen("im_compatNoChatToken_debug");
            if (isOpenForDebug != null) {
                sCompatNoChatToken = isOpenForDebug;
                return isOpenForDebug;
            }
        }
        return sCompatNoChatToken = ImAbUtils.enableByOrangeConfigUnrelated("chatConfig", "compatNoChatToken", true);
    }

    /**
     * 异步解析 chatToken，可能会弹框
     */
    public static void asyncDecodeChatToken(Context context, String chatToken, String selfAliId, final Callback<ChatTokenResult> resultCallback) {
        // Without a callback there is nowhere to report a result, so it returns before showing a
        // loading dialog or starting any network work.
        if (resultCallback == null) {
            return;
        }
        final ParentBaseActivity activity;
        // Only a ParentBaseActivity can show the loading dialog. Any other context decodes without
        // visible progress.
        if (context instanceof ParentBaseActivity) {
            activity = (ParentBaseActivity) context;
        } else {
            activity = null;
        }
        if (activity != null) {
            activity.showDialogLoading();
        }
        // The blocking lookup is run through executeNetwork, and both outcomes dismiss the dialog
        // before reporting.
        TaskFactory.forJob(() -> BizChat.getInstance().getAccountInfoByToken(chatToken, selfAliId))
                .onSuccess(result -> {
                    if (activity != null) {
                        activity.dismissDialogLoading();
                    }
                    // A non-null id here implies that result and result.object are both non-null,
                    // because getDecodeTargetAliId checks both before returning an id.
                    String decodeTargetAliId = getDecodeTargetAliId(result);
                    if (decodeTargetAliId != null) {
                        resultCallback.onResult(ChatTokenResult.buildSuccess(decodeTargetAliId, result.object.targetLoginId));
                    } else {
                        // isDecodeDegrade returns false for a null result, so result is non-null
                        // inside this branch.
                        if (isDecodeDegrade(result)) {
                            resultCallback.onResult(ChatTokenResult.buildDegrade(result.errorCode, result.errorMsg));
                        } else {
                            // Covers a null result as well as any other error code, using
                            // "resultNull" in place of the missing fields.
                            resultCallback.onResult(ChatTokenResult.buildFailed(result != null ? result.errorCode : "resultNull",
                                    result != null ? result.errorMsg : "resultNull"));
                        }
                    }
                })
                .onError(error -> {
                    if (activity != null) {
                        activity.dismissDialogLoading();
                    }
                    // A thrown error is reported as failed with code "0" and the exception
                    // message.
                    resultCallback.onResult(ChatTokenResult.buildFailed("0", error.getMessage()));
                }).executeNetwork();
    }

    /**
     * chatToken 解析结果是否为降级
     */
    public static boolean isDecodeDegrade(@Nullable AccountInfoByToken result) {
        if (result != null) {
            // A null result, or any code other than "300", counts as not degraded.
            if (ERROR_CODE_DEGRADE.equals(result.errorCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取 chatToken 解析成功的 targetAliId
     */
    @Nullable
    public static String getDecodeTargetAliId(@Nullable AccountInfoByToken result) {
        if (result != null && result.object != null) {
            // Both conditions must hold. For example, code "200" with targetAliId "12345" returns
            // "12345", while code "200" with "abc", or code "300" with "12345", returns null.
            if (ImUtils.isDigitsOnly(result.object.targetAliId) && ERROR_CODE_SUCCESS.equals(result.errorCode)) {
                return result.object.targetAliId;
            }
        }
        return null;
    }

    /**
     * 从会话中获取 chatToken
     */
    @Nullable
    public static String getChatTokenByConversation(ImConversation conversation) {
        // The token is read from the conversation's custom user extension under the key
        // "chatToken". The method returns null when there is no such map.
        HashMap<String, String> customExtensions = HermesUtils.getConvUserExtensionCustom(conversation);
        if (customExtensions != null) {
            return customExtensions.get("chatToken");
        } else {
            return null;
        }
    }
}
