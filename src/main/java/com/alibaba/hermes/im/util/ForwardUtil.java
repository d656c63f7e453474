/*
 * Forwards an existing chat message to one or more targets by rebuilding it and sending it again
 * as a new message. forwardMsg loads the source and strips its quote. It sends business cards
 * through forwardCardMsg and, per target, every other message through forwardMessageCompat, which
 * first creates a conversation when the target has no cId. dispatchForwardMessage then picks an
 * image, video or text path. Media that carries file-node ids goes through
 * ForwardPresenterImpl.batchForward, and each result is sent as a new message. Every failure ends
 * in toastSendFailed, while one TrackFrom is passed down and gains a node at each stage.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.presenter.ForwardPresenterImpl;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.openim.model.AtmImageMessageElement;
import com.alibaba.openatm.openim.model.AtmVideoMessageElement;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.service.PaasMessageFactory;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ToastHelper;

/**
 * 转发提取方法
 */
public class ForwardUtil {
    public static final String KEY_EXTERNAL_SHARE = "externalShare";
    public static final String KEY_INNER_SHARE = "innerShare";
    public static final String KEY_EXTERNAL_SHARE_TYPE = "externalShareType";
    public static final String KEY_EXTERNAL_SHARE_ACTION = "externalShareAction";

    @VisibleForTesting
    @NonNull
    public static List<FileNode> buildNodeInfoList(String mediaFileUrl) throws IllegalArgumentException {
        if (TextUtils.isEmpty(mediaFileUrl)) {
            throw new IllegalArgumentException("buildNodeInfoList failed. mediaFileUrl must not be empty");
        }
        List<FileNode> nodeInfoList = new ArrayList<>();
        FileNode nodeInfo = new FileNode();
        Uri uri = Uri.parse(mediaFileUrl);
        nodeInfo.setId(uri.getQueryParameter("id"));
        nodeInfo.setParentId(uri.getQueryParameter("parentId"));
        nodeInfoList.add(nodeInfo);
        // The node is added before this check, but the list is discarded whenever the exception is
        // thrown, so a returned list always holds one node with non-zero ids.
        if (nodeInfo.id == 0L || nodeInfo.parentId == 0L) {
            throw new IllegalArgumentException("buildNodeInfoList failed. mediaFileUrl no id or parentId. fileNode=" + nodeInfo);
        }
        return nodeInfoList;
    }

    /**
     * Builds an in-app deep link that opens a chat with the target. It returns null for a null
     * target or when ImUtils rejects the target aliId. The self id is not checked, and both ids
     * are concatenated as they are.
     */
    @Nullable
    public static String buildShareToChatScheme(ImTarget target) {
        if (target == null) {
            return null;
        }
        String selfAliId = target.getSelfAliId();
        String targetAliId = target.getTargetAliId();
        if(ImUtils.isAliIdError(targetAliId)) {
            return null;
        }
        String POS_ATM_TALKING = "enalibaba://atmTalking";
        return POS_ATM_TALKING + "?targetAliId=" + targetAliId + "&selfAliId=" + selfAliId + "&fromPage=shareInApp&fromBizType=share";
    }

    /**
     * Sends a card result to the target, first obtaining a conversation if the target has no cId.
     * On success the new cId and chat token are written onto the caller's ImTarget, so the card
     * send and any later call with the same target use that conversation.
     */
    private static void checkForwardCardBySend(ImTarget target, SendCloudResult cloudResult, @Nullable TrackFrom trackFrom) {
        if (ImUtils.hasCId(target.getCId())) {
            forwardCardWithConversation(target, cloudResult, trackFrom);
        } else {
            ChatCoreParam chatCoreParam = new ChatCoreParam.Builder()
                    .selfAliId(target.getSelfAliId())
                    .targetAliId(target.aliId)
                    .chatToken(target.chatToken)
                    .fromPage(trackFrom != null ? trackFrom.getFromPage() : null)
                    .fromBizType(trackFrom != null ? trackFrom.from() : null)
                    .build();
            ImEngine.withAliId(target.getSelfAliId())
                    .getImConversationService()
                    .createConversation(chatCoreParam, new ImCallback<ImConversation>() {
                        @Override
                        public void onError(Throwable throwable, String s) {
                            // The error text reports conversation creation, which is what failed
                            // here; nothing is sent for this result.
                            toastSendFailed(target.getSelfAliId(), trackFrom, "createTribeCId_error");
                        }

                        @Override
                        public void onSuccess(@Nullable ImConversation conversation) {
                            // A conversation without an id cannot address a card send, so it is
                            // treated like an error.
                            if (conversation == null || TextUtils.isEmpty(conversation.getId())) {
                                toastSendFailed(target.getSelfAliId(), trackFrom, "createTribeCId_failed. target=" + target.aliId);
                                return;
                            }
                            String cId = conversation.getId();
                            target.setCId(cId);
                            target.chatToken = ChatTokenUtils.getChatTokenByConversation(conversation);
                            forwardCardWithConversation(target, cloudResult, trackFrom);
                        }
                    }, trackFrom);
        }
    }

