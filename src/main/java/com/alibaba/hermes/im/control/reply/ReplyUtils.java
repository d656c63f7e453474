/*
 * Builds the quote block that one IM message carries about another, and reads it back for display.
 * buildNewReplyMessageExtra fills a fresh IcbuMessageExtraInfo's quote section from a source
 * message, with one branch for each element type. The getReplyInfo* readers go through
 * getReferMessage, which returns that section only when it exists. Single media values come out of
 * the quoted origin data through getOriginalDataByKey. Older plain-text replies put the quoted
 * text and the new text in one string, split by a dashed separator line, so getBackIfOld and
 * getFrontIfOld cut such text after or before the last separator.
 */
package com.alibaba.hermes.im.control.reply;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.paas.PaasFacadeUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.model.WxImContactProfile;
import com.alibaba.openatm.openim.service.AtDataParserManager;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ReplyUtils {

    private static final String TAG = "ReplyUtils";
    public static final String REFER_MESSAGE = "referMessage";
    /**
     * Keys for reply id, type and person in message extras; none of the methods here reads or
     * writes them.
     */
    public static final String EXTRA_KEY_MSG_ID = "asc_replyMsgID";
    public static final String EXTRA_KEY_MSG_TYPE = "asc_replyMsgType";
    public static final String EXTRA_KEY_PERSON_ID = "asc_replyPersonID";
    /**
     * One newline, ten dashes, one newline: 12 characters in all. REPLY_SPLIT_LINE_2 has two
     * newlines on each side, 14 characters, and the split helpers try it first.
     */
    public static final String REPLY_SPLIT_LINE = "\n----------\n";
    public static final String REPLY_SPLIT_LINE_2 = "\n\n----------\n\n";
    /**
     * When passed as msgType to isNewReplyMessageType, this value matches a quote of any type, as
     * long as the quote has a message id.
     */
    public static final int REFER_MESSAGE_TYPE_ALL = -1;
    /**
     * When a quote's sender id equals this marker, getDisplayName uses the sender name stored in
     * the quote instead of looking up a contact.
     */
    private static final String REFER_MESSAGE_FROM_TARGET = "refer_message_from_target";

    /**
     * Returns null when the source fails checkReplyMessageValid. For text, image/video and struct
     * elements it fills the quote section. Any other element type gets a new extra info whose
     * quote section is left unfilled. userLang is used only by the struct branch, and event only
     * by the text branch.
     */
    public static IcbuMessageExtraInfo buildNewReplyMessageExtra(String userLang, ImMessage sourceMessage, @Nullable FbEventData event) {
        if (!checkReplyMessageValid(sourceMessage)) {
            return null;
        }
        IcbuMessageExtraInfo extraInfo = IcbuMessageExtraInfo.newInstance();
        IcbuMessageExtraInfo.QuoteMessageGetter quoteMessage = extraInfo.getQuoteMessage();
        IcbuMessageExtraInfo.QuoteMessage.Editor quoteMessageEditor = quoteMessage.editor();
        ImMessageElement.MessageType type = sourceMessage.getMessageElement().getType();
        if (type == ImMessageElement.MessageType._TYPE_TEXT) {
            quoteMessageEditor.setMessageId(sourceMessage.getId());
            quoteMessageEditor.setMsgType(sourceMessage.getMsgType());
            quoteMessageEditor.setSenderAliId(sourceMessage.getSenderId());
            quoteMessageEditor.setOriginData(sourceMessage.getOriginalData());
            quoteMessageEditor.setSenderName(getSenderName(sourceMessage));
            // 品言文字引用逻辑
            String dinamicCardText = (String)sourceMessage.getMessageElement().getLocalExtra().get("dinamic_card_title");
            // A non-empty dinamic_card_title in the local extra wins. Otherwise the content goes
            // through getBackIfOld, so quoting an older reply quotes only its newest part, not the
            // text it had quoted itself.
            String quotedContent = TextUtils.isEmpty(dinamicCardText) ? getBackIfOld(sourceMessage.getMessageElement().content(), sourceMessage) : dinamicCardText;
            quoteMessageEditor.setContent(quotedContent);
            // 引用消息入口来自 onePage
            if (HermesUtils.isOnePageMessage(sourceMessage)) {
                extraInfo.getBasicMessageInfo().editor().setEntranceSource("onepage");
            }

            // 源消息带有业务类型时，引用消息使用该业务类型
            final IcbuMessageExtraInfo sourceIcbuExtra = HermesAtmUtils.getExtraInfo(sourceMessage);
            // The business type replaces the raw msg type set above only when it is positive; zero
            // or a negative value keeps the raw type.
            if (sourceIcbuExtra != null && sourceIcbuExtra.getBasicMessageInfo().getBizType() > 0) {
                quoteMessageEditor.setMsgType(sourceIcbuExtra.getBasicMessageInfo().getBizType());
            }

            // 补充 quoteMessageGetter 中 targetId 与 targetType
            String sourceContent = sourceMessage.getMessageElement().content();
            // The text is read as a URI to pick up the qaType and attrId query parameters. For
            // ordinary text these come out null, or the call throws, and the empty catch lets the
            // quote still be built.
            try {
                Uri uri = Uri.parse(sourceContent);
                quoteMessageEditor.setTargetType(uri.getQueryParameter("qaType"));
                quoteMessageEditor.setTargetId(uri.getQueryParameter("attrId"));
            } catch (Exception e) {
            }
            // 兼容处理fb卡片文案
            if (TextUtils.isEmpty(quoteMessage.getTargetType())) {
                quoteMessageEditor.setTargetType(getStringFromActionParams(event, "qaType"));
            }
            if (TextUtils.isEmpty(quoteMessage.getTargetId())) {
                quoteMessageEditor.setTargetId(getStringFromActionParams(event, "attrId"));
            }
        } else if (type == ImMessageElement.MessageType._TYPE_IMAGE || type == ImMessageElement.MessageType._TYPE_VIDEO) {
            quoteMessageEditor.setMessageId(sourceMessage.getId());
            quoteMessageEditor.setMsgType(sourceMessage.getMsgType());
            quoteMessageEditor.setSenderAliId(sourceMessage.getSenderId());
            Context context = SourcingBase.getInstance().getApplicationContext();
            // Image and video quotes carry a fixed localized placeholder as their content. The
            // media details travel in the origin data, where getReplyInfoImg, getReplyInfoVid,
            // getReplyInfoWidth and the other readers find them.
            quoteMessageEditor.setContent(context.getString(R.string.im_chat_refer_message_unsupported_compat_en));
            quoteMessageEditor.setOriginData(sourceMessage.getOriginalData());
            quoteMessageEditor.setSenderName(getSenderName(sourceMessage));
        } else if (type == ImMessageElement.MessageType._TYPE_STRUCT) {
            quoteMessageEditor.setMessageId(sourceMessage.getId());
            quoteMessageEditor.setMsgType(sourceMessage.getMsgType());
            quoteMessageEditor.setSenderAliId(sourceMessage.getSenderId());
            Map<String, Object> originalData = sourceMessage.getOriginalData();
            // The original data is serialized to JSON, parsed back into content by
            // AtDataParserManager, and summarized in userLang to become the quote text.
            String content = AtDataParserManager.getSummary(
                    AtDataParserManager.getContentFromJsonStr(JSON.toJSONString(originalData)), userLang);
            quoteMessageEditor.setContent(content);
            quoteMessageEditor.setOriginData(originalData);
            quoteMessageEditor.setSenderName(getSenderName(sourceMessage));
        }
        return extraInfo;
    }

    // 发起引用消息时的合法性校验
    private static boolean checkReplyMessageValid(ImMessage message) {
        // A quote needs an element that is not a recall, plus both a sender id and a receivers id;
        // missing any of these refuses the reply.
        if (message == null || message.getMessageElement() == null) {
            return false;
        }
        if (message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_RECALL) {
            return false;
        }
        if (message.getSenderId() == null || message.getReceiversId() == null) {
            return false;
        }
        return true;
    }

    /**
     * Example: "a\n----------\nb" has no double separator, and the single separator starts at
     * index 1, so start = 1 + 12 = 13 and the result is "b". Text without a separator, or null,
     * comes back unchanged.
     */
    private static String getBackIfOld(String messageText, ImMessage sourceMessage) {
        if (messageText != null && (messageText.contains(REPLY_SPLIT_LINE) || messageText.contains(REPLY_SPLIT_LINE_2))) {
            // The double form is checked first because it contains the single form. In
            // "x\n\n----------\n\ny", cutting after the single separator would leave "\ny" with a
            // stray newline.
            final int position = messageText.lastIndexOf(REPLY_SPLIT_LINE_2);
            int start;
            try {
                if (position >= 0) {
                    start = position + REPLY_SPLIT_LINE_2.length();
                    return messageText.substring(start);
                }
                start = messageText.lastIndexOf(REPLY_SPLIT_LINE);
                if (start >= 0) {
                    start = start + REPLY_SPLIT_LINE.length();
                    return messageText.substring(start);
                }
            } catch (Exception e) {
            }
            return messageText;
        }
        return messageText;
    }

    /**
     * Produces "[" + file label + "]" + name from the quoted card params, or "" when no name
     * exists. getReplayCardParams never returns null, so in practice only the name is checked.
     */
    public static String getCardParamsName(ImMessage msg, Context context) {
        Map<String, String> replayCardParams = getReplayCardParams(msg);
        if (replayCardParams != null && replayCardParams.get("name") != null) {
            return "[" + context.getString(R.string.messenger_chatlist_lastwordfile) + "]" + replayCardParams.get("name");
        }
        return "";
    }

    /**
     * Tries each source in turn: a robot label if this message is auto-reception; for a reply, a
     * robot label if the quoted message is auto-reception; then the quote's stored sender name or
     * a contact lookup by the quoted sender id; and last the author's display name. The result can
     * still be null.
     */
    public static String getDisplayName(ImMessage message, final String aliId) {
        IcbuMessageExtraInfo icbuMessageExtraInfo = HermesAtmUtils.getExtraInfo(message);
        if (icbuMessageExtraInfo != null && icbuMessageExtraInfo.getBasicMessageInfo().getExtParams().isAutoReception()) {
            return SourcingBase.getInstance().getApplicationContext().getResources().getString(R.string.asc_atm_reception_range_robot);
        }
        String sender = null;
        if (isReplyMessage(message)) {
            IcbuMessageExtraInfo.QuoteMessageGetter quoteMessageGetter = getReferMessage(message);
            if (quoteMessageGetter != null) {
                ImMessage referMessage = null;
                try {
                    // The quoted message is fetched by its id within this conversation. Any
                    // failure leaves referMessage null, and the robot check then finds no extra
                    // info.
                    referMessage = ImEngine.withAliId(aliId).getImMessageService().getMessage(quoteMessageGetter.getMessageId(), message.getConversationId());
                } catch (Exception e) {
                }
                IcbuMessageExtraInfo referMessageExtraInfo = HermesAtmUtils.getExtraInfo(referMessage);
                if (referMessageExtraInfo != null) {
                    if (referMessageExtraInfo.getBasicMessageInfo().getExtParams().isAutoReception()) {
                        Context context = SourcingBase.getInstance().getApplicationContext();
                        sender = context.getResources().getString(R.string.asc_atm_reception_range_robot);
                    }
                }
            }

            if (TextUtils.isEmpty(sender)) {
                String senderId = getReplyPersonId(message);
                if (REFER_MESSAGE_FROM_TARGET.equals(senderId)) {
                    sender = getReplyInfoSenderName(message);
                } else {
                    ImUser user = ImEngine.withAliId(aliId).getImContactService().getUser(senderId);
                    if (user != null) {
                        sender = user.getDisplayName();
                    }
                }
            }
        }

        if (TextUtils.isEmpty(sender)) {
            ImUser user = message.getAuthor();
            if (user != null) {
                sender = user.getDisplayName();
            }
        }
        return sender;
    }

    /**
     * Returns the quoted middle of an older reply: the text after the first blank line and before
     * the last double separator. Example: "title\n\nquoted\n\n----------\n\nnew" gives titleStart
     * 5 and titleEnd 13, so the result is substring(7, 13) = "quoted".
     */
    private static String getFrontIfOld(String messageText, ImMessage sourceMessage) {
        if (messageText != null && (messageText.contains(REPLY_SPLIT_LINE) || messageText.contains(REPLY_SPLIT_LINE_2))) {
            int titleStart = messageText.indexOf("\n\n");
            int titleEnd = messageText.lastIndexOf(REPLY_SPLIT_LINE_2);
            // titleStart > 0 rejects text that begins with the newline. titleEnd must lie past the
            // title break, or the substring would be empty or invalid. If either check fails, the
            // code tries the single-newline form below, and if that also fails the text is
            // returned whole.
            if (titleEnd > titleStart + 2 && titleStart > 0) {
                return messageText.substring(titleStart + 2, titleEnd);
            }
            titleStart = messageText.indexOf("\n");
            titleEnd = messageText.lastIndexOf(REPLY_SPLIT_LINE);
            if (titleEnd > titleStart + 1 && titleStart > 0) {
                return messageText.substring(titleStart + 1, titleEnd);
            }
        }
        return messageText;
    }

    /**
     * String.valueOf turns a missing key or a null value into the string "null". A real null is
     * returned only when there is no quote or the quote has no origin data.
     */
    private static String getOriginalDataByKey(ImMessage sourceMessage, String key) {
        IcbuMessageExtraInfo.QuoteMessageGetter quoteMessage = getReferMessage(sourceMessage);
        if (quoteMessage != null) {
            Map<String, Object> data = quoteMessage.getOriginData();
            if (data != null) {
                Object result = data.get(key);
                return String.valueOf(result);
            }
        }
        return null;
    }

    /**
     * Gives the quote section only when checkExists says one is present. Every quote reader in
     * this class relies on this, so a message without a quote makes them return null, 0 or an
     * empty map.
     */
    public static IcbuMessageExtraInfo.QuoteMessageGetter getReferMessage(ImMessage sourceMessage) {
        IcbuMessageExtraInfo icbuMessageExtraInfo = HermesAtmUtils.getExtraInfo(sourceMessage);
        if (icbuMessageExtraInfo != null) {
            final IcbuMessageExtraInfo.QuoteMessageGetter quoteMessageGetter = icbuMessageExtraInfo.getQuoteMessage();
            if (quoteMessageGetter.checkExists()) {
                return icbuMessageExtraInfo.getQuoteMessage();
            }
        }
        return null;
    }

    /**
     * Never returns null. Values are stringified and null values skipped. If "params" is absent,
     * or is not a JSON object, any parse failure is swallowed and the map stays empty.
     */
    public static Map<String, String> getReplayCardParams(ImMessage sourceMessage) {
        Map<String, String> result = new HashMap<>();
        String params = getOriginalDataByKey(sourceMessage, "params");
        if (params != null) {
            try {
                JSONObject parmaJson = JSON.parseObject(params);
                for (Object key : parmaJson.keySet()) {
                    Object value = parmaJson.get(key);
                    if (value != null) {
                        result.put(String.valueOf(key), String.valueOf(value));
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Uses the same content rule as the text branch of buildNewReplyMessageExtra, but requires the
     * element to have extra info and returns null without it.
     */
    public static String getReplyContent(ImMessage sourceMessage) {
        if (sourceMessage == null || sourceMessage.getMessageElement() == null || sourceMessage.getMessageElement().getExtraInfo() == null) {
            return null;
        }
        // 品言文字引用逻辑
        String dinamicCardText = (String)sourceMessage.getMessageElement().getLocalExtra().get("dinamic_card_title");
        String quotedContent = TextUtils.isEmpty(dinamicCardText) ? getBackIfOld(sourceMessage.getMessageElement().content(), sourceMessage) : dinamicCardText;
        return quotedContent;
    }

    /**
     * Prefers the quote content stored in the extra info, trimmed to its newest part. When that is
     * empty or missing, it falls back to the quoted middle of this message's own older-style text.
     */
    public static String getReplyInfo(ImMessage sourceMessage) {
        final String replyInfoText = getReplyInfoText(sourceMessage);
        if (!TextUtils.isEmpty(replyInfoText)) {
            return getBackIfOld(replyInfoText, sourceMessage);
        } else {
            return getFrontIfOld(sourceMessage.getMessageElement().content(), sourceMessage);
        }
    }

    public static String getReplyInfoFileId(ImMessage sourceMessage) {
        return getOriginalDataByKey(sourceMessage, "fileId");
    }

    /**
     * A missing key arrives as "null", which is not digits-only, so absent or non-numeric sizes
     * give 0.
     */
    public static int getReplyInfoHeight(ImMessage sourceMessage) {
        final String originalDataByKey = getOriginalDataByKey(sourceMessage, "height");
        if (ImUtils.isDigitsOnly(originalDataByKey)) {
            return Integer.parseInt(originalDataByKey);
        }
        return 0;
    }

    /**
     * A non-empty url is passed through PaasFacadeUtil.getTestEnvAliCloudUrl; null or "" is
     * returned as is.
     */
    public static String getReplyInfoImg(ImMessage sourceMessage) {
        final String originalDataByKey = getOriginalDataByKey(sourceMessage, "url");
        if (!TextUtils.isEmpty(originalDataByKey)) {
            return PaasFacadeUtil.getTestEnvAliCloudUrl(originalDataByKey);
        }
        return originalDataByKey;
    }

    public static String getReplyInfoMsgId(ImMessage sourceMessage) {
        IcbuMessageExtraInfo.QuoteMessageGetter tempQuoteGetter = getReferMessage(sourceMessage);
        if (tempQuoteGetter == null) {
            return null;
        }
        return tempQuoteGetter.getMessageId();
    }

    public static String getReplyInfoSenderName(ImMessage sourceMessage) {
        final IcbuMessageExtraInfo.QuoteMessageGetter referMessage = getReferMessage(sourceMessage);
        if (referMessage == null) {
            return null;
        }
        return referMessage.getSenderName();
    }

    public static long getReplyInfoSize(ImMessage sourceMessage) {
        final String originalDataByKey = getOriginalDataByKey(sourceMessage, "size");
        if (ImUtils.isDigitsOnly(originalDataByKey)) {
            return Long.parseLong(originalDataByKey);
        }
        return 0;
    }

    public static String getReplyInfoText(ImMessage sourceMessage) {
        IcbuMessageExtraInfo.QuoteMessageGetter referMessage = getReferMessage(sourceMessage);
        if (referMessage == null) {
            return null;
        }
        return referMessage.getContent();
    }

    public static String getReplyInfoVid(ImMessage sourceMessage) {
        return getOriginalDataByKey(sourceMessage, "url");
    }

    public static String getReplyInfoVidPreview(ImMessage sourceMessage) {
        return getOriginalDataByKey(sourceMessage, "pic");
    }

    public static int getReplyInfoWidth(ImMessage sourceMessage) {
        final String originalDataByKey = getOriginalDataByKey(sourceMessage, "width");
        if (ImUtils.isDigitsOnly(originalDataByKey)) {
            return Integer.parseInt(originalDataByKey);
        }
        return 0;
    }

    public static String getReplyPersonId(ImMessage sourceMessage) {
        IcbuMessageExtraInfo.QuoteMessageGetter quoteMessageGetter = getReferMessage(sourceMessage);
        if (quoteMessageGetter != null) {
            return quoteMessageGetter.getSenderAliId();
        }
        return null;
    }

    /**
     * Only authors whose profile is a WxImContactProfile get a name here, any other profile yields
     * null. The preference order is "first last", then first name, then last name, then login id,
     * then Ali id.
     */
    private static String getSenderName(ImMessage msg) {
        ImUser priSender = msg.getAuthor();
        if (priSender == null) {
            return null ;
        }
        if (priSender.getUserProfile() instanceof WxImContactProfile) {
            WxImContactProfile wxImContactProfile = (WxImContactProfile) priSender.getUserProfile();
            String firstName = wxImContactProfile.getFirstName();
            String lastName = wxImContactProfile.getLastName();
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                return firstName + " " + lastName;
            }
            if (!TextUtils.isEmpty(firstName)) {
                return firstName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                return lastName;
            }
            if (!TextUtils.isEmpty(priSender.getLoginId())) {
                return priSender.getLoginId();
            }
            return priSender.getAliId();
        }
        return null;
    }

    @Nullable
    private static String getStringFromActionParams(FbEventData event, @NotNull String key) {
        if (event != null && event.data != null && event.data.length > 0) {
            Object object = event.data[0];
            if (object instanceof JSONObject) {
                JSONObject data = (JSONObject) object;
                if (data.containsKey("actionParams")) {
                    JSONObject actionParams = data.getJSONObject("actionParams");
                    if (actionParams.containsKey(key)) {
                        return actionParams.getString(key);
                    }
                }
            }
        }
        return null;
    }

    public static boolean isNewReplyMessageFile(ImMessage sourceMessage) {
        // Accepts either of two quoted msg type codes for files; the image and video checks below
        // follow the same pattern with their own pairs.
        return isNewReplyMessageType(sourceMessage, 107) || isNewReplyMessageType(sourceMessage, 61);
    }

    public static boolean isNewReplyMessageImg(ImMessage sourceMessage) {
        return isNewReplyMessageType(sourceMessage, 102) || isNewReplyMessageType(sourceMessage, 60);
    }

    private static boolean isNewReplyMessageType(ImMessage sourceMessage, int msgType) {
        IcbuMessageExtraInfo.QuoteMessageGetter quoteMessageGetter = getReferMessage(sourceMessage);
        // A quote without a message id never matches, even when its type would.
        return quoteMessageGetter != null && quoteMessageGetter.getMessageId() != null
                && (msgType == quoteMessageGetter.getMsgType() || msgType == REFER_MESSAGE_TYPE_ALL);
    }

    public static boolean isNewReplyMessageVid(ImMessage sourceMessage) {
        return isNewReplyMessageType(sourceMessage, 105) || isNewReplyMessageType(sourceMessage, 62);
    }

    /**
     * Same existence test as getReferMessage, returned as a boolean.
     */
    public static boolean isReplyMessage(ImMessage sourceMessage) {
        IcbuMessageExtraInfo icbuMessageExtraInfo = HermesAtmUtils.getExtraInfo(sourceMessage);
        if (icbuMessageExtraInfo != null) {
            return icbuMessageExtraInfo.getQuoteMessage().checkExists();
        }
        return false;
    }

    public static boolean isReplyMessageTxt(ImMessage sourceMessage) {
        // Each type check can be true only when a quote exists, and isReplyMessage is true for any
        // quote. So the result always equals isReplyMessage, and image, file and video replies
        // count here too.
        return isNewReplyMessageType(sourceMessage, 101) || isNewReplyMessageType(sourceMessage, 1) || isReplyMessage(sourceMessage);
    }

}
