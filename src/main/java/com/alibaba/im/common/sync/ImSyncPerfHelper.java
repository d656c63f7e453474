/*
 * Checks whether locally held conversation data agrees with two other sources and sends every
 * outcome as an IMSyncPerf monitoring event. startSDKConvReconciliation fetches up to 20
 * conversations from the server in a background job and compares them with the SDK's stored
 * conversations. startUIConvReconciliation takes up to 20 SDK conversations and asks the Flutter
 * side, over a method channel, which latest message it holds for each. Each comparison stops at
 * the first mismatch and returns a DiffResult, which trackDIffResult sends with scene sdk or ui.
 * Both checks are skipped in the background, and only the UI check is limited through
 * sLastReconciliationUITime to once per 30 minutes.
 */
package com.alibaba.im.common.sync;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.intl.teldrassil.base.inter.MethodChannelResult;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.BizChatUtil;
import com.alibaba.im.common.api.pojo.ConversationPojo;
import com.alibaba.im.common.api.pojo.ListConversationResponse;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImBaseModel;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ImSyncPerfHelper {


    /**
     * Page size for the server fetch and the SDK listing, and the cap on how many cids are sent to
     * Flutter.
     */
    private static final int RECONCILIATION_COUNT = 20;
    /**
     * Start time of the last UI check. It is set before the asynchronous work, so a check that
     * later fails still blocks another for 30 minutes. Tests can reset it.
     */
    @VisibleForTesting
    static long sLastReconciliationUITime;

    @VisibleForTesting
    public static DiffResult reconciliationSDK(@NonNull String owner, @NonNull List<ConversationPojo> remoteConversations) {
        boolean result = true;
        String detail = "";
        String cid = "";
        for (ConversationPojo remote : remoteConversations) {
            if (TextUtils.isEmpty(remote.cid) || TextUtils.isEmpty(remote.mid) || !remote.visible || !remote.cid.contains(owner)) {
                continue;
            }
            // The SDK is queried with the converted id, while a reported mismatch keeps the server
            // form in cid.
            String localCId = ImUtils.getCIdWithDomainSuffix(remote.cid);
            ImConversation sdkConversation = ImEngine.withAliId(owner).getImConversationService().findConversationById(localCId);
            if (sdkConversation == null) {
                result = false;
                detail = "sdk conv not found";
                cid = remote.cid;
                break;
            }
            if (remote.inTop != sdkConversation.isTop()) {
                result = false;
                detail = "sdk conv top not match";
                cid = remote.cid;
                break;
            }

            if (remote.redPoint != sdkConversation.getUnreadCount()) {
                result = false;
                detail = "sdk conv redPoint not match";
                cid = remote.cid;
                break;
            }

            ImMessage lastMessage = sdkConversation.getLatestMessage();
            if (lastMessage == null) {
                cid = remote.cid;
                result = false;
                detail = "sdk conv latestMessage not found";
                break;
            }

            // Only a server send time later than the SDK's latest message fails. For example,
            // server 1300 against local 1200 fails, while 1200 or 1000 against 1200 passes.
            if (remote.msgSendTime > lastMessage.getSendTimeInMillisecond()) {
                result = false;
                cid = remote.cid;
                detail = "sdk conv modifyTime not match";
                break;
            }
        }
        return new DiffResult(result, detail, cid);
    }

    @VisibleForTesting
    public static DiffResult reconciliationUI(@NonNull List<ImConversation> sdkConversations,
                                              @Nullable Map<String, Map<String, String>> uiResult) {
        boolean result = true;
        String detail = "";
        String cid = "";
        for (ImConversation sdkConversation : sdkConversations) {
            if (uiResult == null || uiResult.size() == 0) {
                result = false;
                detail = "ui conv not found";
                cid = sdkConversation.getId();
                break;
            }


            Map<String, String> stringStringMap = uiResult.get(sdkConversation.getId());
            if (stringStringMap == null) {
                result = false;
                detail = "ui conv not found";
                cid = sdkConversation.getId();
                break;
            }

            ImBaseModel latestMessage = sdkConversation.getLatestMessage();
            if (latestMessage == null || TextUtils.isEmpty(latestMessage.getId())) {
                continue;
            }

            if (!latestMessage.getId().equals(stringStringMap.get("lastMsgId"))) {
                result = false;
                detail = "ui conv lastMsg not match";
                cid = sdkConversation.getId();
                break;
            }
        }
        return new DiffResult(result, detail, cid);
    }


    /**
     * Returns silently for an empty owner or when the app is not in the foreground. Unlike the UI
     * check it has no throttle, network errors are ignored, and an empty server list sends no
     * event.
     */
    public static void startSDKConvReconciliation(@NonNull String owner) {
        if (TextUtils.isEmpty(owner)) {
            return;
        }

        if (!ImUtils.foreground()) {
            return;
        }
        TaskFactory.forJob(() -> BizChatUtil.getInstance().listConversations(owner, 0L, RECONCILIATION_COUNT)
        ).onSuccess(new Success<ListConversationResponse>() {
            @Override
            public void result(ListConversationResponse remoteResponse) {
                if (remoteResponse != null && remoteResponse.dataList != null
                        && !remoteResponse.dataList.isEmpty()) {
                    DiffResult result = reconciliationSDK(owner, remoteResponse.dataList);
                    trackDIffResult(owner, "sdk", result);
                }
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
            }
        }).execute();
    }

    public static void startUIConvReconciliation(@NonNull final String owner) {
        // The throttle is checked first, and the timestamp is stored only after the owner and
        // foreground checks pass, so a skipped call does not restart the window. After a check at
        // minute 0, a call at minute 29 returns here and one at minute 31 proceeds.
        if (System.currentTimeMillis() - sLastReconciliationUITime < 30 * 60 * 1000L) {
            return;
        }

        if (TextUtils.isEmpty(owner)) {
            return;
        }

        if (!ImUtils.foreground()) {
            return;
        }

        sLastReconciliationUITime = System.currentTimeMillis();

        // Get latest conversations and reconciliationUI
        ImEngine.withAliId(owner).getImConversationService().listConversations(RECONCILIATION_COUNT, 0, new ImCallback<List<ImConversation>>() {
            @Override
            public void onSuccess(@Nullable List<ImConversation> result) {
                if (result == null || result.size() <= 0) {
                    return;
                }

                // The service may return more than 20. Because size++ compares the old value, the
                // 21st item sees 20 and breaks, so items 0 to 19 are kept.
                List<String> cidList = new ArrayList<>(RECONCILIATION_COUNT);
                List<ImConversation> convList = new ArrayList<>(RECONCILIATION_COUNT);
                int size = 0;
                for (ImConversation conv : result) {
                    if (size++ >= RECONCILIATION_COUNT) {
                        break;
                    }
                    cidList.add(conv.getId());
                    convList.add(conv);
                }

                Map<String, Object> sendMap = new HashMap<>();
                sendMap.put("cids", cidList);
                FlutterInterface.getInstance().invokeFlutterMethod("alisourcing_im_common",
                        "get_conv_by_cids", sendMap, new MethodChannelResult() {
                            @Override
                            public void success(@Nullable Object categoryList) {
                                try {
                                    // A null reply passes the cast and is reported as ui conv not
                                    // found. A reply that is not a Map, or holds non-map entries,
                                    // throws ClassCastException, which is swallowed, so no event
                                    // is sent.
                                    Map<String, Map<String, String>> uiResult = (Map<String, Map<String, String>>) categoryList;
                                    DiffResult diffResult = reconciliationUI(convList, uiResult);
                                    trackDIffResult(owner, "ui", diffResult);
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void error(String s, @Nullable String s1, @Nullable Object o) {
                            }

                            @Override
                            public void notImplemented() {
                            }
                        });
            }

            @Override
            public void onError(Throwable pThrowable, String pMsg) {
            }
        }, new TrackFrom("ImSyncPerfHelper"));

    }

    /**
     * Outcome of one comparison. A true result means no mismatch, with an empty reason and cid;
     * otherwise reason names the first failed check and cid the conversation.
     */
    public static class DiffResult {
        boolean result;
        String reason;
        String cid;

        public DiffResult(boolean result, String reason, String cid) {
            this.result = result;
            this.reason = reason;
            this.cid = cid;
        }
    }

    /**
     * Sent for every completed comparison, matches included, together with the owner's login state
     * at the time of sending.
     */
    private static void trackDIffResult(@NonNull String owner, @NonNull String scene,
                                        @NonNull DiffResult result) {
        ImUtils.monitorUT("IMSyncPerf", new TrackMap("scene", scene)
                .addMap("reason", result.reason)
                .addMap("result", result.result)
                .addMap("cid", result.cid)
                .addMap("selfAliId", owner)
                .addMap("isLogin", ImEngine.withAliId(owner).getLoginService().isLogin())
        );
    }
}
