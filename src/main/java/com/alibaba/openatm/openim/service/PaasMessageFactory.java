/*
 * Builds outgoing IM message objects for text, mention, image, video, audio, card, system and
 * cloud-file sends. Each builder fills a PaasImMessage twice: once with a local element that the
 * app can render, and once with an AIMMsgSendMessage from DTSendMessageBuilder for the send path.
 * The IcbuMessageExtraInfo carries the biz type, chat token and optional node ids, and it goes
 * onto the element. Its map form, together with any local extras, is merged into the send message.
 * Cloud and URL-based entry points parse their input into card parameters or media sizes, then
 * delegate to these builders, so every path ends in one of them.
 */
package com.alibaba.openatm.openim.service;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.dingpaas.aim.AIMMsgSendMessage;
import com.alibaba.hermes.im.util.MessageBizType;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.MessageCompat;
import com.alibaba.openatm.openim.factory.DTSendMessageBuilder;
import com.alibaba.openatm.openim.model.AtmAudioMessageElement;
import com.alibaba.openatm.openim.model.AtmImageMessageElement;
import com.alibaba.openatm.openim.model.AtmMessageElement;
import com.alibaba.openatm.openim.model.AtmStructMessageElement;
import com.alibaba.openatm.openim.model.AtmVideoMessageElement;
import com.alibaba.openatm.openim.model.IMsgStructElement;
import com.alibaba.openatm.openim.model.MsgStructContent;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.model.WxImSystemMessageElement;
import com.alibaba.openatm.service.MessageFactory;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.MessageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public class PaasMessageFactory {

    private PaasMessageFactory() {
    }


    /**
     * Merges the serialized extra info into the send message's extension and the local-only map
     * into localExtension; either argument may be null and is then skipped. When extension is
     * still null, the given map object itself becomes the extension, while localExtra is always
     * copied into a new HashMap first. On a key already present, putAll lets the incoming value
     * overwrite the existing one.
     */
    private static void addExtraToSendMessage(AIMMsgSendMessage sendMessage, HashMap<String,String> messageExtra,Map<String, String> localExtra){
        if(messageExtra != null){
            if(sendMessage.extension == null){
                sendMessage.extension = messageExtra;
            }else{
                sendMessage.extension.putAll(messageExtra);
            }
        }
        if(localExtra != null){
            if(sendMessage.localExtension == null){
                sendMessage.localExtension =new HashMap<>(localExtra);
            }else{
                sendMessage.localExtension.putAll(localExtra);
            }
        }
    }

    /**
     * Builds a structured mention message: the element list is wrapped in a version-tagged
     * MsgStructContent that is shared by the local element and the send message. Unlike most
     * builders here, it copies no chat token from the target.
     */
    public static PaasImMessage createAtMessage(ImUser author, ImTarget imTarget, List<IMsgStructElement> msgStructElements, @Nullable IcbuMessageExtraInfo extraInfo, Map<String, String> localExtra) {
        MessageFactory.checkTarget(imTarget);
        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        // A null extraInfo was replaced above, so the biz type is always written into a real
        // object, and that same object is serialized later.
        extraInfo.getBasicMessageInfo().editor().setBizType(100015L);
        PaasImMessage message = new PaasImMessage();
        MsgStructContent content = new MsgStructContent("1.0.0",msgStructElements);
        AtmStructMessageElement messageElement = new AtmStructMessageElement();
        messageElement.setMsgStructContent(content);
        messageElement.setExtraInfo(extraInfo);
        messageElement.setLocalExtra(localExtra);
        message.setMessageElement(messageElement);
        message.setAuthor(author);
        message.setConversationId(imTarget.conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());
        AIMMsgSendMessage sendMessage =
                DTSendMessageBuilder.createAtSendTextMessage(imTarget.conversationId,
                        MessageFactory.buildReceivers(imTarget), content);
        // Must run after the biz type is set, because toMap() snapshots the extra info at this
        // point into the send message's extension.
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),localExtra);
        message.setSendMessage(sendMessage);
        return message;
    }

    /**
     * Builds a voice message from a local file path; duration, size and MIME type go to both the
     * local element and the send message. No local extras are attached on this path.
     */
    public static PaasImMessage createAudioMessage(ImUser author, ImTarget imTarget,String filePath, int duration,long fileSize,String mimeType, IcbuMessageExtraInfo extraInfo) {
        MessageFactory.checkTarget(imTarget);
        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        // Sets the chat token before the biz type. Both edits must happen before toMap() below, or
        // the send message would miss them.
        setChatTokenToBasicMessageInfo(imTarget.chatToken,extraInfo);
        extraInfo.getBasicMessageInfo().editor().setBizType(4L);
        PaasImMessage message = new PaasImMessage();
        message.setAuthor(author);
        message.setConversationId(imTarget.conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());
        AtmAudioMessageElement atmAudioMessageElement = new AtmAudioMessageElement(filePath,fileSize,duration,mimeType);
        message.setMessageElement(atmAudioMessageElement);
        atmAudioMessageElement.setExtraInfo(extraInfo);
        final AIMMsgSendMessage sendMessage = DTSendMessageBuilder.createSendAudioMessage(imTarget.conversationId,
                MessageFactory.buildReceivers(imTarget), filePath, duration,fileSize,mimeType);
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),null);
        message.setSendMessage(sendMessage);
        return message;
    }

    /**
     * Builds a card message: the element keeps the raw content string, while the wire payload is a
     * custom message whose body is JSON holding the card type and its params. The card type also
     * picks the biz type and, when one exists, a message scene.
     */
    public static PaasImMessage createCardMessage(ImUser author, ImTarget imTarget,String content,int cardType,Map<String,String>params,@Nullable IcbuMessageExtraInfo extraInfo, Map<String, String> localExtra) {
        MessageFactory.checkTarget(imTarget);
        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        setChatTokenToBasicMessageInfo(imTarget.chatToken,extraInfo);
        extraInfo.getBasicMessageInfo().editor().setBizType(MessageBizType.cardType2BizType(cardType));
        String messageScene = MessageBizType.cardType2MessageScene(cardType);
        // A null scene leaves any scene already in the caller's extra info untouched.
        if (messageScene != null) {
            extraInfo.getBasicMessageInfo().editor().setMessageScene(messageScene);
        }
        AtmMessageElement messageElement = new AtmMessageElement(content);
        messageElement.setExtraInfo(extraInfo);
        messageElement.setCardType(cardType);
        messageElement.setLocalExtra(localExtra);
        PaasImMessage message = new PaasImMessage();
        message.setAuthor(author);
        message.setConversationId(imTarget.conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());
        message.setMessageElement(messageElement);

        // 构造自定义消息发送的卡片类型和卡片参数
        HashMap<String, Object> hashMap = new HashMap<>(2);
        // Serialized body has the shape {"cardType":<int>,"params":{...}}; a null params map is
        // stored as a null value.
        hashMap.put("cardType", cardType);

        try {
            hashMap.put("params", params);
        } catch (Exception e) {
        }
        String contentStr;
        try {
            contentStr = JsonMapper.getJsonString(hashMap);
        } catch (Exception e) {
            // If serialization fails, the card is still sent, with an empty body, so the local
            // element remains the only carrier of the params.
            contentStr = "";
        }
        final AIMMsgSendMessage sendMessage = DTSendMessageBuilder.createSendCustomMessage(imTarget.conversationId,
                MessageFactory.buildReceivers(imTarget),
                10010, "", contentStr, "Card", "", null);
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),localExtra);
        message.setSendMessage(sendMessage);
        return message;
    }


    /**
     * Turns a cloud-file upload result into a card message, using the file card URL as content.
     * Params are built from the result's fields first; query parameters of the URL are then added
     * on top and overwrite same-named keys. For example, a URL ending in ?name=b&sign=x replaces
     * the name taken from the result with b and drops sign.
     */
    public static ImMessage createCardMessageByCloud(ImUser author, ImTarget imTarget, SendCloudResult cloudResult, @Nullable IcbuMessageExtraInfo extraInfo, Map<String, String>localExtra){
        MessageFactory.checkTarget(imTarget);
        String url = cloudResult.fileCardUrl;
        int cardType = cloudResult.getCardType();
        Map<String, String> params = new HashMap<>();
        // 卡片类型 12 额外携带跳转地址
        if (cardType == 12) {
            // Only card type 12 carries the redirect URL as a "url" param; other types never get
            // that key.
            params.put("url", cloudResult.redirectFileUrl);
        }
        params.put("name", cloudResult.name);
        params.put("size", String.valueOf(cloudResult.size));
        params.put("thumbnailUrl", cloudResult.thumbnailUrl);
        // downloadUrl is always sent as an empty string on this path.
        params.put("downloadUrl", "");
        try {
            // A parse failure is swallowed: the fields from the result and any query keys read
            // before the failure are kept, and the card is still built.
            Uri fileUri = Uri.parse(url);
            Set<String> keys = fileUri.getQueryParameterNames();
            for (String key : keys) {
                // 这几个是系统字段，过滤掉。
                if ("type".equals(key) || "from".equals(key) || "to".equals(key) || "sign".equals(key)) {
                    continue;
                }
                String value = fileUri.getQueryParameter(key);
                params.put(key, value);
            }
        } catch (Exception e) {
        }
        return createCardMessage(author,imTarget,url,cardType,params,extraInfo,localExtra);
    }

    // 根据云文件发送结果生成对应的消息
    public static PaasImMessage createCloudFileMessage(ImUser author, ImTarget imTarget,SendCloudResult cloudResult, @Nullable TrackFrom trackFrom){
        MessageFactory.checkTarget(imTarget);
        Map<String, Object> cloudMessageMap = cloudResult.getCloudMessageMap();
        String fileType = (String) cloudMessageMap.get("fileType");
        if(ImLog.debug()) ImLog.dMsg("PaaSMessageFactory","createCloudFileMessage type=" + fileType);
        if ("image".equals(fileType)) {
            // 图片
            String fileUrl = (String) cloudMessageMap.get("redirectFileUrl");
            String previewUrl = (String) cloudMessageMap.get("thumbnailUrl");
            String mimeType = (String) cloudMessageMap.get("mimeType");
            int width = (int) cloudMessageMap.get("width");
            int height = (int) cloudMessageMap.get("height");
            long size = (long) cloudMessageMap.get("size");
            // 宽高缺失时，从 content 链接的参数中解析
            if (width <= 0 || height <= 0) {
                try {
                    String contentUrl = (String) cloudMessageMap.get("content");
                    Uri uri = Uri.parse(contentUrl);
                    String widthStr = uri.getQueryParameter("picWidth");
                    String heightStr = uri.getQueryParameter("picHeight");
                    if (ImUtils.isDigitsOnly(widthStr)) {
                        width = Integer.parseInt(widthStr);
                    }
                    if (ImUtils.isDigitsOnly(heightStr)) {
                        height = Integer.parseInt(heightStr);
                    }
                } catch (Exception e) {
                }
            }
            // 默认宽高，兼容下
            if (width <= 0) {
                width = 200;
            }
            if (height <= 0) {
                height = 200;
            }
            // The node ids from the upload result are written into a default extra info built from
            // trackFrom; localExtra is null on every cloud path.
            return PaasMessageFactory.createImageMessage(author, imTarget, fileUrl, previewUrl, width, height, size, mimeType,
                    setNodeIdToBasicMessageInfoExtParams(cloudResult,MessageUtils.buildMsgExtInfoDefault(trackFrom)), null);
        } else if ("video".equals(fileType)) {
            // 视频
            String videoUrl = (String) cloudMessageMap.get("redirectFileUrl");
            String previewUrl = (String) cloudMessageMap.get("thumbnailUrl");
            // The redirect URL serves as the play URL. The video branch has no size fallback, so
            // width and height pass through as given and only negatives are clamped later.
            String playUrl = videoUrl;
            int width = (int) cloudMessageMap.get("width");
            int height = (int) cloudMessageMap.get("height");
            int duration = (int) cloudMessageMap.get("duration");
            long size = (long) cloudMessageMap.get("size");
            // The 1 is passed as the fileType argument, which createVideoMessage accepts but does
            // not read.
            return PaasMessageFactory.createVideoMessage(
                    author, imTarget, previewUrl, playUrl, width, height, duration, size, 1,
                    setNodeIdToBasicMessageInfoExtParams(cloudResult,MessageUtils.buildMsgExtInfoDefault(trackFrom)), null);
        }  else if ("file".equals(fileType)) {
            // 文件
            int cardType = (int) cloudMessageMap.get("cardType");
            // A zero or negative card type falls through to the text fallback below, so the file
            // is sent as its content link.
            if (cardType > 0) {
                // 文件卡
                String cardUrl = (String) cloudMessageMap.get("content");
                Map<String, String> params = ImUtils.buildSendCardParams(cardUrl);
                return PaasMessageFactory.createCardMessage(author, imTarget, cardUrl, cardType, params,setNodeIdToBasicMessageInfoExtParams(cloudResult,MessageUtils.buildMsgExtInfoDefault(trackFrom)), null);
            }
        }
        // The fallback path carries neither node ids nor trackFrom data, because it passes a null
        // extra info.
        return PaasMessageFactory.createTextMessage(author,imTarget,(String)cloudMessageMap.get("content"),null,null);
    }


    /**
     * Builds an image message. Negative sizes are clamped to 0 before use, so both the element and
     * the send message get the same non-negative values.
     */
    public static PaasImMessage createImageMessage(ImUser author, ImTarget imTarget, String filePath, String previewPath, int width, int height, long fileSize, String mimeType,IcbuMessageExtraInfo extraInfo, Map<String, String> localExtra) {
        MessageFactory.checkTarget(imTarget);
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        setChatTokenToBasicMessageInfo(imTarget.chatToken,extraInfo);
        extraInfo.getBasicMessageInfo().editor().setBizType(60L);
        PaasImMessage message = new PaasImMessage();
        message.setAuthor(author);
        message.setConversationId(imTarget.conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());

        AtmImageMessageElement atmImageMessageElement = new AtmImageMessageElement();
        // The send message is built from the clamped sizes and the raw paths; the element's image
        // URL is chosen separately below.
        final AIMMsgSendMessage sendMessage = DTSendMessageBuilder.createSendImageMessage(imTarget.conversationId,
                MessageFactory.buildReceivers(imTarget),
                filePath, previewPath, width, height, fileSize, mimeType);
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),localExtra);
        atmImageMessageElement.setWidth(width);
        atmImageMessageElement.setHeight(height);
        atmImageMessageElement.setFileSize(fileSize);
        atmImageMessageElement.setType(ImMessageElement.MessageType._TYPE_IMAGE);
        atmImageMessageElement.setMimeType(mimeType);
        atmImageMessageElement.setExtraInfo(extraInfo);
        atmImageMessageElement.setImagePreviewUrl(previewPath);
        // An empty file path makes the element show the preview path as its main image, so the
        // element always has some URL when either path is set.
        if(!TextUtils.isEmpty(filePath)){
            atmImageMessageElement.setImageUrl(filePath);
        }else{
            atmImageMessageElement.setImageUrl(previewPath);
        }
        message.setMessageElement(atmImageMessageElement);
        message.setSendMessage(sendMessage);
        return message;
    }

    /**
     * Reuses the text builder with the file path as the text body and flags the result as local.
     * MessageFactory.checkTarget still runs, inside that text builder.
     */
    public static PaasImMessage createLocalFileMessage(ImUser author, ImTarget target,
                                                       String filePath, Map<String, String> localExtra) {
        PaasImMessage message = createTextMessage(author, target, filePath, null, localExtra);
        message.setLocalMsg(true);
        return message;
    }

    /**
     * Builds a system text message straight from a conversation id, with no target check and null
     * receivers. extraInfo must be non-null, because its toMap() is called without a guard.
     */
    public static PaasImMessage createSystemTextMessage(ImUser author, String conversationId, String content, IcbuMessageExtraInfo extraInfo, Map<String, String> localExtra) {
        AtmMessageElement atmMessageElement = new WxImSystemMessageElement();
        atmMessageElement.setContent(content);
        atmMessageElement.setExtraInfo(extraInfo);
        atmMessageElement.setLocalExtra(localExtra);
        PaasImMessage message = new PaasImMessage();
        message.setAuthor(author);
        message.setConversationId(conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());
        message.setMessageElement(atmMessageElement);
        final AIMMsgSendMessage sendMessage = DTSendMessageBuilder.createSendTextMessage(conversationId,
                null, content);
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),localExtra);
        message.setSendMessage(sendMessage);
        return message;
    }

    /**
     * Legacy entry point: it records a monitor event with the author and ids, then builds an
     * ImTarget from the raw ids and delegates. author must be non-null, because its ali id is read
     * for the event.
     */
    @Deprecated
    public static PaasImMessage createTextMessage(final ImUser author, final String cid, String selfAliId, String targetAliId,
                                                  final String text, final IcbuMessageExtraInfo extraInfo, final boolean isLocalMsg) {
        ImUtils.monitorUT("CreateTextMessageOldV870Monitor",new TrackMap().addMap("authorId",author.getAliId()).addMap("selfAliId",selfAliId).addMap("cId",cid));
        final PaasImMessage message = createTextMessage(author, ImTarget.create(selfAliId, targetAliId, cid), text, extraInfo,null);
        message.setLocalMsg(isLocalMsg);
        return message;
    }

    /**
     * Builds a video message. imagePath is the preview and filePath the video; unlike the other
     * builders, it skips the target check.
     */
    public static PaasImMessage createVideoMessage(ImUser author, ImTarget imTarget, String imagePath,String filePath, int width, int height, long duration,
                                                   long size, int fileType, IcbuMessageExtraInfo extraInfo, Map<String, String> localExtra) {
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }

        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        setChatTokenToBasicMessageInfo(imTarget.chatToken,extraInfo);
        extraInfo.getBasicMessageInfo().editor().setBizType(62L);
        PaasImMessage message = new PaasImMessage();
        message.setAuthor(author);
        message.setConversationId(imTarget.conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());
        AtmVideoMessageElement videoMessage = new AtmVideoMessageElement();
        final AIMMsgSendMessage sendMessage = DTSendMessageBuilder.createSendVideoMessage(imTarget.conversationId,
                MessageFactory.buildReceivers(imTarget),
                filePath,(int) duration,width,height,size,imagePath);
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),localExtra);
        videoMessage.setDuration(duration);
        videoMessage.setWidth(width);
        videoMessage.setHeight(height);
        videoMessage.setType(ImMessageElement.MessageType._TYPE_VIDEO);
        videoMessage.setSize(size);
        videoMessage.setPreviewUrl(imagePath);
        videoMessage.setContent(filePath);
        videoMessage.setExtraInfo(extraInfo);

        message.setMessageElement(videoMessage);
        message.setSendMessage(sendMessage);
        return message;
    }

    /**
     * Copies the target's chat token into the extra info only when the token is non-empty and no
     * token is already set, so a token the caller supplied is kept.
     */
    private static void setChatTokenToBasicMessageInfo(String chatToken, @Nullable IcbuMessageExtraInfo extraInfo) {
        if(!TextUtils.isEmpty(chatToken)){
            if(extraInfo == null){
                extraInfo = IcbuMessageExtraInfo.newInstance();
            }
            if(TextUtils.isEmpty(extraInfo.getBasicMessageInfo().getChatToken())){
                extraInfo.getBasicMessageInfo().editor().setChatToken(chatToken);
            }
        }
    }

    /**
     * Writes the upload's node id and parent node id into the ext params. A null result returns
     * extraInfo unchanged, possibly null, which the media and card builders then replace with a
     * fresh instance.
     */
    private static IcbuMessageExtraInfo setNodeIdToBasicMessageInfoExtParams(SendCloudResult sendCloudResult,@Nullable IcbuMessageExtraInfo extraInfo) {
        if(sendCloudResult != null){
            if(extraInfo == null){
                extraInfo = IcbuMessageExtraInfo.newInstance();
            }
            extraInfo.getBasicMessageInfo().getExtParams().editor().setNodeId(sendCloudResult.nodeId);
            extraInfo.getBasicMessageInfo().getExtParams().editor().setParentNodeId(sendCloudResult.parentNodeId);
        }
        return extraInfo;
    }

    /**
     * Author-less shortcut to the main text builder; it adds only the local flag.
     */
    public static PaasImMessage createTextMessage(ImTarget target, String content,boolean isLocal) {
        PaasImMessage message = createTextMessage(null,target,content,null,null);
        message.setLocalMsg(isLocal);
        return message;
    }

    /**
     * Core text builder; author may be null. The same extraInfo object goes onto the element and,
     * serialized, onto the send message, so later edits to the object do not reach the already
     * built send message.
     */
    public static PaasImMessage createTextMessage(@Nullable  ImUser author, ImTarget imTarget, String text, @Nullable IcbuMessageExtraInfo extraInfo, @Nullable Map<String, String> localExtra) {
        MessageFactory.checkTarget(imTarget);
        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        setChatTokenToBasicMessageInfo(imTarget.chatToken,extraInfo);

        extraInfo.getBasicMessageInfo().editor().setBizType(1L);
        AtmMessageElement atmMessageElement = new AtmMessageElement(text);
        atmMessageElement.setExtraInfo(extraInfo);
        atmMessageElement.setLocalExtra(localExtra);
        PaasImMessage message = new PaasImMessage();
        message.setAuthor(author);
        message.setConversationId(imTarget.conversationId);
        message.setSendTimeInMillisecond(System.currentTimeMillis());
        message.setMessageElement(atmMessageElement);
        final AIMMsgSendMessage sendMessage = DTSendMessageBuilder.createSendTextMessage(imTarget.conversationId,
                MessageFactory.buildReceivers(imTarget),
                text);
        addExtraToSendMessage(sendMessage,extraInfo.toMap(),localExtra);
        message.setSendMessage(sendMessage);
        return message;
    }


    /**
     * Asynchronous variant for when no conversation id is known yet: it creates or looks up the
     * conversation, then delivers a ready message through the callback. With a null callback,
     * nothing happens at all, not even the conversation request.
     */
    public static void createTextMessage(final ImTarget imTarget,final String text, final ImCallback<MessageCompat> imCallback, final TrackFrom trackFrom){
        if (imCallback == null) {
            return;
        }
        if (imTarget == null
                || TextUtils.isEmpty(imTarget.getSelfAliId())) {
            // In debug builds, missing ids throw at once instead of reporting; release builds
            // report "ArgsEmpty" through the callback.
            if (ImLog.debug()) {
                throw new IllegalArgumentException("Args must not be empty. target=" + imTarget + ",trackFrom=" + trackFrom);
            }
            imCallback.onError(new ImException("ArgsEmpty"), "ArgsEmpty");
            return;
        }
        if (TextUtils.isEmpty(imTarget.getTargetAliId())) {
            if (ImLog.debug()) {
                throw new IllegalArgumentException("Args must not be empty. target=" + imTarget + ",trackFrom=" + trackFrom);
            }
            imCallback.onError(new ImException("ArgsEmpty"), "ArgsEmpty");
            return;
        }
        ChatCoreParam chatCoreParam = new ChatCoreParam.Builder().selfAliId(imTarget.getSelfAliId()).targetAliId(imTarget.aliId)
                .chatToken(imTarget.chatToken).build();
        ImEngine.withAliId(imTarget.getSelfAliId()).getImConversationService().createConversation(chatCoreParam, new ImCallback<ImConversation>() {
            @Override
            public void onError(Throwable exception, String detail) {
                imCallback.onError(exception,detail);
            }

            @Override
            public void onSuccess(@Nullable ImConversation conversation) {
                // A success without a usable id is turned into an error, so onSuccess is only
                // forwarded with a non-empty conversation id.
                if(conversation == null || TextUtils.isEmpty(conversation.getId())){
                    imCallback.onError(new ImException("createConversationError"), "createConversationError");
                    return;
                }
                String conversationId = conversation.getId();
                // Mutates the caller's target so that the conversation id is set on it before the
                // text builder copies it into the message.
                imTarget.setCId(conversationId);
                PaasImMessage message = createTextMessage(null,imTarget,text,null,null);
                imCallback.onSuccess(new MessageCompat(message,conversationId));
            }
        },trackFrom);
    }

    /**
     * Builds a card from a card URL: the "type" query parameter gives the card type and the
     * remaining query parameters, minus type/from/to/sign, become params. For example,
     * ...?type=5&name=a&sign=x yields card type 5 and params {name=a}.
     */
    public static PaasImMessage createCardMessage(final ImUser author, final ImTarget imTarget, final String cardUrl,
                                                  final IcbuMessageExtraInfo extraInfo, final @Nullable Map<String, String> localExtra, final boolean isLocal) {
        MessageFactory.checkTarget(imTarget);

        Map<String, String> params = new HashMap<>();
        int cardType = 0;

        try {
            Uri fileUri = Uri.parse(cardUrl);
            // A missing or non-numeric type throws here, before any params are collected, so the
            // card goes out with type 0 and empty params.
            cardType = Integer.parseInt(fileUri.getQueryParameter("type"));

            Set<String> keys = fileUri.getQueryParameterNames();
            for (String key : keys) {
                // 这几个是系统字段，过滤掉。
                if ("type".equals(key) || "from".equals(key) || "to".equals(key) || "sign".equals(key)) {
                    continue;
                }
                String value = fileUri.getQueryParameter(key);
                params.put(key, value);
            }
        } catch (Exception e) {
            // Debug builds turn the parse failure into an exception; release builds only report a
            // monitor event and continue with the defaults.
            if (ImLog.debug()) {
                throw new IllegalArgumentException("createCardMessage error=" + e.getMessage() + ",cardUrl=" + cardUrl + ",target=" + imTarget);
            }
            ImUtils.monitorUT("createCardMsgErrorMonitor",new TrackMap("error",e.getMessage()));
        }

        // The explicit local flag is applied after the shared card builder has finished.
        PaasImMessage message = createCardMessage(author, imTarget, cardUrl, cardType, params, extraInfo, localExtra);
        message.setLocalMsg(isLocal);
        return message;

    }
}
