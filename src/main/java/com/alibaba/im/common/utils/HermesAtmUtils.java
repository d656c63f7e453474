/*
 * Collects static helpers for the IM layer that build, tag and recognise messages. Message
 * factories such as createLocalSystemMessage, createLocalWelcomeMessage and
 * createSystemActionMessage write marker keys into a message's local extra map and set the
 * local-message flag. Matching predicates such as isLocalSystemMessage, isSecureTipsMessage and
 * isWelcomeMessage later read those same keys back, so a key renamed on one side must be renamed
 * on the other. Other helpers fill scene data into IcbuMessageExtraInfo, pick display text for
 * recalled and block messages, resolve content URIs to file paths and record once per process that
 * the user has chatted.
 */
package com.alibaba.im.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.im.IcbuExtData;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.im.MsgSceneInfo;
import com.alibaba.im.common.model.im.SimpleMessageElement;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.factory.DTSendMessageBuilder;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.openim.service.PaasMessageFactory;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.LocalSystemAction;
import com.alibaba.openatm.util.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.RatePrompt;

public class HermesAtmUtils {
    private static final String TAG = "HermesAtmUtils";

    public static final String LOCAL_CARD_MSG = "LOCAL_CARD_MSG";
    public static final String LOCAL_CARD_TYPE_PRODUCT_DETAIL = "LOCAL_CARD_TYPE_PRODUCT_DETAIL";
    public static final String LOCAL_CARD_TYPE_ORDER_DETAIL = "LOCAL_CARD_TYPE_ORDER_DETAIL";

    /**
     * Process-wide latch set by markHaveChat so the chat flag reaches RatePrompt at most once per
     * process.
     */
    private static boolean sSaveHaveChat;

