/*
 * Converts messages from the AIM SDK into the app's ImMessage model, and reads or writes the JSON
 * payload that custom content carries as UTF-8 bytes. The payload getters parse that JSON into
 * maps. Text content is rewrapped as a TextMsgBody map, so callers get the same map shape for both
 * kinds, and the setters serialize maps back into the bytes. convertMessageByAIM builds a
 * PaasImMessage from ids, times, author and statuses, then picks an element converter by recall
 * state and custom type code. Other helpers work out the peer's id from the sender, the receivers
 * or the conversation id, and build search models; every member is static and no state is kept
 * between calls.
 */
package com.alibaba.openatm.openim.factory;

import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgContent;
import com.alibaba.dingpaas.aim.AIMMsgContentType;
import com.alibaba.dingpaas.aim.AIMMsgCustomContent;
import com.alibaba.dingpaas.aim.AIMMsgRecallType;
import com.alibaba.dingpaas.aim.AIMMsgSendMessage;
import com.alibaba.dingpaas.aim.AIMMsgSendStatus;
import com.alibaba.im.common.message.model.newmsgbody.NewImageMsgBody;
import com.alibaba.im.common.message.model.newmsgbody.NewVideoMsgBody;
import com.alibaba.im.common.message.model.newmsgbody.TextMsgBody;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.newcontact.db.dao.NContact;
import com.alibaba.openatm.PaasOriginalMsgType;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImSearchMessageModel;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.model.AtmAudioMessageElement;
import com.alibaba.openatm.openim.model.AtmImageMessageElement;
import com.alibaba.openatm.openim.model.AtmMessageElement;
import com.alibaba.openatm.openim.model.AtmStructMessageElement;
import com.alibaba.openatm.openim.model.AtmVideoMessageElement;
import com.alibaba.openatm.openim.model.MsgStructContent;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.service.AtDataParserManager;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.LocalSystemAction;
import com.alibaba.openatm.util.MapUtils;
import com.alibaba.openatm.util.ValueUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @brief 消息工具类
 */
public class PaasMessageUtils {

    /**
     * Used only by convertAtMessage's error log; the other log calls pass the class name as a
     * literal.
     */
    private static final String TAG = "PaasMessageUtils";

    /**
     * Only a PaasImMessage wraps an AIMMessage, so any other ImMessage implementation, or null
     * (instanceof is false for null), yields null.
     */
    @Nullable
    public static Map<String, Object> getOriginalData(ImMessage imMessage) {
        if (imMessage instanceof PaasImMessage) {
            AIMMessage aimMessage = ((PaasImMessage)imMessage).getMessage();
            return getOriginalData(aimMessage);
        } else {
            return null;
        }
    }

