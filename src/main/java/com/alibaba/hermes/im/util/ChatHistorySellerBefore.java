/*
 * Route interceptor for chat-history links that makes sure the URL carries both seller and buyer
 * ali ids before the route goes on. When both ids are already in the query, before() may first
 * fetch and cache the first page of transfer-receipt history for the logged-in user, and otherwise
 * continues the route at once. When either id is missing, the seller and buyer login ids are
 * resolved to ali ids on a background job, and the result is appended to the URL before
 * invokeNext. The route chain only moves on through handler.invokeNext, so every path that returns
 * without calling it ends the navigation.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.bus.route.Before;
import android.nirvana.core.bus.route.InvokeHandler;
import android.nirvana.core.bus.route.Router;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryList;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.openatm.util.ImUtils;

import unnamed.RouteRequest;
import unnamed.ToastHelper;

public class ChatHistorySellerBefore implements Before {

    /**
     * Marker appended by jumpToChatHistory; isRouterCompleted looks for the same literal text to
     * recognise a URL this class has already rebuilt.
     */
    private static final String KEY_ARGS_INVOKED = "&_key_args_invoked";

    private RouteRequest appendAliIdToSchema(RouteRequest actionContext, String[] strings) {
        String url = actionContext.getUrl();
        if (url == null) {
            return actionContext;
        }
        // Adds a separator only when one is missing, so a URL ending in "&" does not get "&&".
        if (!url.endsWith("&")) {
            url += "&";
        }
        url += "sellerAliId=" + strings[0] + "&buyerAliId=" + strings[1];
        actionContext.setUrl(url);
        return actionContext;
    }

    /**
     * Returns true when this method has taken over the route and the caller must not call
     * invokeNext. The prefetch path continues the route later from its async callback, while the
     * not-logged-in path only toasts and never continues it. Returns false when an id or msgTime
     * is missing, or the feature switch is off.
     */
    private boolean checkHandleInnerForBuyer(final InvokeHandler handler, final RouteRequest actionContext, Uri uri, final String sellerAliId, final String buyerAliId) {
        if (TextUtils.isEmpty(sellerAliId) || TextUtils.isEmpty(buyerAliId)) {
            return false;
        }
        // msgTime is passed on as the anchor time for the history request, so without it there is
        // nothing to prefetch.
        final String timeStamp = uri.getQueryParameter("msgTime");
        if (TextUtils.isEmpty(timeStamp)) {
            return false;
        }
        if (ImBizAbUtils.fetchTransferReceiptDataForBuyer()) {
            // The requesting side is the current account, which can differ from the buyerAliId in
            // the URL.
            String buyerAliId2 = MemberInterface.getInstance().getCurrentAccountAliId();
            if (TextUtils.isEmpty(buyerAliId2)) {
                ToastHelper.showToast(actionContext.getContext(), R.string.common_failed_retry);
                ImUtils.monitorUT("ImHistoryBeforeNoLogin", new TrackMap("schema", uri.toString()));
            } else {
                handlerInvokeNextForBuyer(handler, actionContext, buyerAliId2, sellerAliId, buyerAliId, timeStamp);
            }
            return true;
        }
        return false;
    }

    /**
     * The blocking login-id lookups run inside a TaskFactory job. The error path still calls
     * success with two nulls, so the caller's callback runs on both success and failure. A missing
     * login id leaves its slot null. The monitor event at the end fires as soon as the job is
     * scheduled, not when it finishes.
     */
    private void convertLoginIdToAliIdByUri(final Uri uri, final Success<String[]> success) {
        TaskFactory.forJob(() -> {
                final String loginId1 = uri.getQueryParameter("sellerLoginId");
                final String loginId2 = uri.getQueryParameter("buyerLoginId");
                String[] strings = new String[2];
                if (!TextUtils.isEmpty(loginId1)) {
                    strings[0] = ImIdHelper.getInstance().aliIdByLoginIdWithIOBlock(loginId1, new TrackFrom("ChatHistorySellerBefore"));
                }
                if (!TextUtils.isEmpty(loginId2)) {
                    strings[1] = ImIdHelper.getInstance().aliIdByLoginIdWithIOBlock(loginId2, new TrackFrom("ChatHistorySellerBefore"));
                }
                return strings;
        }).success(success).error(Error -> success.result(new String[2])).fire();
        ImUtils.monitorUT("ImHistoryBeforeConvertAliId", new TrackMap("schema", uri.toString()));
    }

    @VisibleForTesting
    public static boolean isFromTransferReception(Uri uri) {
        // Only checks whether the parameter is present: for "title=" getQueryParameter returns an
        // empty string, which still counts as true.
        return uri != null && uri.getQueryParameter("title") != null;
    }

    @VisibleForTesting
    public static boolean isList(Uri uri) {
        return uri != null && uri.getQueryParameter("isList") != null;
    }

    /**
     * An empty or null URL is treated as completed.
     */
    private boolean isRouterCompleted(RouteRequest actionContext) {
        String url = actionContext.getUrl();
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        return url.contains("&_key_args_invoked");
    }

    /**
     * Rebuilds the URL as an imhistory route with all ids and the invoked marker, then starts a
     * new jump instead of calling invokeNext.
     */
    private void jumpToChatHistory(RouteRequest actionContext, String selfAliId, String sellerAliId, String buyerAliId, String transferReceiptId, String assignInquiryId, String timeStamp) {
        actionContext.setUrl("enalibaba://imhistory?_self_aliId=" + selfAliId + "&inquiryId=" + transferReceiptId + "&assignId=" + assignInquiryId + "&sellerAliId=" + sellerAliId + "&buyerAliId=" + buyerAliId + "&msgTime=" + timeStamp + "&_key_args_invoked");
        Router.getInstance().getRouteApi().jumpPage(actionContext);
    }

    @Override
    public void before(final InvokeHandler handler, final RouteRequest actionContext) {
        Uri uri = Uri.parse(actionContext.getUrl());
        final String sellerAliId = uri.getQueryParameter("sellerAliId");
        final String buyerAliId = uri.getQueryParameter("buyerAliId");
        // Both ids known: either the buyer prefetch takes the route, or it continues unchanged.
        if (!TextUtils.isEmpty(sellerAliId) && !TextUtils.isEmpty(buyerAliId)) {
            if (checkHandleInnerForBuyer(handler, actionContext, uri, sellerAliId, buyerAliId)) {
                return;
            }
            handler.invokeNext(actionContext);
            return;
        }
        // At least one id missing: resolve both from login ids, then append them and continue. The
        // route waits until the background lookup calls back.
        convertLoginIdToAliIdByUri(uri, strings -> {
            RouteRequest actionContext1 = appendAliIdToSchema(actionContext, strings);
            handler.invokeNext(actionContext1);
        });
    }

    /**
     * Shows a loading dialog only when the route context is a ParentBaseActivity. On success the
     * first page is stored with setChatHistoryFirstPageCache under the same four keys used for the
     * request, so the history screen can find it. On error the route still continues, just without
     * a cache. Both paths dismiss the loading dialog first.
     */
    public void handlerInvokeNextForBuyer(final InvokeHandler handler, final RouteRequest actionContext, final String selfAliId, final String sellerAliId, final String buyerAliId, final String timeStamp) {
        final ParentBaseActivity finalActivity;
        Context context = actionContext.getContext();
        if (context instanceof ParentBaseActivity) {
            ParentBaseActivity activity = (ParentBaseActivity) context;
            activity.showDialogLoading();
            finalActivity = activity;
        } else {
            finalActivity = null;
        }
        TaskFactory.forFragmentActivityJob(finalActivity, new Job<ChatHistoryList>() {
            @Override
            public ChatHistoryList doJob() throws Exception {
                return BizChat.getInstance().getChatHistoryTransferReceipt(selfAliId, sellerAliId, buyerAliId, timeStamp, 20, 0);
            }
        }).success(new Success<ChatHistoryList>() {
            @Override
            public void result(ChatHistoryList arg) {
                if (finalActivity != null) {
                    finalActivity.dismissDialogLoading();
                }
                BizChat.getInstance().setChatHistoryFirstPageCache(selfAliId, sellerAliId, buyerAliId, timeStamp, arg);
                handler.invokeNext(actionContext);
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                if (finalActivity != null) {
                    finalActivity.dismissDialogLoading();
                }
                handler.invokeNext(actionContext);
            }
        }).fire();
    }
}