    /**
     * Reads the MediaStore DATA column from the first row the resolver returns for the URI. Any
     * exception is logged and turns into a null result, including a null cursor, an empty result
     * or a missing column. The cursor is closed in the finally block on both paths.
     */
    public static String getFilePathFromContentUri(
            Uri selectedVideoUri, ContentResolver contentResolver) {
        String selectedVideoPath = null;

        String filePathColumn[] = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            selectedVideoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            return selectedVideoPath;
        } catch (Exception e) {
            ImLog.eMsg(TAG, "getFilePathFromContentUri error=" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * 添加聊天场景信息
     *
     * @param extraInfo 扩展消息,extraInfo == null会新建,否则填充scene extra
     * @param sceneInfo 聊天场景
     */
    public static IcbuMessageExtraInfo addMsgSceneExtra(
            @Nullable IcbuMessageExtraInfo extraInfo, MsgSceneInfo sceneInfo) {
        // In debug builds a null scene fails fast. In other builds the next check returns
        // extraInfo unchanged, which may itself be null.
        if (ImLog.debug() && sceneInfo == null) {
            throw new IllegalArgumentException("sceneMap is null");
        }
        if (sceneInfo == null) {
            return extraInfo;
        }
        if (extraInfo == null) {
            extraInfo = IcbuMessageExtraInfo.newInstance();
        }
        // Client info, ext biz id, ext biz type and entrance source are written on the same
        // basic-info object, so a passed-in extraInfo is edited in place and also returned.
        extraInfo.getBasicMessageInfo().editor().setClientInfo(MessageUtils.getSceneVerType());
        //业务信息
        extraInfo.getBasicMessageInfo().getExtParams()
                .editor()
                .setExtBizId(sceneInfo.bizId);
        extraInfo.getBasicMessageInfo().getExtParams()
                .editor()
                .setExtBizType(sceneInfo.bizType);
        extraInfo.getBasicMessageInfo()
                .editor()
                .setEntranceSource(sceneInfo.entrance);

        return extraInfo;
    }

    /**
     * 添加聊天场景信息
     *
     * @param extraInfo 扩展消息,extraInfo == null会新建,否则填充scene extra
     * @param msgInfo 消息场景信息
     */
    public static IcbuMessageExtraInfo addMsgSceneExtra(
            @Nullable IcbuMessageExtraInfo extraInfo, ImMsgInfo msgInfo) {
        // Falls back to a default scene built from the track source when the message info has no
        // scene map or is null. In the null case the track source passed is null too.
        MsgSceneInfo sceneMap = msgInfo != null ? msgInfo.getSceneMap() : null;
        if (sceneMap == null) {
            sceneMap = MessageUtils.buildMsgExtSceneDefault(msgInfo != null ? msgInfo.getTrackFrom() : null);
        }
        return addMsgSceneExtra(extraInfo, sceneMap);
    }

    @Deprecated
    public static boolean isEnAliIntAccount(ImUser user) {
        if (user == null) {
            return false;
        }
        // Case-sensitive prefix check; a user without a login id counts as not matching.
        if (user.getLoginId() != null) {
            return user.getLoginId().startsWith("enaliint");
        }
        return false;
    }

    /**
     * 构建消息扩展信息
     */
    @NonNull
    public static ImMsgInfo buildImMsgInfo() {
        ImMsgInfo imMsgInfo = new ImMsgInfo();
        imMsgInfo.setExtra(MessageUtils.buildMsgExtInfoDefault());
        return imMsgInfo;
    }

    /**
     * 构建消息场景信息
     */
    @NonNull
    public static MsgSceneInfo buildMsgExtScene(String bizType, String bizId, String entrance) {
        MsgSceneInfo sceneInfo = new MsgSceneInfo();
        sceneInfo.bizType = bizType;
        sceneInfo.bizId = bizId;
        sceneInfo.entrance = entrance;
        return sceneInfo;
    }

    /**
     * 保证不为null
     */
    @NonNull
    public static ImMsgInfo buildImMsgInfoExtra(ImMsgInfo imMsgInfo) {
        // Substitutes a fresh ImMsgInfo with default extension info for a null argument, so
        // callers can chain on the result.
        if (imMsgInfo == null) {
            imMsgInfo = buildImMsgInfo();
        }
        return imMsgInfo;
    }

    /**
     * 是否已经发送消息.如果已经发送过消息会设置一个标识,表示有聊天
     */
    public static void markHaveChat() {
        // Only the first call reaches RatePrompt; later calls return at once because the static
        // latch is already set.
        if (!sSaveHaveChat) {
            RatePrompt.setChat(SourcingBase.getInstance().getApplicationContext(), true);
            sSaveHaveChat = true;
        }
    }

    /**
     * 创建系统提示message
     */
    public static ImMessage createVideoMeetingTipMessage(ImUser laz, String conversationId, int tipType, String content, String actionName) {
        // The tip carries one APP-type action whose name is actionName. The bizType is set to
        // tipType so the display layer can tell tips apart.
        List<IcbuExtData.Action> actionList = new ArrayList<>();
        IcbuExtData.Action action = new IcbuExtData.Action();
        action.type = "APP";
        action.actionName = actionName;
        actionList.add(action);
        IcbuMessageExtraInfo icbuMessageExtraInfo = IcbuMessageExtraInfo.newInstance();

        icbuMessageExtraInfo.getBasicMessageInfo()
                .editor()
                .setBizType(tipType);
        icbuMessageExtraInfo.getMessageDisplayInfo().editor().setActions(actionList);
        Map<String, String> localExt = new HashMap<>();

        // Marks the message with the same LOCAL_SYSTEM_MSG_CONTENT key that isLocalSystemMessage
        // and isSecureTipsMessage test for.
        localExt.put("LOCAL_SYSTEM_MSG_CONTENT", "true");
        ImMessage paasMessage = PaasMessageFactory.createSystemTextMessage(laz, conversationId, content, icbuMessageExtraInfo, localExt);
        paasMessage.setLocalMsg(true);
        return paasMessage;
    }

    /**
     * @see #isSecureTipsMessage(ImMessage)
     */
    @Deprecated
    public static ImMessage createLocalSystemMessage(@Nullable ImUser sender, String targetId,
                                                     String text) {
        Map<String, String> info = new HashMap<>();
        // Only the local-system marker is set here, without isSecure, so isSecureTipsMessage
        // returns false for this message unless that key is added later.
        info.put("LOCAL_SYSTEM_MSG_CONTENT", "true");
        ImMessage msg = PaasMessageFactory.createTextMessage(sender,
                ImTarget.create(null, null, targetId), text, null, info);
        msg.setLocalMsg(true);
        return msg;
    }

    /**
     * @see #isWelcomeMessage(ImMessage)
     */
    public static ImMessage createLocalWelcomeMessage(String targetId, String title,
                                                      String content, String iconUrl, String defaultNick) {
        Map<String, String> info = new HashMap<>();
        // ICBU_WELCOME_MSG is the key isWelcomeMessage checks. needTime=false and defaultNick
        // travel in the same local extra map.
        info.put("ICBU_WELCOME_MSG", "true");
        info.put("needTime", "false");
        info.put("defaultNick", defaultNick);
        IcbuMessageExtraInfo messageExtraInfo = IcbuMessageExtraInfo.newInstance();
        IcbuExtData.Title titleObj = new IcbuExtData.Title();
        // The title string fills both the MCMS key and the plain name. Likewise, content is used
        // both as the content MCMS key and as the message text.
        titleObj.titleMcmsKey = title;
        titleObj.titleName = title;
        messageExtraInfo.getMessageDisplayInfo()
                .editor()
                .setTitle(titleObj);
        messageExtraInfo.getMessageDisplayInfo()
                .editor()
                .setIconUrl(iconUrl);
        messageExtraInfo.getMessageDisplayInfo()
                .editor()
                .setContentMcmsKey(content);
        ImMessage imMessage = PaasMessageFactory.createTextMessage(null,
                ImTarget.create(null, null, targetId), content, messageExtraInfo, info);
        imMessage.setLocalMsg(true);
        return imMessage;
    }

    @Deprecated
    public static boolean isLocalCardMessage(ImMessage imMessage) {
        // All five conditions must hold: the message is non-null, local and a PaaS business card;
        // it has extra info; and its local extra holds LOCAL_CARD_MSG set to the string "true".
        return imMessage != null
                && imMessage.isLocalMsg()
                && BusinessCardUtil.isPaasBusinessCardMessage(imMessage)
                && imMessage.getMessageElement().getExtraInfo() != null
                && TextUtils.equals("true", imMessage.getMessageElement().getLocalExtra().get(LOCAL_CARD_MSG));
    }

    public static boolean isInputTranslateType(ImMessage imMessage, String myAccountId) {
        // A message counts as input-translated only if the current account sent it and its text
        // element records a non-empty translation source language.
        if (!ImUtils.messageSentByMySelf(imMessage, myAccountId)) {
            return false;
        }
        return !TextUtils.isEmpty(getInputTranslateSource(imMessage));
    }

    public static boolean isLocalSystemMessage(ImMessage imMessage) {
        // Requires a local text message whose local extra has LOCAL_SYSTEM_MSG_CONTENT equal to
        // "true". Messages built by either createLocalSystemMessage overload pass this test when
        // the factory yields a text element with extra info.
        return imMessage != null
                && imMessage.isLocalMsg()
                && imMessage.getMessageElement() != null
                && imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT
                && imMessage.getMessageElement().getExtraInfo() != null
                && TextUtils.equals("true", imMessage.getMessageElement().getLocalExtra().get("LOCAL_SYSTEM_MSG_CONTENT"));
    }


    /**
     * @see #createLocalSystemMessage(ImUser, String, String)
     */
    public static boolean isSecureTipsMessage(ImMessage msg) {
        if (msg == null
                || !msg.isLocalMsg()
                || msg.getMessageElement() == null) {
            return false;
        }
        // Both LOCAL_SYSTEM_MSG_CONTENT and isSecure must be "true". The isSecure key can come in
        // through the map given to the four-argument createLocalSystemMessage, which copies it
        // into the local extra.
        Map<String, String> localExtMap = msg.getMessageElement().getLocalExtra();
        return localExtMap != null
                && "true".equals(localExtMap.get("LOCAL_SYSTEM_MSG_CONTENT"))
                && "true".equals(localExtMap.get("isSecure"));
    }

    /**
     * @see #createLocalWelcomeMessage(String, String, String, String, String)
     */
    public static boolean isWelcomeMessage(ImMessage msg) {
        // Unlike the local-system checks, this one does not test isLocalMsg; any text message
        // whose local extra has ICBU_WELCOME_MSG="true" matches.
        return msg != null
                && msg.getMessageElement() != null
                && msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT
                && msg.getMessageElement().getLocalExtra() != null
                && TextUtils.equals("true", msg.getMessageElement().getLocalExtra().get("ICBU_WELCOME_MSG"));
    }

    public static boolean isSelfLocalCardSendAsTarget(ImMessage imMessage) {
        // Matches local messages that have extra info and a card type of 2023.
        return imMessage != null
                && imMessage.isLocalMsg()
                && imMessage.getMessageElement().getExtraInfo() != null
                && 2023 == imMessage.getMessageElement().getCardType();
    }

    public static boolean isLocalAIMMessage(AIMMessage aimMessage) {
        if (aimMessage != null && aimMessage.getLocalExtension() != null) {
            // Boolean.parseBoolean yields true only for a case-insensitive "true", so a missing
            // isLocal entry or any other value gives false.
            return Boolean.parseBoolean((String) aimMessage.getLocalExtension().get("isLocal"));
        } else {
            return false;
        }
    }

    public static ImMessage createSystemActionMessage(String conversationID, String eventType) {
        // Passes an empty card label, so the content is just the filled event type.
        return createSystemActionMessage(conversationID, eventType, "");
    }

    /**
     * 创建 event 类型的消息
     *
     * @param eventType  An Event Type
     * @param cardLabel  The content which you want to show to customer
     */
    public static ImMessage createSystemActionMessage(String conversationID, String eventType, String cardLabel) {
        return createPaasSystemActionMessage(conversationID, eventType, cardLabel);
    }


    /**
     * 创建用户被屏蔽时的提示消息
     *
     * @param conversationID 会话id
     * @param targetUser     用户详细
     * @param recallTag      追加在事件内容后的标签
     * @param createTime     消息发送时间
     * @return 提示消息
     */
    public static ImMessage createPromotionBlockMessage(String conversationID, ImUser targetUser, String recallTag, long createTime) {
        // Built directly rather than through the PaaS factory. It gets the caller's timestamp and
        // author, a success send status and no local flag.
        PaasImMessage msg = new PaasImMessage();
        msg.setConversationId(conversationID);
        msg.setSendTimeInMillisecond(createTime);
        msg.setSendStatus(ImMessage.SendStatus._SEND_SUCCESS);

        // Event: 如：[block_message]0
        SimpleMessageElement event = new SimpleMessageElement();
        event.setMessageType(ImMessageElement.MessageType._TYPE_SYSTEM_ACTION);
        // recallTag is appended after the filled event marker. getLocalSystemActionShowContent
        // later reads its last character: a tag of "0" shows the group received-message text, any
        // other tag the person-block text.
        event.setContent(LocalSystemAction.fillContent("[block_message]") + recallTag);
        msg.setMessageElement(event);

        msg.setAuthor(targetUser);
        return msg;
    }


    private static ImMessage createPaasSystemActionMessage(String conversationID, String eventType, String cardLabel) {
        // The card label is appended to the filled event type, and the same content string fills
        // both the displayed element and the send message built below.
        String content = LocalSystemAction.fillContent(eventType) + cardLabel;

        SimpleMessageElement event = new SimpleMessageElement();
        event.setMessageType(ImMessageElement.MessageType._TYPE_SYSTEM_ACTION);
        event.setContent(content);

        PaasImMessage msg = new PaasImMessage();
        msg.setConversationId(conversationID);
        // Stamped with the current time and a success status, so the event appears as already sent
        // in the conversation.
        msg.setSendTimeInMillisecond(System.currentTimeMillis());
        msg.setSendStatus(ImMessage.SendStatus._SEND_SUCCESS);
        msg.setMessageElement(event);
        msg.setSendMessage(DTSendMessageBuilder.createSendTextMessage(conversationID, null, content));

        msg.setLocalMsg(true);
        msg.setMessageElement(event);

        return msg;
    }

    /**
     * 获取当前消息翻译来源语言标识
     */
    @Nullable
    public static String getInputTranslateSource(ImMessage msg) {
        // Only text messages can carry a source language. Other types, a null message or an absent
        // local extra map all return null.
        if (msg != null && msg.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT) {
            Map<String, String> localExtra = msg.getMessageElement().getLocalExtra();
            if (localExtra == null) {
                return null;
            }
            return localExtra.get("inputTranslateSource");
        }
        return null;
    }

    @NonNull
    public static String getRecallDisplayContent(Context context, ImMessage imMessage, String myAccountId) {
        // Debug builds reject non-recalled messages. Release builds still return one of the three
        // recall texts.
        if (!imMessage.isRecall() && ImLog.debug()) {
            throw new UnsupportedOperationException("message must be recall. msgId=" + imMessage.getId());
        }
        // Recall type 1 takes priority and shows the security-recall text whoever sent the
        // message. Otherwise the text depends on whether the current account was the sender.
        if (imMessage.getRecallType() == 1) {
            return context.getString(R.string.im_chat_recalled_msg_security);
        } else if (ImUtils.messageSentByMySelf(imMessage, myAccountId)) {
            return context.getString(R.string.aliyw_chat_my_withdraw_msg);
        } else {
            return context.getString(R.string.aliyw_chat_opposite_withdraw_msg);
        }
    }


    @Nullable
    public static String getLocalSystemTypeById(ImMessage imMessage) {
        if (imMessage != null && imMessage.getMessageElement() != null) {
            Map<String, String> localExtra = imMessage.getMessageElement().getLocalExtra();
            if (localExtra == null) {
                return null;
            }
            // Returns the id stored by the four-argument createLocalSystemMessage, which writes it
            // only when the id is non-empty.
            return localExtra.get("LOCAL_SYSTEM_MSG_ID");
        }
        return null;
    }

    public static String getLocalSystemActionShowContent(Context context, String content) {
        if (content != null) {
            // Only contents that LocalSystemAction classifies as [block_message] are rewritten;
            // all other content, and null, is returned as given.
            String type = LocalSystemAction.getType(content);
            if ("[block_message]".equals(type)) {
                // The decision rests on the final character alone. For example, content ending in
                // "0" maps to messenger_group_receivedmessage, and content ending in "1" maps to
                // messenger_person_block_message.
                String subStr = content.substring(content.length() - 1);
                if ("0".equals(subStr)) {
                    return context.getString(R.string.messenger_group_receivedmessage);
                } else {
                    return context.getString(R.string.messenger_person_block_message);
                }
            }
        }

        return content;
    }

    public static ImMessage createLocalSystemMessage(String targetId, String text,
                                                     @Nullable String id, @Nullable Map<String, String> map) {
        Map<String, String> info = new HashMap<>();
        // Caller entries are copied first, so the marker put next overwrites any
        // LOCAL_SYSTEM_MSG_CONTENT value the map held, while other keys such as isSecure survive.
        if (map != null && !map.isEmpty()) {
            info.putAll(map);
        }
        info.put("LOCAL_SYSTEM_MSG_CONTENT", "true");
        // A null or empty id leaves LOCAL_SYSTEM_MSG_ID unset, and getLocalSystemTypeById then
        // returns null for this message.
        if (!TextUtils.isEmpty(id)) {
            info.put("LOCAL_SYSTEM_MSG_ID", id);
        }
        ImMessage msg = com.alibaba.openatm.openim.service.PaasMessageFactory.createTextMessage(null,
                ImTarget.create(null, null, targetId), text, null, info);
        msg.setLocalMsg(true);
        return msg;
    }

    /** The extension data of a message, null when it has none. */
    @Nullable
    public static IcbuMessageExtraInfo getExtraInfo(ImMessage imMessage) {
        return imMessage != null && imMessage.getMessageElement() != null ? imMessage.getMessageElement().getExtraInfo() : null;
    }
}