    /**
     * Replaces the custom payload in place with the map serialized as UTF-8 JSON. A message
     * without custom content is left as it is. Any exception, such as null content or a
     * serialization failure, is swallowed and logged only when ImLog.debug() is on.
     */
    public static void setOriginalData(AIMMessage msg, Map<String, Object> map) {
        try {
            AIMMsgCustomContent customContent = msg.getContent().getCustomContent();
            if (customContent == null) {
                return;
            }
            customContent.binaryData = JsonMapper.getJsonString(map).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg("PaasMessageUtils", "setOriginalData error=" + e.getMessage());
            }
        }
    }

    /**
     * String-valued variant of setOriginalData, with the same no-op case for missing custom
     * content and the same debug-only logging on failure.
     */
    public static void setOriginalDataWithString(AIMMessage msg, Map<String, String> map) {
        try {
            AIMMsgCustomContent customContent = msg.getContent().getCustomContent();
            if (customContent == null) {
                return;
            }
            customContent.binaryData = JsonMapper.getJsonString(map).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg("PaasMessageUtils", "setOriginalData error=" + e.getMessage());
            }
        }
    }
    /**
     * Reads the outgoing send form held by a PaasImMessage, not its received AIMMessage; any other
     * ImMessage yields null.
     */
    @Nullable
    public static Map<String, Object> getOriginalDataBySendMessage(ImMessage imMessage) {
        if (imMessage instanceof PaasImMessage) {
            AIMMsgSendMessage aimSendMessage = ((PaasImMessage)imMessage).getSendMessage();
            return getOriginalDataBySendMessage(aimSendMessage);
        }
        return null;
    }

    /**
     * Mirrors getOriginalData(AIMMessage) for a send message. Custom content is parsed from its
     * UTF-8 JSON bytes, text content becomes a TextMsgBody map, and every other content type
     * yields null. For a non-null send message it expects getContent() to be non-null.
     */
    @Nullable
    public static Map<String, Object> getOriginalDataBySendMessage(AIMMsgSendMessage aimSendMessage) {
        if (null == aimSendMessage) {
            return null;
        }
        AIMMsgContent content = aimSendMessage.getContent();
        if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_CUSTOM) {
            /**
             * 自定义消息体
             */
            return MapUtils.jsonStrToObjMap(new String(content.getCustomContent().binaryData, StandardCharsets.UTF_8));
        } else if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_TEXT) {
            //转换成自定义类型
            TextMsgBody textMsgBody = new TextMsgBody(new HashMap());
            // The text goes into a fresh empty map, so the returned map holds only what
            // TextMsgBody writes for the text.
            textMsgBody.setText(content.getTextContent().getText());
            return textMsgBody.getOriginData();
        }
        return null;
    }

    /**
     * Writes into the send message of a PaasImMessage and does nothing for other ImMessage types
     * or when that message has no custom content. Exceptions, including a null send message, end
     * in the debug-only log.
     */
    public static void setOriginalDataBySendMessage(ImMessage imMessage, Map<String, Object> map) {
        try {
            if (imMessage instanceof PaasImMessage) {
                AIMMsgSendMessage aimMessage = ((PaasImMessage) imMessage).getSendMessage();
                AIMMsgCustomContent customContent = aimMessage.getContent().getCustomContent();
                if (customContent == null) {
                    return;
                }
                customContent.binaryData = JsonMapper.getJsonString(map).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.eMsg("PaasMessageUtils", "setOriginalData error=" + e.getMessage());
            }
        }
    }
    /**
     * Expects getContent() to be non-null for a non-null message. Custom payload bytes are decoded
     * as UTF-8 JSON, and text is rewrapped as a TextMsgBody map so that getters such as
     * getMediaMessageUrl work on one map shape.
     */
    @Nullable
    public static Map<String, Object> getOriginalData(AIMMessage aimMessage) {
        if (aimMessage == null) {
            return null;
        }
        AIMMsgContent content = aimMessage.getContent();
        if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_CUSTOM) {
            /**
             * 自定义消息体
             */
            return MapUtils.jsonStrToObjMap(new String(content.getCustomContent().binaryData, StandardCharsets.UTF_8));
        } else if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_TEXT) {
            //转换成自定义类型，
            TextMsgBody textMsgBody = new TextMsgBody(new HashMap());
            textMsgBody.setText(content.getTextContent().getText());
            return textMsgBody.getOriginData();
        }
        return null;
    }

    /**
     * Uses the "fileId" key and falls back to "md5" only when fileId is absent or null.
     * String.valueOf turns a missing value into the text "null", not Java null; for example
     * {"md5":"ab12"} gives "ab12" and {} gives "null".
     */
    @Nullable
    public static String getMediaMessageFileId(ImMessage imMessage) {
        Map<String, Object> map = getOriginalData(imMessage);
        if (map == null)
            return null;
        String key = map.get("fileId") == null ? "md5": "fileId";
        return String.valueOf(map.get(key));
    }

    /**
     * As with the file id, a payload without "url" returns the string "null"; only a missing
     * payload gives Java null.
     */
    @Nullable
    public static String getMediaMessageUrl(ImMessage imMessage) {
        Map<String, Object> map = getOriginalData(imMessage);
        if (map == null)
            return null;
        return String.valueOf(map.get("url"));
    }

    /**
     * Never returns null. A missing payload or a missing params key gives "", and a nested map
     * value gives its toString form.
     */
    @NonNull
    public static String getCardParams(@NonNull ImMessage imMessage) {
        Map<String, Object> map = getOriginalData(imMessage);
        Object params = map != null ? map.get("params") : null;
        return params != null ? String.valueOf(params) : "";
    }

    /**
     * Flattens a nested params map into string keys and string values and drops null values.
     * Non-map params give an empty map; for example {"params":{"id":12,"x":null}} gives
     * {"id":"12"}.
     */
    @NonNull
    public static Map<String, String> getCardParamsMap(@NonNull ImMessage imMessage) {
        Map<String, String> result = new HashMap<>();
        Map<String, Object> map = getOriginalData(imMessage);
        Object params = map != null ? map.get("params") : null;
        if (params instanceof Map) {
            Map paramMap = (Map) params;
            for (Object key : paramMap.keySet()) {
                Object value = paramMap.get(key);
                if (value != null) {
                    result.put(String.valueOf(key), String.valueOf(value));
                }
            }
        }
        return result;
    }

    // 原始消息类型 -> 业务消息类型
    public static int getPaasMsgType(AIMMessage aimMessage) {
        // Text (1) and the custom codes 10010 and 10011 keep their values, while 7, 8 and 9 are
        // remapped to 60, 4 and 62. Every other code becomes 101, including the -1 that getMsgType
        // returns for a null message or for content that is neither text nor custom.
        int msgType = getMsgType(aimMessage);
        switch (msgType) {
            case 1:
                return 1;
            case 7:
                return 60;
            case 8:
                return 4;
            case 9:
                return 62;
            case 10010:
                return 10010;
            case 10011:
                return 10011;
            default:
                return 101;
        }
    }

    /**
     * Any ImMessage that is not a PaasImMessage, or null, gives -1.
     */
    @PaasOriginalMsgType
    public static int getImMessageType(ImMessage imMessage) {
        if (imMessage instanceof PaasImMessage) {
            return getMsgType(((PaasImMessage)imMessage).getMessage());
        }
        return -1;
    }

    /**
     * Text content reports 1, and custom content reports its own type field as stored in the
     * message, for example 7 or 10011. A null message or another content type gives -1.
     */
    @PaasOriginalMsgType
    public static int getMsgType(AIMMessage aimMessage) {
        if (aimMessage != null) {
            AIMMsgContent content = aimMessage.getContent();
            if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_TEXT) {
                return 1;
            } else if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_CUSTOM) {
                return content.getCustomContent().getType();
            }
        }
        return -1;
    }

    public static ImMessage convertMessageByAIM(String selfAliId, AIMMessage aimMessage) {
        AIMMessage aimMsg = aimMessage;
        // isSending is true only when the status is SEND_STATUS_SENDING; a null message gives
        // false, and the full overload then returns null.
        boolean isSending = (aimMsg != null && aimMessage.getStatus() == AIMMsgSendStatus.SEND_STATUS_SENDING);
        return convertMessageByAIM(selfAliId, aimMessage, null, isSending);
    }

    /**
     * Same as the two-argument form, but with a caller-supplied sender; a null sender is rebuilt
     * from the message inside the full overload.
     */
    public static ImMessage convertMessageByAIM(String selfAliId, AIMMessage aimMessage, ImUser sender) {
        AIMMessage aimMsg = aimMessage;
        boolean isSending = (aimMsg != null && aimMessage.getStatus() == AIMMsgSendStatus.SEND_STATUS_SENDING);
        return convertMessageByAIM(selfAliId, aimMessage, sender, isSending);
    }
    /**
     * Returns null only for a null message. When isSending is true, the message's own read and
     * send state is ignored so the item shows as unread and in progress.
     */
    @Nullable
    public static ImMessage convertMessageByAIM(String selfAliId, AIMMessage aimMessage, ImUser sender, boolean isSending) {
        if (aimMessage == null) {
            return null;
        }
        PaasImMessage paasMessage = new PaasImMessage();
        // Copies the server id (mid), the local id, the creation time and the conversation id. The
        // original AIMMessage is kept too, so the payload getters above can read it later.
        paasMessage.setId(aimMessage.getMid());
        paasMessage.setClientId(aimMessage.getLocalid());
        paasMessage.setSendTimeInMillisecond(aimMessage.getCreatedAt());
        paasMessage.setConversationId(aimMessage.getCid());
        paasMessage.setMessage(aimMessage);
        paasMessage.setSelfReadStatus(aimMessage.isRead ? ImMessage.ReadStatus._READ:ImMessage.ReadStatus._UNREAD);
        // With no sender given, one is built from the message through WxImUserFactory.
        if (sender == null) {
            sender = PaasMessageUtils.buildSendUserFromMessage(selfAliId, aimMessage);
        }
        paasMessage.setAuthor(sender);
        paasMessage.setSelfReadStatus(aimMessage.isRead ? ImMessage.ReadStatus._READ:ImMessage.ReadStatus._UNREAD);

        boolean isLocal = false;
        // A message is local if its local extension flags isLocal, or if it is a text message
        // marked as a local system message. The flag later lets convertTextMessage turn certain
        // local texts into system-action elements.
        if (isLocalMessage(aimMessage) || isLocalSystemMessage(aimMessage)) {
            isLocal = true;
            paasMessage.setLocalMsg(true);
        }

        // While sending, the read status is forced to unread and the send status to sending.
        // Otherwise both come from PaasImMessage's mapping of the AIM message's own state.
        paasMessage.setReadStatus(isSending ? ImMessage.ReadStatus._UNREAD : PaasImMessage.getReadStatusFromMessage(aimMessage));
        paasMessage.setSendStatus(isSending ? ImMessage.SendStatus._SEND_ING : PaasImMessage.getSendStatusFromMessage(aimMessage));

        ImMessageElement element;
        // 消息是否被撤回
        if (aimMessage.getIsRecall()) {
            // Recall takes precedence over content: a recalled message always becomes a recall
            // element, with recall type 1 for a security recall and 0 otherwise.
            paasMessage.setRecallType(convertRecallType(aimMessage));
            element = convertRecallMessage(aimMessage);
        } else {
            AIMMsgContent content = aimMessage.getContent();
            // With content missing, non-debug builds fall back to the unsupported-message
            // placeholder. Debug builds throw right after building it, so the case shows up during
            // development.
            if (content == null) {
                element = convertTextUnSupportMsg(aimMessage);
                if (ImLog.debug()) {
                    throw new IllegalArgumentException("AIMMsgContent null. msgId=" + aimMessage.getMid());
                }
            } else {
                // Custom content is dispatched by type: 7 image, 8 audio, 9 video, 10010 card and
                // 10011 structured message. Unknown custom types and all non-custom content go to
                // the text converter with the local flag computed above.
                if (content.getContentType() == AIMMsgContentType.CONTENT_TYPE_CUSTOM) {
                    /**
                     * 自定义消息体
                     */
                    int msgType = content.getCustomContent().getType();
                    switch (msgType) {
                        case 7:
                            element = convertImageMessage(aimMessage);
                            break;
                        case 8:
                            element = convertAudioMessage(aimMessage);
                            break;
                        case 9:
                            element = convertVideoMessage(aimMessage);
                            break;
                        case 10010:
                            element = convertICBUCardMessage(aimMessage);
                            break;
                        case 10011:
                            element = convertAtMessage(selfAliId, aimMessage);
                            break;
                        default:
                            element = convertTextMessage(aimMessage, isLocal);
                            break;
                    }
                } else {
                    element = convertTextMessage(aimMessage, isLocal);
                }
            }
        }
        paasMessage.setMessageElement(element);
        return paasMessage;
    }

    /**
     * The conversation argument is ignored; conversion is the same as in the two-argument form.
     */
    @NonNull
    public static ArrayList<ImMessage> convertMessagesByAIM(String selfAliId, List<AIMMessage> aimMsgList, @Deprecated ImConversation conversation) {
        return convertMessagesByAIM(selfAliId, aimMsgList);
    }

    @NonNull
    public static ArrayList<ImMessage> convertMessagesByAIM(String selfAliId, List<AIMMessage> aiMessageList) {
        // Never returns null; null or empty input gives a new empty list.
        if (aiMessageList == null || aiMessageList.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<ImMessage> innerPaasMessageList = new ArrayList<>(aiMessageList.size());
        AIMMessage aiMessage;
        ImMessage tmpMessage;
        for (int i = 0, count = aiMessageList.size(); i < count; i++) {
            aiMessage = aiMessageList.get(i);
            // Skips null messages and any message that ImUtils does not treat as normal. The rest
            // are converted in input order with a sender built per message, and null results are
            // left out.
            if (filterMessageInChatting(aiMessage)) {
                continue;
            }
            tmpMessage = convertMessageByAIM(selfAliId,  aiMessage, WxImUserFactory.createContactBysMsg(selfAliId, aiMessage));
            if (tmpMessage != null) {
                innerPaasMessageList.add(tmpMessage);
            }
        }
        return innerPaasMessageList;
    }

    /**
     * Returns the other party of a one-to-one message. If self sent it, the receiver is resolved
     * by getReceiverAliId, otherwise the sender id is returned. For example, with self "100",
     * sender "100" and receivers ["100","200"] the result is "200". An empty self id, a null
     * message or an empty sender gives "".
     */
    public static String getTargetAliId(String selfAliId, ImMessage imMessage) {
        if (TextUtils.isEmpty(selfAliId) || imMessage == null) {
            return "";
        }
        String aliId = imMessage.getSenderId();
        if (TextUtils.isEmpty(aliId)) {
            return "";
        }
        if (aliId.equals(selfAliId)) {
            return getReceiverAliId(imMessage);
        } else {
            return aliId;
        }
    }

    /**
     * Raw AIMMessage counterpart of the ImMessage overload. The caller supplies receiverId, which
     * is returned unchanged when self is the sender; empty self, a null message or a missing
     * sender uid gives "".
     */
    public static String getTargetAliId(String selfAliId, String receiverId, AIMMessage aimMessage) {
        if (TextUtils.isEmpty(selfAliId) || aimMessage == null) {
            return "";
        }
        // 获取发送者 ID
        String senderAliId = aimMessage!= null && aimMessage.getSender() != null ?
                aimMessage.getSender().getUid() : "";
        if (TextUtils.isEmpty(senderAliId)) {
            return "";
        }
        if (senderAliId.equals(selfAliId)) {
            return receiverId;
        } else {
            return senderAliId;
        }
    }

    /**
     * Resolves in order: the first receiver that differs from the sender, then the peer id parsed
     * from the conversation id, and finally the sender itself. This way a non-empty sender always
     * yields a non-empty result.
     */
    public static String getReceiverAliId(@Nullable ImMessage aliMessage) {
        if (aliMessage == null) {
            return "";
        }
        String senderAliId = aliMessage.getSenderId();

        if (TextUtils.isEmpty(senderAliId)) {
            return "";
        }

        List<String> receiverIds = aliMessage.getReceiversId();
        if (receiverIds != null && !receiverIds.isEmpty()) {
            for (String receiverId : receiverIds) {
                if (!senderAliId.equals(receiverId)) {
                    return receiverId;
                }
            }
        }

        String receiverId = getReceiverAliIdFromCid(aliMessage.getConversationId(), senderAliId);
        if (!TextUtils.isEmpty(receiverId)) {
            return receiverId;
        }

        return senderAliId;
    }

    /**
     * Unlike getReceiverAliId, a null or empty receiver list returns "" at once. The
     * conversation-id fallback is reached only when every listed receiver equals the sender.
     */
    public static String getReceiverAliIdByAIMMessage(AIMMessage aimMessage) {
        if (aimMessage == null) {
            return "";
        }

        String senderAliId = aimMessage.getSender() != null ? aimMessage.getSender().getUid() : "";

        if (TextUtils.isEmpty(senderAliId)) {
            return "";
        }

        // Receivers are reduced to their uids before being compared with the sender.
        List<String> receiverIds = aimMessage.getReceivers() != null ? aimMessage.getReceivers().stream().map(bean -> bean.getUid())
                .collect(Collectors.toList()) : null;
        if (receiverIds != null && receiverIds.size() >= 1) {
            for (String receiverId : receiverIds) {
                if (!senderAliId.equals(receiverId)) {
                    return receiverId;
                }
            }
        } else {
            return "";
        }

        // Reached only when all receivers equal the sender; if the conversation id gives no peer
        // either, the sender id is returned.
        String receiverId = getReceiverAliIdFromCid(aimMessage.getCid(), senderAliId);
        if (!TextUtils.isEmpty(receiverId)) {
            return receiverId;
        }

        return senderAliId;
    }

    /**
     * Splits the conversation id on '-' or '#' and takes the first part, or the second part when
     * the first equals the sender. For example, cid "100-200#x" with sender "100" splits into
     * ["100","200","x"] and gives "200". Only a non-empty, digits-only result is returned,
     * otherwise null; an empty cid or sender also gives null.
     */
    @Nullable
    public static String getReceiverAliIdFromCid(String cid, String senderId) {
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(senderId)) {
            return null;
        }
        String[] array = cid.split("-|#");
        String receiverId = senderId.equals(array[0]) ? array[1] : array[0];
        return (!TextUtils.isEmpty(receiverId) && TextUtils.isDigitsOnly(receiverId)) ? receiverId : null;
    }

    /**
     * Builds a search index entry. It returns null for messages ImUtils does not treat as normal,
     * when the sender or receiver is empty or they are the same, or when no contact is stored for
     * the target. content comes from bizInfo.bizText, subType is the card type or "", and isTribe
     * is always the string "false".
     */
    @Nullable
    public static ImSearchMessageModel convertAIMToSearch(String selfAliId, @NonNull AIMMessage aimMessage) {
        if (!ImUtils.isNormalMsg(aimMessage)) {
            return null;
        }
        ImSearchMessageModel model = new ImSearchMessageModel();
        model.conversationId = aimMessage.getCid();
        model.messageId = aimMessage.getMid();
        model.selfAliId = selfAliId;
        model.content = aimMessage.bizInfo.bizText;
        String cardContentType = PresenterBusinessCard.getCardType(aimMessage);
        model.subType = cardContentType == null ? "" : cardContentType;
        model.timeStamp = String.valueOf(aimMessage.getCreatedAt());
        model.isTribe = "false";
        String senderAliId = aimMessage.getSender() != null ? aimMessage.getSender().getUid() : "";
        model.senderAliId = senderAliId;
        String receiverId = PaasMessageUtils.getReceiverAliIdByAIMMessage(aimMessage);
        // Runs after the receiver lookup. Any of these three cases drops the message from search,
        // including self-addressed messages where receiver and sender match.
        if (TextUtils.isEmpty(receiverId) || TextUtils.equals(senderAliId, receiverId) || TextUtils.isEmpty(senderAliId)) {
            return null;
        }
        model.receiverAliId = receiverId;
        String targetAliId = getTargetAliId(selfAliId, receiverId, aimMessage);
        model.targetAliId = targetAliId;
        // The contact is looked up in the contact manager of selfAliId, and the entry's avatar and
        // title both come from it, so a missing contact gives no entry.
        NContact contact = NewContactManager.getInstance(selfAliId).getContact(targetAliId);
        if (null == contact) {
            return null;
        } else {
            model.avatarUrl = contact.getAvatarUrl();
        }
        model.title = contact.getCompactName();
        return model;
    }

    /**
     * A null message gives null; otherwise the user is built from the message by WxImUserFactory.
     */
    public static ImUser buildSendUserFromMessage(String selfAliId, AIMMessage message) {
        if (message == null) {
            return null;
        }
        return WxImUserFactory.createContactBysMsg(selfAliId, message);
    }

    /**
     * Expects text content, and an unknown custom type routed here needs it too. Local messages
     * whose LocalSystemAction type is "[block_message]" or "[serious_message]" become
     * system-action elements, and everything else is plain text. Server and local extensions are
     * attached, and text recognised as a business card URL also gets its card type.
     */
    @NonNull
    private static ImMessageElement convertTextMessage(AIMMessage aimMessage, boolean local) {
        AIMMsgContent content = aimMessage.getContent();
        String text = content.getTextContent().getText();
        AtmMessageElement element;
        if (local) {
            String type = LocalSystemAction.getType(text);
            if ("[block_message]".equals(type) || "[serious_message]".equals(type)) {
                element = new AtmMessageElement(text, ImMessageElement.MessageType._TYPE_SYSTEM_ACTION);
            } else {
                element = new AtmMessageElement(text, ImMessageElement.MessageType._TYPE_TEXT);
            }
        } else {
            element = new AtmMessageElement(text, ImMessageElement.MessageType._TYPE_TEXT);
        }
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        element.setLocalExtra(MapUtils.convertDtExt(aimMessage.getLocalExtension()));
        if (BusinessCardUtil.isBusinessCardUrl(text)) {
            element.setCardType(BusinessCardUtil.getBusinessCardType(text));
        }
        return element;
    }



    /**
     * True only for text content whose local extension has LOCAL_SYSTEM_MSG_CONTENT set to exactly
     * "true". A null message, null content, another content type or a null extension gives false.
     */
    public static boolean isLocalSystemMessage(AIMMessage aimMessage) {
        if (aimMessage == null) {
            return false;
        }
        AIMMsgContent content = aimMessage.getContent();
        if (content == null) {
            return false;
        }
        if (!(content.getContentType() == AIMMsgContentType.CONTENT_TYPE_TEXT)) {
            return false;
        }
        Map<String,String> localExtension = aimMessage.getLocalExtension();
        if (localExtension == null) {
            return false;
        }
        return TextUtils.equals("true", localExtension.get("LOCAL_SYSTEM_MSG_CONTENT"));
    }

    /**
     * Reads the isLocal flag from the local extension through ValueUtil; a null message gives
     * false.
     */
    public static boolean isLocalMessage(AIMMessage aimMessage) {
        if (aimMessage == null) {
            return false;
        }
        Map<String,String>  localExtension = aimMessage.getLocalExtension();
        return ValueUtil.getBoolean(localExtension, "isLocal");
    }

    /**
     * Placeholder text from the app's string resources. Only the server extension is attached,
     * with no local extra.
     */
    private static ImMessageElement convertTextUnSupportMsg(AIMMessage aimMessage) {
        String text = SourcingBase.getInstance().getApplicationContext().getString(R.string.ascmi_unsupported_message);
        AtmMessageElement element = new AtmMessageElement(text, ImMessageElement.MessageType._TYPE_TEXT);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        return element;
    }

    /**
     * Combines the payload and the local extension in NewImageMsgBody. The suffix defaults to
     * "jpg" and is used as the MIME type. The preview prefers the local path and then the local
     * thumbnail, so a just-sent image can show before any upload URL exists.
     */
    @NonNull
    private static ImMessageElement convertImageMessage(AIMMessage aimMessage) {
        Map<String,Object> imageData = getOriginalData(aimMessage);

        NewImageMsgBody newImageMsgBody = new NewImageMsgBody(imageData,  aimMessage.getLocalExtension());

        int height = newImageMsgBody.getHeight();
        int width = newImageMsgBody.getWidth();
        String localPath = newImageMsgBody.getLocalUrl();
        String suffix = newImageMsgBody.getSuffix();
        String url = newImageMsgBody.getUrl();
        if (suffix == null) {
            suffix = "jpg";
        }
        AtmImageMessageElement element = new AtmImageMessageElement();
        element.setWidth(width);
        element.setHeight(height);
        element.setFileSize(newImageMsgBody.getSize());
        element.setType(ImMessageElement.MessageType._TYPE_IMAGE);
        element.setMimeType(suffix);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        element.setLocalExtra(MapUtils.convertDtExt(aimMessage.getLocalExtension()));
        element.setImagePreviewUrl(TextUtils.isEmpty(localPath) ? newImageMsgBody.getLocalThumbnailPath() : localPath);
        // The full image URL prefers the remote url. Without one it falls back the same way as the
        // preview, to the local path and then the local thumbnail.
        if (!TextUtils.isEmpty(url)) {
            element.setImageUrl(url);
        } else {
            element.setImageUrl(TextUtils.isEmpty(localPath) ? newImageMsgBody.getLocalThumbnailPath() : localPath);
        }
        return element;
    }

    /**
     * Video dimensions, duration and size come from the payload and local extension through
     * NewVideoMsgBody.
     */
    @NonNull
    private static ImMessageElement convertVideoMessage(AIMMessage aimMessage) {
        Map<String,Object> videoData = getOriginalData(aimMessage);
        NewVideoMsgBody newVideoMsgBody = new NewVideoMsgBody(videoData,  aimMessage.getLocalExtension());
        AtmVideoMessageElement element = new AtmVideoMessageElement();
        element.setDuration(newVideoMsgBody.getDuration());
        element.setHeight(newVideoMsgBody.getHeight());
        element.setWidth(newVideoMsgBody.getWidth());
        element.setType(ImMessageElement.MessageType._TYPE_VIDEO);
        element.setSize(newVideoMsgBody.getSize());
        // 无远程封面时使用本地封面
        String pic = newVideoMsgBody.getPic();
        // Without a remote cover the local cover path is used for the preview, and the same holds
        // for the video content below: the remote url first, otherwise the local video path.
        if (TextUtils.isEmpty(pic)) {
            pic = newVideoMsgBody.getLocalPicPath();
            element.setPreviewUrl(pic);
        } else {
            element.setPreviewUrl(pic);
        }
        String url = newVideoMsgBody.getUrl();
        if (TextUtils.isEmpty(url)) {
            element.setContent(newVideoMsgBody.getLocalVideoPath());
        } else {
            element.setContent(url);
        }
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        return element;
    }

    /**
     * Audio fields are read straight from the payload map with defaults of "", 0L and 0 when keys
     * are missing or there is no payload. The audio path is the remote url only, with no local
     * fallback.
     */
    @NonNull
    private static ImMessageElement convertAudioMessage(AIMMessage aimMessage) {
        Map<String,Object> audioData = getOriginalData(aimMessage);
        AtmAudioMessageElement element = new AtmAudioMessageElement();
        element.setType(ImMessageElement.MessageType._TYPE_AUDIO);
        element.setMimeType(ValueUtil.getString(audioData, "suffix", ""));
        element.setAudioFileSize(ValueUtil.getLong(audioData, "size", 0L));
        element.setDuration(ValueUtil.getInteger(audioData, "duration", 0));
        element.setAudioPath(ValueUtil.getString(audioData, "url", ""));
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        element.setLocalExtra(MapUtils.convertDtExt(aimMessage.getLocalExtension()));
        return element;
    }

    /**
     * Parses the custom payload JSON into structured content, and the display text is a summary
     * computed relative to selfAliId. A parse failure is logged with the mid and leaves the
     * element without structured content, but the extensions are still attached.
     */
    @NonNull
    public static ImMessageElement convertAtMessage(String selfAliId, AIMMessage aimMessage){
        AIMMsgContent content = aimMessage.getContent();
        AtmStructMessageElement messageElement = new AtmStructMessageElement();
        AIMMsgCustomContent customContent = content.getCustomContent();
        if (customContent != null) {
            try{
                String json =  new String(customContent.getBinaryData(), StandardCharsets.UTF_8);
                MsgStructContent msgStructContent = AtDataParserManager.getContentFromJsonStr(json);
                messageElement.setMsgStructContent(msgStructContent);
                messageElement.setContent(AtDataParserManager.getSummary(msgStructContent, selfAliId));
            } catch (Exception e){
                ImLog.eMsg(TAG, "convertAtMessage error=" + e.getMessage() + ", mid=" + aimMessage.getMid());
            }
        }
        messageElement.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        messageElement.setLocalExtra(MapUtils.convertDtExt(aimMessage.getLocalExtension()));
        return messageElement;
    }

    /**
     * Builds a text element whose content is a card URL carrying the payload's cardType plus fixed
     * sign and channel parameters; a missing payload gives an empty type. The type is also parsed
     * as an int. A failure, for example "null" when the key is absent, is reported through
     * monitorUT with the mid, and the element keeps its default card type.
     */
    @NonNull
    private static ImMessageElement convertICBUCardMessage(AIMMessage aimMessage) {
        Map<String,Object> iimCardData = getOriginalData(aimMessage);
        String cardType = iimCardData != null ? String.valueOf(iimCardData.get("cardType")) : "";
        StringBuilder sb = new StringBuilder();
        sb.append("https://workspace.example/card?");
        sb.append("type=");
        sb.append(cardType);
        sb.append("&sign=paas");
        sb.append("&channel=paas");
        String cardUrl = sb.toString();

        AtmMessageElement element = new AtmMessageElement(cardUrl, ImMessageElement.MessageType._TYPE_TEXT);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        element.setLocalExtra(MapUtils.convertDtExt(aimMessage.getLocalExtension()));
        try {
            element.setCardType(Integer.parseInt(cardType));
        } catch (Exception e) {
            ImUtils.monitorUT("ImConverCardMsg", new TrackMap("err", e.getMessage()).addMap("mid", aimMessage.getMid()));
        }
        return element;
    }

    /**
     * Picks the recall element's text. Null content gives the unsupported placeholder and text
     * content gives its own text. Custom type 10011 keeps its raw UTF-8 payload instead of the
     * summary, and other custom types use the summary.
     */
    @NonNull
    public static ImMessageElement convertRecallMessage(AIMMessage aimMessage) {
        AIMMsgContent content = aimMessage.getContent();
        String text;
        if (content == null) {
            text = SourcingBase.getInstance().getApplicationContext().getString(R.string.ascmi_unsupported_message);
        } else if(content.getContentType() == AIMMsgContentType.CONTENT_TYPE_TEXT) {
            text = content.getTextContent().getText();
        } else if(content.getContentType() == AIMMsgContentType.CONTENT_TYPE_CUSTOM){
            if (content.getCustomContent().getType() == 10011 && content.getCustomContent() != null) {
                // 结构化消息使用原始数据而非摘要
                text = new String(content.getCustomContent().getBinaryData(), StandardCharsets.UTF_8);
            } else {
                text = content.getCustomContent().getSummary();
            }
        } else {
            text = content.getCustomContent().getSummary();
        }
        AtmMessageElement element = new AtmMessageElement(text, ImMessageElement.MessageType._TYPE_RECALL);
        element.setExtraInfo(IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()));
        return element;
    }
    /**
     * Returns 1 only for a security recall. Any other operator type, a missing recall feature or a
     * null message gives 0.
     */
    public static int convertRecallType(AIMMessage aimMessage) {
        if (aimMessage != null && aimMessage.getRecallFeature() != null) {
            AIMMsgRecallType recallType = aimMessage.getRecallFeature().getOperatorType();
            if (recallType == AIMMsgRecallType.RECALL_TYPE_SECURITY) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * True means the message is dropped from a chat list: a null message, or one that ImUtils does
     * not treat as normal.
     */
    private static boolean filterMessageInChatting(AIMMessage aimMessage) {
        if (aimMessage == null) {
            return true;
        }
        return !ImUtils.isNormalMsg(aimMessage);
    }

}