    /**
     * Resends one source message to one target, choosing by element type. Images and videos are
     * either sent straight by URL or first copied via batchForward using file-node ids parsed from
     * the URL. Any other element is sent as text.
     */
    private static void dispatchForwardMessage(String selfAliId, String targetAliId, String cId, ImMessage source, String chatToken, TrackFrom trackFrom) {
        ImTarget newTarget = ImTarget.create(selfAliId, targetAliId, cId, chatToken);

        if (source.getMessageElement() instanceof AtmImageMessageElement) {
            String mediaFileUrl = ((AtmImageMessageElement) source.getMessageElement()).getImageUrl();
            if (TextUtils.isEmpty(mediaFileUrl) || !mediaFileUrl.startsWith("https://") && !mediaFileUrl.startsWith("http://")) {
                mediaFileUrl = PaasMessageUtils.getMediaMessageUrl(source);
            }
            // Image-bank URLs need no copy step and are sent directly as a new image message,
            // which skips node parsing entirely.
            if (ImageUtil.isImageBankUrl(mediaFileUrl)) {
                forwardImageBySend(newTarget, ImageUtil.processNetUrl(mediaFileUrl), trackFrom);
                return;
            }
            List<FileNode> nodeInfoList;
            final Map<String, Object> originalData;
            // getOriginalData runs inside the same try, so a failure there, like a URL without
            // ids, becomes a toast carrying the exception message.
            try {
                nodeInfoList = buildNodeInfoList(mediaFileUrl);
                originalData = source.getOriginalData();
            } catch (Exception e) {
                toastSendFailed(selfAliId, trackFrom, e.getMessage());
                return;
            }
            SendCallback sendCallback = new SendCallback() {
                @Override
                public void onFinish(List<SendCloudResult> sendCloudResults) {
                    // Each non-null result becomes its own image message built from its redirect
                    // URL plus the source's original data; null entries are skipped silently.
                    for (SendCloudResult cloudResult : sendCloudResults) {
                        if (cloudResult != null) {
                            forwardImageBySendNew(newTarget, cloudResult.redirectFileUrl, originalData, trackFrom);
                        }
                    }
                }

                @Override
                public void onError(@NonNull ImOssError error) {
                    toastSendFailed(selfAliId, trackFrom, error.getMsg());
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onReady() {

                }
            };
            ForwardPresenterImpl forwardPresenter = new ForwardPresenterImpl(sendCallback);
            forwardPresenter.batchForward(selfAliId, nodeInfoList, selfAliId, targetAliId, cId);
        } else if (source.getMessageElement() instanceof AtmVideoMessageElement) {
            String mediaFileUrl = ((AtmVideoMessageElement) source.getMessageElement()).getVideoPath();
            if (TextUtils.isEmpty(mediaFileUrl) || !mediaFileUrl.startsWith("https://") && !mediaFileUrl.startsWith("http://")) {
                mediaFileUrl = PaasMessageUtils.getMediaMessageUrl(source);
            }
            List<FileNode> nodeInfoList;
            final Map<String, Object> originalData;
            try {
                // A URL without ids is tolerated only for video-bank URLs; the empty list then
                // marks the direct-send path below. Any other parse failure is rethrown to the
                // outer catch and toasted.
                try {
                    nodeInfoList = buildNodeInfoList(mediaFileUrl);
                } catch (IllegalArgumentException e) {
                    if (TextUtils.isEmpty(mediaFileUrl) || !ImageUtil.isVideoBankUrl(mediaFileUrl)) {
                        throw e;
                    }
                    nodeInfoList = new ArrayList<>();
                }
                originalData = source.getOriginalData();
            } catch (Exception e) {
                toastSendFailed(selfAliId, trackFrom, e.getMessage());
                return;
            }
            // Direct path: preview URL, dimensions, duration and size all come from the source
            // element, because no copy result exists to supply them.
            if (ImageUtil.isVideoBankUrl(mediaFileUrl) && nodeInfoList.size() == 0) {
                AtmVideoMessageElement element = (AtmVideoMessageElement) source.getMessageElement();
                forwardVideoBySend(newTarget, element.getPreviewUrl(), mediaFileUrl, element.getWidth(), element.getHeight(),
                        element.getDuration(), element.getSize(), originalData, trackFrom);
                return;
            }

            SendCallback sendCallback = new SendCallback() {
                @Override
                public void onFinish(List<SendCloudResult> sendCloudResults) {
                    for (SendCloudResult cloudResult : sendCloudResults) {
                        if (cloudResult != null) {
                            // For copied videos, dimensions and size still come from the source
                            // element, while the thumbnail and file URL come from each copy
                            // result.
                            AtmVideoMessageElement element = (AtmVideoMessageElement) source.getMessageElement();
                            int width = element.getWidth();
                            int height = element.getHeight();
                            long duration = element.getDuration();
                            long size = element.getSize();
                            forwardVideoBySend(newTarget, cloudResult.thumbnailUrl, cloudResult.redirectFileUrl,
                                    width, height, duration, size, originalData, trackFrom);
                        }
                    }
                }

                @Override
                public void onError(@NonNull ImOssError error) {
                    toastSendFailed(selfAliId, trackFrom, error.getMsg());
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onReady() {

                }
            };
            ForwardPresenterImpl forwardPresenter = new ForwardPresenterImpl(sendCallback);
            forwardPresenter.batchForward(selfAliId, nodeInfoList, selfAliId, targetAliId, cId);
        } else {
            // Every element that is neither image nor video, including cards that reach this
            // point, is forwarded as plain text of its content().
            forwardTextBySend(newTarget, source.getMessageElement().content(), trackFrom);
        }
    }

    /**
     * Forwards a business-card message. It looks up the card by the message's cacheId, needs
     * non-zero id and parentId in the card's JSON data, and copies that single file node once per
     * target. Targets flagged by checkAvoidSendImMessage are skipped without a toast.
     */
    private static void forwardCardMsg(ImMessage message, ImUser loginUser, List<ImTarget> targetList, TrackFrom trackFrom) {
        if (trackFrom == null) {
            trackFrom = new TrackFrom("forwardCardMsg");
        } else {
            trackFrom.addNode("forwardCardMsg");
        }
        // Anonymous callbacks may only capture effectively final locals, and trackFrom is
        // reassigned above, so this copy is what the callbacks use.
        final TrackFrom finalTrackFrom = trackFrom;
        FbBizCard fbBizCard = PresenterBusinessCard.getInstance().getFbBizCardCache(message.getCacheId());
        if (fbBizCard == null) {
            toastSendFailed(loginUser.getAliId(), finalTrackFrom, "forwardCardMsg cardInfo error. msgId=" + message.getId() + ","
                    + "cacheId=" + message.getCacheId());
            return;
        }
        JSONObject extraData = fbBizCard.data;
        if (extraData == null) {
            toastSendFailed(loginUser.getAliId(), finalTrackFrom, "forwardCardMsg extraData error. msgId=" + message.getId());
            return;
        }
        // getLongValue yields 0 for a missing key, so an absent id or parentId fails the check
        // below.
        long id = extraData.getLongValue("id");
        long parentId = extraData.getLongValue("parentId");
        if (id == 0 || parentId == 0) {
            toastSendFailed(loginUser.getAliId(), finalTrackFrom, "forwardCardMsg id or parentId error. msgId="
                    + message.getId());
            return;
        }
        ImMessage source = message;
        ImUser self = loginUser;
        String selfAliId = self.getAliId();
        List<FileNode> fileList = new ArrayList<>();
        fileList.add(new FileNode(id, parentId));

        // Each target gets its own callback and presenter, so results and errors are reported per
        // target.
        for (int i = 0; i < targetList.size(); i++) {
            final ImTarget target = targetList.get(i);
            if (!ImSettingsUtils.checkAvoidSendImMessage(target.aliId)) {
                final String aliId = selfAliId;
                SendCallback sendCallback = new SendCallback() {
                    @Override
                    public void onFinish(List<SendCloudResult> sendCloudResults) {
                        for (SendCloudResult result : sendCloudResults) {
                            // Only results whose fileCardUrl is a business-card URL are sent on;
                            // any other result produces a failure toast for that result.
                            boolean isBusinessCard = BusinessCardUtil.isBusinessCardUrl(result.fileCardUrl);
                            if (isBusinessCard) {
                                checkForwardCardBySend(target, result, finalTrackFrom);
                            } else {
                                toastSendFailed(self.getAliId(), finalTrackFrom, "forwardCardMsg_result_fileCardUrl_error. " +
                                        "msgId=" + source.getId());
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull ImOssError error) {
                        toastSendFailed(aliId, finalTrackFrom, error.getMsg());
                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onReady() {

                    }
                };
                ForwardPresenterImpl forwardPresenter = new ForwardPresenterImpl(sendCallback);
                forwardPresenter.batchForward(selfAliId, fileList, selfAliId, target.aliId, target.getCId());
            }
        }
    }

    /**
     * Sends one copy result as a card message. Params start from those ImUtils derives from
     * fileCardUrl, then name, size and thumbnail are set. Card type 12 also gets the redirect URL
     * as "url", and every other type is sent and additionally reported to ImSendMonitor.
     */
    private static void forwardCardWithConversation(ImTarget target, SendCloudResult result, TrackFrom trackFrom) {
        int cardType = result.getCardType();
        Map<String, String> params = ImUtils.buildSendCardParams(result.fileCardUrl);
        if (cardType == 12) {
            params.put("url", result.redirectFileUrl);
        }
        params.put("name", result.name);
        params.put("size", String.valueOf(result.size));
        params.put("thumbnailUrl", result.thumbnailUrl);
        // The send is fire-and-forget here, with a null last argument; no outcome is observed by
        // this class.
        ImEngine.withAliId(target.getSelfAliId()).getImMessageService().sendCard(params, cardType, target, new
                ImMsgInfo(trackFrom), null);
        if (cardType != 12) {
            TrackMap trackMap = new TrackMap("case", "forwardNotFileCard")
                    .addMap(trackFrom)
                    .addMap("fileCardUrl", result.fileCardUrl);
            ImUtils.monitorUT("ImSendMonitor", trackMap);
        }
    }


    /**
     * Sends a bank image by URL alone: the same processed URL fills both URL fields, width, height
     * and size are 0, and the format is fixed to "png".
     */
    private static void forwardImageBySend(ImTarget target, String fileCardUrl, TrackFrom trackFrom) {
        ImMsgInfo msgInfo = new ImMsgInfo(trackFrom);
        String url = ImageUtil.processNetUrl(fileCardUrl);
        PaasImMessage message = PaasMessageFactory.createImageMessage(null, target, url, url, 0, 0,
                0L, "png", msgInfo.getExtra(), msgInfo.getLocalExtra());
        ImEngine.withAliId(target.getSelfAliId()).getImMessageService().sendMessage(message, null, trackFrom);
    }

    /**
     * Builds and sends an image message from a copied file URL, taking width, height and size from
     * the source's original data when present. The original data is also copied onto the new
     * message.
     */
    @VisibleForTesting
    public static void forwardImageBySendNew(ImTarget target, String fileCardUrl, Map<String, Object> originalData, TrackFrom trackFrom) {
        ImMsgInfo msgInfo = new ImMsgInfo(trackFrom);
        String url = ImageUtil.processNetUrl(fileCardUrl);
        int w = 0;
        int h = 0;
        long size = 0;
        // Each field is parsed from its String.valueOf form in its own try, so one bad field only
        // leaves that value at 0. For example, width "640", height "abc" and size 1024 give w=640,
        // h=0, size=1024.
        if (originalData != null) {
            try {
                if (originalData.get("width") != null) {
                    w = Integer.parseInt(String.valueOf(originalData.get("width")));
                }
            } catch (Exception e) {
                // ignore
            }
            try {

                if (originalData.get("height") != null) {
                    h = Integer.parseInt(String.valueOf(originalData.get("height")));
                }
            } catch (Exception e) {
                // ignore
            }
            try {

                if (originalData.get("size") != null) {
                    size = Long.parseLong(String.valueOf(originalData.get("size")));
                }
            } catch (Exception e) {
                // ignore
            }
        }
        PaasImMessage message = PaasMessageFactory.createImageMessage(null, target, url, url, w, h,
                size, "png", msgInfo.getExtra(), msgInfo.getLocalExtra());
        if (originalData != null) {
            PaasMessageUtils.setOriginalDataBySendMessage(message, originalData);
        }
        ImEngine.withAliId(target.getSelfAliId()).getImMessageService().sendMessage(message, null, trackFrom);
    }

    /**
     * Public entry for forwarding one message to one target. It marks the TrackFrom start, and
     * when the target aliId is valid but no cId is given, it creates the conversation
     * asynchronously before dispatching. Otherwise it dispatches right away with the given cId and
     * token.
     */
    public static void forwardMessageCompat(String selfAliId, String targetAliId, ImMessage source, @Nullable String cId,
                                            String chatToken, @Nullable TrackFrom trackFrom) {
        if (trackFrom == null) {
            trackFrom = new TrackFrom("forwardMessageCompat");
        } else {
            // An existing TrackFrom gets its start set rather than a node appended, unlike
            // forwardMsg and forwardCardMsg.
            trackFrom.setStart("forwardMessageCompat");
        }
        final TrackFrom finalTrackFrom = trackFrom;
        if (source == null) {
            // A null source throws in debug builds so the caller is found quickly; release builds
            // only toast and record the trace.
            if (ImLog.debug()) {
                throw new NullPointerException("forwardMessageCompat source null. trackFrom=" + finalTrackFrom);
            } else {
                toastSendFailed(selfAliId, finalTrackFrom, "source null");
                return;
            }
        }

        ImCallback<ImConversation> callback;
        // Both conditions are needed: a valid aliId to create a conversation with, and an empty
        // cId showing none exists yet. An invalid aliId goes to the else branch even without a
        // cId.
        if (ImUtils.hasAliId(targetAliId) && TextUtils.isEmpty(cId)) {
            callback = new ImCallback<ImConversation>() {
                @Override
                public void onError(Throwable throwable, String s) {
                    toastSendFailed(selfAliId, finalTrackFrom, "create_toCId_error:" + s);
                }

                @Override
                public void onSuccess(@Nullable ImConversation conversation) {
                    if (conversation == null || TextUtils.isEmpty(conversation.getId())) {
                        toastSendFailed(selfAliId, finalTrackFrom, "createConversation_failed. targetAliId=" + targetAliId);
                        return;
                    }
                    // The dispatch uses the new conversation's id and token instead of the
                    // caller's chatToken, and the trace records that a cId was created.
                    String toCId = conversation.getId();
                    String toChatToken = ChatTokenUtils.getChatTokenByConversation(conversation);
                    finalTrackFrom.addNode("createCId");
                    dispatchForwardMessage(selfAliId, targetAliId, toCId, source, toChatToken, finalTrackFrom);
                }
            };
            ChatCoreParam param = new ChatCoreParam.Builder()
                    .selfAliId(selfAliId)
                    .targetAliId(targetAliId)
                    .chatToken(chatToken)
                    .fromPage(trackFrom.getFromPage())
                    .fromBizType(trackFrom.from())
                    .build();
            ImEngine.withAliId(selfAliId).getImConversationService().createConversation(param, callback, trackFrom);
        } else {
            dispatchForwardMessage(selfAliId, targetAliId, cId, source, chatToken, finalTrackFrom);
        }
    }

    /**
     * Forwards a stored message to several targets. It loads the message by msgId and cId, clears
     * its quote, and sends business cards down the card path before any login check. For other
     * messages it checks login once per target and forwards each non-skipped target.
     */
    public static void forwardMsg(String msgId, String cId, ImUser self, List<ImTarget> users, TrackFrom trackFrom) {
        if (trackFrom == null) {
            trackFrom = new TrackFrom("forwardMsg");
        } else {
            trackFrom.addNode("forwardMsg");
        }
        final TrackFrom finalTrackFrom = trackFrom;

        String selfAliId = self.getAliId();
        ImMessage source = ImEngine.withAliId(selfAliId).getImMessageService().getMessage(msgId, cId);
        // 只清除引用部分
        if (source instanceof PaasImMessage) {
            // The quote is cleared on the loaded message object in place, so the forwarded copies
            // carry no quote.
            IcbuMessageExtraInfo extraInfo = HermesAtmUtils.getExtraInfo(source);
            if (extraInfo != null) {
                extraInfo.clearQuoteMessage();
            }
        }
        // Card messages return here, so the per-target login check and the monitor event below
        // never run for them.
        if (BusinessCardUtil.isBusinessCard(source)) {
            forwardCardMsg(source, self, users, finalTrackFrom);
            return;
        }

        // 检测登陆态
        for (int i = 0; i < users.size(); i++) {
            ImTarget target = users.get(i);
            // Login is checked again for every target; when it fails, each target gets its own
            // failure toast.
            boolean failed = HermesBizUtil.checkLoginFailedBeforeSendMsg(selfAliId);
            if (failed) {
                toastSendFailed(selfAliId, finalTrackFrom, "login failed");
            } else {
                // Targets skipped here continue before the monitor call, so with three logged-in
                // targets and one skipped, two are forwarded and two events are reported.
                if (ImSettingsUtils.checkAvoidSendImMessage(target.aliId)) {
                    continue;
                }
                forwardMessageCompat(selfAliId, target.aliId, source, target.getCId(), target.chatToken, finalTrackFrom);
            }
            ImUtils.monitorUT("ImSendForwardTextMsgMonitor",
                    new TrackMap("loginFailed", String.valueOf(failed)));
        }
    }

    /**
     * Reads a ForwardMessage and an aliIds list from the intent and forwards to those ids,
     * returning silently when any of them is missing or empty. Targets are built with no cId, so
     * each one with a valid aliId goes through conversation creation in forwardMessageCompat.
     */
    @Deprecated
    public static void forwardMsg(Intent intent) {
        if (intent == null) {
            return;
        }
        ForwardMessage forwardMessage = intent.getParcelableExtra("forwardMessage");
        if (forwardMessage == null) {
            return;
        }
        List<String> aliIds = intent.getStringArrayListExtra("aliIds");
        if (aliIds == null || aliIds.isEmpty()) {
            return;
        }
        List<ImTarget> users = new ArrayList<>(aliIds.size());
        for (String aliId : aliIds) {
            users.add(ImTarget.create(forwardMessage.selfAliId, aliId, null));
        }
        // The self user comes from the contact service of the sender named in the ForwardMessage,
        // and a fresh TrackFrom starts the trace.
        ImUser self = ImEngine.withAliId(forwardMessage.selfAliId).getImContactService().getSelfUser();
        forwardMsg(forwardMessage.srcMsgId, forwardMessage.srcCId, self, users, new TrackFrom("forwardMsg"));
    }

    private static void forwardTextBySend(ImTarget target, String content, TrackFrom trackFrom) {
        ImEngine.withAliId(target.getSelfAliId()).getImMessageService().sendText(content, target, new ImMsgInfo(trackFrom), null);
    }

    /**
     * Sends a video message built from the given metadata. Only the file URL passes through
     * processNetUrl; the preview URL is used as given, and original data is copied on when
     * non-null.
     */
    private static void forwardVideoBySend(ImTarget target, String previewUrl, String fileCardUrl, int width, int height,
                                           long duration, long size, Map<String, Object> originalData, TrackFrom trackFrom) {
        ImMsgInfo msgInfo = new ImMsgInfo(trackFrom);
        PaasImMessage message = PaasMessageFactory.createVideoMessage(null, target, previewUrl,
                ImageUtil.processNetUrl(fileCardUrl), width, height, duration, size, 0, msgInfo.getExtra(), msgInfo.getLocalExtra());
        if (originalData != null) {
            PaasMessageUtils.setOriginalDataBySendMessage(message, originalData);
        }
        ImEngine.withAliId(target.getSelfAliId()).getImMessageService().sendMessage(message, null, trackFrom);
    }

    /**
     * Shared failure sink for every forward path: it shows the generic send-failed toast and
     * reports ImSendMonitor with case forwardBizCard, the sender's login state, the error text and
     * the trace. The case name is the same for image, video, text and card failures.
     */
    public static void toastSendFailed(String selfAliId, TrackFrom trackFrom, String errInfo) {
        ToastHelper.show(SourcingBase.getInstance().getApplicationContext(), R.string.common_send_failed);
        TrackMap trackMap = new TrackMap("case", "forwardBizCard")
                .addMap("selfAliId", selfAliId)
                .addMap("isLogin", ImEngine.withAliId(selfAliId).getLoginService().isLogin())
                .addMap("errInfo", errInfo)
                .addMap(trackFrom);
        ImUtils.monitorUT("ImSendMonitor", trackMap);
    }
}
