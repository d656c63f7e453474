/*
 * Builds the row items a chat list shows from a batch of IM messages. convertMessage walks them in
 * order and adds time rows. Messages with qualifying extra info are expanded into several rows via
 * getIcbuDataItemList and getIcbuDataItems. The rest go one by one through convertMessageToItem,
 * which picks a row type from HermesChatConfig by schema string, based on message type, reply
 * kind, translation cache state and card kind. Every built item goes through fillContextInfo,
 * which attaches the presenters, chat context and input action that subclasses supply. Across the
 * loop it carries the previous message, whether that one expanded, and the last smart reception
 * card time.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.hermes.HermesChatConfig;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.control.reply.ReplyUtils;
import com.alibaba.hermes.im.control.translate.utils.TranslateCacheManager;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.ChattingMultiType;
import com.alibaba.hermes.im.model.FirstIconOneClickBusinessCenter;
import com.alibaba.hermes.im.model.impl.TimeChattingItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardDefaultChatItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardSystemChatItem;
import com.alibaba.hermes.im.model.impl.inquiry.AbsIcbuChattingItem;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ChatContext;
import com.alibaba.im.common.model.im.IcbuExtData;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.translate.TranslateInfo;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.UrlCardUtil;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.LocalSystemAction;
import com.alibaba.openatm.util.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply the presenters, chat context and input action; the ChatViewer callbacks
 * further down are empty here, so a subclass overrides only the ones it needs.
 */
public abstract class AbsChatViewer implements ChatViewer {

    /**
     * Passed to every convertDataToItemView call so row types can build their views.
     */
    private final Context mContext;
    /**
     * Handed unchanged to each created row.
     */
    private final PageTrackInfo mPageTrackInfo;
    /**
     * Fetched once at construction; every schema string below is resolved to a row type through
     * this config.
     */
    private final HermesChatConfig mChatConfig;

    public AbsChatViewer(Context context, PageTrackInfo trackInfo) {
        mContext = context;
        mPageTrackInfo = trackInfo;
        mChatConfig = HermesChatConfig.getInstance();
    }

    /**
     * Read again by fillContextInfo for every item, so it should return the current presenter
     * whenever conversion runs; it is also called directly when an outgoing-translation row is
     * built.
     */
    public abstract PresenterTranslate getPresenterTranslate();

    public abstract PresenterChat getPresenterChat();

    public abstract ChatContext getChatContext();

    /**
     * May be null; fillContextInfo passes the value on as it is.
     */
    @Nullable
    public abstract IInputPluginView.OnChildInputViewAction getInputViewAction();

    /**
     * Resolves card-like and plain text messages in a fixed priority. A business card type is
     * tried first, but only when isConvertBusinessCard is set. For text elements it then tries an
     * outgoing translation, a cached translation and a URL in the content, and finally falls back
     * to the default text row. For example, a text message with no usable translation entry whose
     * content matches a URL becomes a "schema_url_card" row.
     */
    private ChattingMultiItem convertMessageToCardItem(ImMessage imMessage, boolean isUserVisible, boolean isConvertBusinessCard) {

        ImMessageElement msgElement = imMessage.getMessageElement();
        String messageContent = msgElement.content();

        ChattingMultiType chattingMultiType;
        ChattingMultiItem chattingMultiItem;
        PresenterChat presenterChat = getPresenterChat();
        // Only the business card case of convertMessageToItem passes true; other callers start at
        // the text checks.
        if (isConvertBusinessCard) {
            int businessCardType = BusinessCardUtil.getBusinessCardType(imMessage);
            // A type of 0 or below, or a schema that resolves to null, drops through to the text
            // checks instead of returning.
            if (businessCardType > 0) {
                switch (businessCardType) {
                    case 13:
                        chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_yunpan_schema_image");
                        break;
                    case 12:
                        chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_yunpan_schema_file");
                        break;
                    case 14:
                        chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_yunpan_schema_video");
                        break;
                    // Any other positive type uses the generic card schema.
                    default:
                        chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("fb_card_default");
                        break;
                }

                if (chattingMultiType != null) {
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, presenterChat, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }
        }

        // Non-text elements, such as system actions passed in from convertMessageToItem, skip
        // every check below and get the default text row.
        if (msgElement.getType() == ImMessageElement.MessageType._TYPE_TEXT) {
            // Judged against the current user's id; when it matches, the translate presenter is
            // also told through onSendTranslateMsgShow that such a row is being shown.
            if (HermesAtmUtils.isInputTranslateType(imMessage, presenterChat.getSelfAliId())) {
                //发送翻译
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_text_translate_input");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, presenterChat, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                getPresenterTranslate().onSendTranslateMsgShow();
                return chattingMultiItem;
            } else {
                // The cache is looked up per user id; only an entry with a non-zero state selects
                // the translated row, so a missing entry or state 0 falls on to the URL check.
                TranslateInfo translateInfo = TranslateCacheManager.getInstance(presenterChat.getSelfAliId()).getCache(imMessage);
                if (translateInfo != null && translateInfo.getState() != 0) {
                    //翻译消息
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_text_translate");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, presenterChat, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }

            // Matches against the raw content read at the top of the method.
            if (UrlCardUtil.matchUrl(messageContent)) {
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_url_card");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, presenterChat, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                return chattingMultiItem;
            }
        }

        // Fallback for everything not claimed above.
        ChattingMultiType defaultTextChattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_text");
        chattingMultiItem = defaultTextChattingMultiType.convertDataToItemView(mContext, imMessage, presenterChat, isUserVisible, mPageTrackInfo);
        fillContextInfo(chattingMultiItem);
        return chattingMultiItem;
    }

    /**
     * Attaches the translate and chat presenters, the chat context and the input action by calling
     * the abstract getters, then returns the same item so callers can add the result directly; a
     * null item is returned as null.
     */
    private ChattingMultiItem<ImMessage> fillContextInfo(ChattingMultiItem<ImMessage> chattingMultiItem) {
        if (chattingMultiItem == null) {
            return null;
        } else {
            chattingMultiItem.setPresenterTranslate(getPresenterTranslate());
            chattingMultiItem.setPresenterChat(getPresenterChat());
            chattingMultiItem.setChatContext(getChatContext());
            chattingMultiItem.setInputViewInterface(getInputViewAction());
            return chattingMultiItem;
        }
    }

    /**
     * Builds the row for the synthetic block tip message made in convertMessage; isUserVisible is
     * always false for it.
     */
    private ChattingMultiItem getBlockTipItem(ImMessage imMessage) {
        ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_group_block");
        ChattingMultiItem chattingMultiItem = chattingMultiType.convertDataToItemView(
                mContext, imMessage, getPresenterChat(), false, mPageTrackInfo);
        fillContextInfo(chattingMultiItem);
        return chattingMultiItem;
    }

    /**
     * Returns null when the message has no extra info or matches none of the conditions below, and
     * convertMessage then treats it as an ordinary message. Otherwise the message is expanded by
     * getIcbuDataItems, which applies its own order of checks; the order here only decides whether
     * any branch matches.
     */
    private List<ChattingMultiItem<ImMessage>> getIcbuDataItemList(ImMessage imMessage) {
        IcbuMessageExtraInfo icbuExtra = HermesAtmUtils.getExtraInfo(imMessage);
        if (icbuExtra == null) {
            return null;
        } else if (
                icbuExtra.getBasicMessageInfo().isSystemMessage()
                        && icbuExtra.getBasicMessageInfo().getBizType() == 9600
                        && icbuExtra.getBasicMessageInfo().getCardUrls() != null
                        && icbuExtra.getBasicMessageInfo().getCardUrls().size() > 0
        ) {
            // Biz type 9600 system messages qualify here only with at least one card URL; a null
            // or empty list lets them fall to the later checks.
            return getIcbuDataItems(imMessage, icbuExtra);
        } else if (icbuExtra.getBasicMessageInfo().isSystemMessage() && BusinessCardUtil.isBusinessCard(imMessage)) {
            return getIcbuDataItems(imMessage, icbuExtra);
        } else if (icbuExtra.getBasicMessageInfo().isCardStyle() && icbuExtra.getBasicMessageInfo().getCardUrls() != null && icbuExtra.getBasicMessageInfo().getCardUrls().size() > 0) {
            // Card style messages likewise need a non-empty card URL list.
            return getIcbuDataItems(imMessage, icbuExtra);
        } else if (icbuExtra.getBasicMessageInfo().isTransferReceipt()) {
            return getIcbuDataItems(imMessage, icbuExtra);
        } else if (icbuExtra.getBasicMessageInfo().isCardExchange()) {
            return getIcbuDataItems(imMessage, icbuExtra);
        } else if (icbuExtra.getBasicMessageInfo().isLogistics()) {
            return getIcbuDataItems(imMessage, icbuExtra);
        } else if (FirstIconOneClickBusinessCenter.isFirstIconOneClickStyleMsg(icbuExtra.getBasicMessageInfo().getBizType())) {
            return getIcbuDataItems(imMessage, icbuExtra);
        }

        // No branch matched, so the message is rendered as a single ordinary row.
        return null;
    }

    /**
     * The time separator is built from the message it precedes, with isUserVisible false.
     */
    private ChattingMultiItem getTimeItem(ImMessage imMessage) {
        ChattingMultiType timeMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_time");
        ChattingMultiItem timeChattingItem = timeMultiType.convertDataToItemView(mContext, imMessage, getPresenterChat(), false, mPageTrackInfo);
        fillContextInfo(timeChattingItem);
        return timeChattingItem;
    }

    /**
     * True only when both messages and both authors are present and the AliIds differ; any null
     * yields false, so a missing author never makes an avatar appear by itself.
     */
    private boolean isDifferentAuthor(ImMessage preMessage, ImMessage nowMessage) {
        return preMessage != null && nowMessage != null && preMessage.getAuthor() != null && nowMessage.getAuthor() != null &&
                !TextUtils.equals(preMessage.getAuthor().getAliId(), nowMessage.getAuthor().getAliId());
    }

    /**
     * Outside chat type 1, the user's own messages never show name and avatar. Otherwise the
     * avatar shows when needTime is set, when there is no previous message, after a system, recall
     * or system-style message, or when the author changes. For example, a peer's second message
     * right after their first, with needTime false, gets false.
     */
    private boolean isNeedShowAvatar(ImMessage preMessage, ImMessage nowMessage, boolean needTime, boolean messageSentByMySelf) {
        if (getPresenterChat().getChatType() != 1 && messageSentByMySelf) {
            //第一人称不展示名称与头像
            return false;
        } else {
            // needTime is the raw needInsertTime result from convertMessage, which is set even
            // when HermesUtils.needTime kept the time row from being added.
            if (needTime
                    || preMessage == null
                    || preMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_SYSTEM
                    || preMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_RECALL
                    || HermesUtils.isSystemStyle(preMessage)) {
                return true;
            } else {
                return isDifferentAuthor(preMessage, nowMessage);
            }
        }
    }

    /**
     * A null user means nothing to check and yields false; otherwise the contact service of the
     * engine bound to selfAliId is asked about the user's AliId.
     */
    private boolean isTargetInBlackList(ImUser targetUser, String selfAliId) {
        if (targetUser != null) {
            return ImEngine.withAliId(selfAliId).getImContactService().isBlock(targetUser.getAliId());
        } else {
            return false;
        }
    }

    /**
     * A tip is wanted only for a business card message whose content contains "marketType=1" and
     * whose author is not already blocked; a null message or author gives false. Each true result
     * is also reported as a monitor event with both ids and the content.
     */
    private boolean needInsertBlockTip(ImMessage imMessage, String selfAliId) {
        if (imMessage == null) {
            return false;
        }
        ImUser targetUser = imMessage.getAuthor();
        if (targetUser == null) {
            return false;
        }
        // The blacklist lookup runs only after the card and content checks pass, because && stops
        // at the first false.
        boolean needInsertBlockTip = BusinessCardUtil.isBusinessCard(imMessage)
                && imMessage.getMessageElement().content().contains("marketType=1")
                && !isTargetInBlackList(targetUser, selfAliId);
        if (needInsertBlockTip) {
            ImUtils.monitorUT("NeedInsertBlockTipV871", (new TrackMap("selfAliId", selfAliId))
                    .addMap("targetAliId", targetUser.getAliId())
                    .addMap("marketTypeContent", imMessage.getMessageElement().content()));
        }
        return needInsertBlockTip;
    }

    /**
     * Converts the whole batch in one pass. For each message it fixes the send status and maybe
     * adds a time row. It then adds either the expanded extra-info rows or one ordinary row, and
     * maybe a block tip row after that. Null or empty input returns a fresh empty list.
     */
    @Override
    public ArrayList<ChattingMultiItem<ImMessage>> convertMessage(List<ImMessage> messageList, String selfAliId) {
        if (messageList == null || messageList.isEmpty()) {
            // A fresh list each call, so callers may modify it.
            return new ArrayList<ChattingMultiItem<ImMessage>>(0);
        } else {
            //messageList 长度
            List<ImMessage> imMessageList = new ArrayList<ImMessage>(messageList);
            // Bounds the loop by the copy made just above, so the count stays tied to the copied
            // elements.
            int originSize = imMessageList.size();

            //存放最终需要显示的视图控件，最大长度是两倍于原数据
            ArrayList<ChattingMultiItem<ImMessage>> resultList = new ArrayList<ChattingMultiItem<ImMessage>>(originSize * 2);
            // Null for the first message, which makes isNeedShowAvatar return true for it unless
            // the self rule applies.
            ImMessage preMessage = null;

            //pre Is Custom Icbu Data Type
            boolean isPreIcbuData = false;
            //上一条智能接待消息的发送时间
            long lastSmartIntentDataSendTimes = 0L;

            for (int i = 0; i < originSize; i++) {
                ImMessage imMessage = imMessageList.get(i);

                //检查并修正消息发送状态
                HermesUtils.checkMessageSendStatus(imMessage);

                // 是否需要插入时间
                boolean isNeedInsertTime = HermesUtils.needInsertTime(preMessage, imMessage);
                // Both checks must pass: needInsertTime compares against the previous message,
                // while needTime looks at this message alone. The time row is added before the
                // message's own rows.
                if (isNeedInsertTime && HermesUtils.needTime(imMessage)) {
                    //需要这条消息之前插入时间线
                    ChattingMultiItem timeChattingItem = getTimeItem(imMessage);
                    resultList.add(timeChattingItem);
                }

                ChattingMultiItem showItem;
                // Stays false unless the extra-info branch is taken; copied to isPreIcbuData at
                // the end of the iteration, so the next ordinary row shows its avatar.
                boolean isNowIcbuData = false;

                // 当前消息是否是自己发送
                boolean messageSentByMySelf = ImUtils.messageSentByMySelf(imMessage, selfAliId);

                // 如果是当前是ICBU协议的数据
                List<ChattingMultiItem<ImMessage>> myIcbuDataItems = getIcbuDataItemList(imMessage);
                // Expansion also requires a displayable message; otherwise even an expandable
                // message goes through convertMessageToItem, which gives unsupported messages
                // fallback rows.
                if (myIcbuDataItems != null && !myIcbuDataItems.isEmpty() && MessageUtils.isSupportDisplayMessage(imMessage)) {
                    isNowIcbuData = true;
                    // The expanded rows are added in the order getIcbuDataItems built them.
                    resultList.addAll(myIcbuDataItems);
                } else {
                    // 普通消息
                    showItem = convertMessageToItem(imMessage, isPreIcbuData || isNeedShowAvatar(preMessage, imMessage, isNeedInsertTime, messageSentByMySelf));
                    // A smart reception card sent within 3 minutes (180000 ms) of the previous one
                    // seen is dropped. For example, with cards at t, t+100000 and t+250000 ms, the
                    // second is dropped (100000 ≤ 180000) and becomes the new reference. The
                    // third, 150000 ms after it, is then dropped too.
                    if (showItem instanceof DynamicCardDefaultChatItem && ((DynamicCardDefaultChatItem) showItem).isSmartReceptionCard()) {
                        //过滤前3分钟内的相同智能接待消息
                        if (lastSmartIntentDataSendTimes != 0 && imMessage.getSendTimeInMillisecond() - lastSmartIntentDataSendTimes <= 3 * 60 * 1000) {
                            //直接设置为已读
                            imMessage.setReadStatus(ImMessage.ReadStatus._READ);
                            // Moving the reference forward means a chain of cards each under 3
                            // minutes apart keeps only the first.
                            lastSmartIntentDataSendTimes = imMessage.getSendTimeInMillisecond();
                            //如果前一行是时间线则移除
                            if (resultList.size() != 0 && resultList.get(resultList.size() - 1) instanceof TimeChattingItem) {
                                // A time row added for the dropped card would otherwise stand
                                // alone, so it is removed.
                                resultList.remove(resultList.size() - 1);
                            }
                            // continue skips the block tip check and the preMessage update, so the
                            // next message is compared with the message before the dropped card.
                            isPreIcbuData = false;
                            continue;
                        } else {
                            // The first card in the batch, or one more than 3 minutes after the
                            // last, is kept and becomes the new reference.
                            lastSmartIntentDataSendTimes = imMessage.getSendTimeInMillisecond();
                        }
                    }
                    // A null item adds no row, but the message still becomes preMessage below.
                    if (showItem != null) {
                        resultList.add(showItem);
                    }
                }

                // Block tips follow only messages from others. The synthetic tip gets the card's
                // send time plus 1 ms so its time is just after the card it follows.
                if (!messageSentByMySelf && needInsertBlockTip(imMessage, selfAliId)) {
                    ImMessage blockTipMessage = HermesAtmUtils.createPromotionBlockMessage(
                            imMessage.getConversationId(), imMessage.getAuthor(), "5", imMessage.getSendTimeInMillisecond() + 1);
                    ChattingMultiItem blockTiPChattingItem = getBlockTipItem(blockTipMessage);
                    resultList.add(blockTiPChattingItem);
                }

                // Updated only for messages that were not dropped, so the time and avatar
                // decisions for the next message look at the last kept one.
                preMessage = imMessage;
                isPreIcbuData = isNowIcbuData;
            }
            return resultList;
        }
    }

    /**
     * 将单条消息转换为对应的列表项
     */
    @Nullable
    public ChattingMultiItem convertMessageToItem(@Nullable ImMessage imMessage, boolean isUserVisible) {

        // Null gives null. Otherwise the first matching check wins, in this order: undisplayable
        // messages, recall, the image, video and file reply kinds, other replies, local system,
        // business card, system, text, audio, video, image, system action, struct. Anything left
        // goes to convertMessageToCardItem without card conversion. Business cards also go to
        // convertMessageToCardItem, but with card conversion on.
        if (imMessage == null) {
            return null;
        }
        // The self id decides the outgoing-translation checks and selects the per-user translation
        // cache.
        PresenterChat chatPresenter = getPresenterChat();
        String selfAliId = chatPresenter.getSelfAliId();
        ChattingMultiType chattingMultiType;
        ChattingMultiItem chattingMultiItem;

        ImMessageElement.MessageType msgType = imMessage.getMessageElement().getType();

        boolean isKnowMessage = MessageUtils.isSupportDisplayMessage(imMessage);

        // Messages that are not of a displayable kind never reach the type checks: system ones get
        // a centered unsupported row, others a contact-style unsupported row.
        if (!isKnowMessage) {

            if (MessageUtils.isSystemMessage(imMessage)) {
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("unsupported_system_middle_msg");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                return chattingMultiItem;
            } else {
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("unsupported_contacts_msg");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                return chattingMultiItem;
            }
        }

        // Recalled messages use the same system row as real system messages.
        if (msgType == ImMessageElement.MessageType._TYPE_RECALL) {//撤回
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (ReplyUtils.isNewReplyMessageImg(imMessage)) {
            // Each reply kind repeats the same three-step choice: an outgoing translation for text
            // elements, then a cached translation with non-zero state, then the plain reply row of
            // that kind.
            if (imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT && HermesAtmUtils.isInputTranslateType(imMessage, selfAliId)) {
                //发送翻译
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_img_reply_translate_input");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                // Notifies the translate presenter each time such a row is built, as
                // convertMessageToCardItem does.
                getPresenterTranslate().onSendTranslateMsgShow();
                return chattingMultiItem;
            } else {
                TranslateInfo translateInfo = TranslateCacheManager.getInstance(selfAliId).getCache(imMessage);
                if (translateInfo != null && translateInfo.getState() != 0) {
                    //翻译消息
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_img_reply_translate");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_img_reply");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (ReplyUtils.isNewReplyMessageVid(imMessage)) {//新回复视频消息
            // Same three-step choice as the image reply, with video schemas.
            if (imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT && HermesAtmUtils.isInputTranslateType(imMessage, selfAliId)) {
                //发送翻译
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_vid_reply_translate_input");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                getPresenterTranslate().onSendTranslateMsgShow();
                return chattingMultiItem;
            } else {
                TranslateInfo translateInfo = TranslateCacheManager.getInstance(selfAliId).getCache(imMessage);
                if (translateInfo != null && translateInfo.getState() != 0) {
                    //翻译消息
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_vid_reply_translate");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_vid_reply");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (ReplyUtils.isNewReplyMessageFile(imMessage)) {//新回复文件消息
            // Same three-step choice with file schemas.
            if (imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT && HermesAtmUtils.isInputTranslateType(imMessage, selfAliId)) {
                //发送翻译
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_file_reply_translate_input");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                getPresenterTranslate().onSendTranslateMsgShow();
                return chattingMultiItem;
            } else {
                TranslateInfo translateInfo = TranslateCacheManager.getInstance(selfAliId).getCache(imMessage);
                if (translateInfo != null && translateInfo.getState() != 0) {
                    //翻译消息
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_file_reply_translate");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_file_reply");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (ReplyUtils.isReplyMessage(imMessage)) {
            // Reached only by replies that are not one of the three kinds checked before, since
            // those checks come first.
            if (imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT && HermesAtmUtils.isInputTranslateType(imMessage, selfAliId)) {
                //发送翻译
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_text_reply_translate_input");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                fillContextInfo(chattingMultiItem);
                getPresenterTranslate().onSendTranslateMsgShow();
                return chattingMultiItem;
            } else {
                TranslateInfo translateInfo = TranslateCacheManager.getInstance(selfAliId).getCache(imMessage);
                if (translateInfo != null && translateInfo.getState() != 0) {
                    //翻译消息
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_text_reply_translate");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_text_reply");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (HermesAtmUtils.isLocalSystemMessage(imMessage)) {
            //本地插入消息
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
            // Local system messages pass false as isUserVisible, ignoring the caller's flag.
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, false, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (BusinessCardUtil.isBusinessCard(imMessage)) {
            //业务卡片消息
            return convertMessageToCardItem(imMessage, isUserVisible, true);
        } else if (msgType == ImMessageElement.MessageType._TYPE_SYSTEM) {
            // Reached only after the business card check, so system messages that are business
            // cards go to convertMessageToCardItem instead.
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (msgType == ImMessageElement.MessageType._TYPE_TEXT) {
            // 判断是否是本地文件消息
            if (imMessage.isLocalMsg()) {
                // Only locally created text messages are checked for the local file form; others
                // go straight to the style checks.
                if (HermesUtils.isLocalFileMessage(imMessage)) {
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_local_schema_file");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                }
            }
            // System-style and welcome texts ignore the caller's isUserVisible and pass false.
            if (HermesUtils.isSystemStyle(imMessage)) {//新系统消息
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, false, mPageTrackInfo);
                return fillContextInfo(chattingMultiItem);
            } else if (HermesAtmUtils.isWelcomeMessage(imMessage)) {
                chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_welcome_action");
                chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, false, mPageTrackInfo);
                return fillContextInfo(chattingMultiItem);
            } else { // 普通文本
                // Plain text goes through the translation and URL checks of
                // convertMessageToCardItem, without card conversion.
                chattingMultiItem = convertMessageToCardItem(imMessage, isUserVisible, false);
                fillContextInfo(chattingMultiItem);
                return chattingMultiItem;
            }
        } else if (msgType == ImMessageElement.MessageType._TYPE_AUDIO) {//音频消息
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_voice");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (msgType == ImMessageElement.MessageType._TYPE_VIDEO) {//视频消息
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_video");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (msgType == ImMessageElement.MessageType._TYPE_IMAGE) {//图片消息
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_default_schema_image");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        } else if (msgType == ImMessageElement.MessageType._TYPE_SYSTEM_ACTION) {//系统事件
            // The action type is parsed from the element content. The two listed types get the
            // system row; anything else goes to convertMessageToCardItem, which gives non-text
            // elements the default text row.
            String systemActionType = LocalSystemAction.getType(imMessage.getMessageElement().content());
            switch (systemActionType) {
                case "[serious_message]":
                case "[block_message]":
                    chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
                    chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
                    fillContextInfo(chattingMultiItem);
                    return chattingMultiItem;
                default:
                    return convertMessageToCardItem(imMessage, isUserVisible, false);
            }
        } else if (msgType == ImMessageElement.MessageType._TYPE_STRUCT) {//结构化消息
            chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_schema_struct");
            chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, imMessage, chatPresenter, isUserVisible, mPageTrackInfo);
            fillContextInfo(chattingMultiItem);
            return chattingMultiItem;
        }

        // Element types without a branch of their own also get the default text row, since
        // convertMessageToCardItem skips its text checks for non-text elements.
        return convertMessageToCardItem(imMessage, isUserVisible, false);
    }

    /**
     * The ChatViewer callbacks from here on do nothing in this class; subclasses override the ones
     * they handle.
     */
    @Override
    public void updateMessage(ImMessage imMessage) {
    }

    @Override
    public void updateTargetProfile(ImUser imUser) {
    }

    @Override
    public void showInputStatus(int status) {
    }

    @Override
    public void startVoiceTalk() {
    }

    @Override
    public void startVideoTalk() {
    }

    @Override
    public void onMessageUpdate(@NonNull ImMessage message, int action) {
    }

    @Override
    public void onDeleted(String targetAliId) {
    }

    @Override
    public void onBlocked(String targetAliId) {
    }

    @Override
    public void onUnblocked(String targetAliId) {
    }

    /**
     * Expands one extra-info message into rows. Logistics, one-click style and system business
     * card messages each return a single row. Otherwise the list holds a header row (skipped for
     * biz type 9600), one card row per card URL, and a footer row when there are actions. Card
     * exchanges add one footer row per "APP" action. For example, a biz type other than 9600 with
     * two card URLs and actions gives header, card, card and then, unless getIcbuDataFooterItems
     * returns null, the footer.
     */
    @NonNull
    public List<ChattingMultiItem<ImMessage>> getIcbuDataItems(ImMessage chatMessage, IcbuMessageExtraInfo icbuMessageExtraInfo) {
        // Can end up empty when no header, card or footer applies; convertMessage then falls back
        // to an ordinary row.
        List<ChattingMultiItem<ImMessage>> retList = new ArrayList<>();

        //处理物流消息
        if (icbuMessageExtraInfo.getBasicMessageInfo().isLogistics()) {
            // Logistics is checked first, so a logistics message never gets header, cards or
            // footer.
            ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
            ChattingMultiItem chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, chatMessage, getPresenterChat(), false, mPageTrackInfo);
            retList.add(fillContextInfo(chattingMultiItem));
            return retList;
        }

        //处理一键操作样式消息
        if (FirstIconOneClickBusinessCenter.isFirstIconOneClickStyleMsg(icbuMessageExtraInfo.getBasicMessageInfo().getBizType())) {
            ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("schema_icbu_new_system");
            ChattingMultiItem chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, chatMessage, getPresenterChat(), false, mPageTrackInfo);
            retList.add(fillContextInfo(chattingMultiItem));
            return retList;
        }

        //系统业务卡片消息
        if (icbuMessageExtraInfo.getBasicMessageInfo().isSystemMessage() && BusinessCardUtil.isBusinessCard(chatMessage)) {
            ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("fb_card_middle");
            ChattingMultiItem chattingMultiItem = chattingMultiType.convertDataToItemView(
                    mContext,
                    chatMessage,
                    getPresenterChat(),
                    false,
                    mPageTrackInfo
            );

            // The middle card takes its URL from the message content itself, not from the card URL
            // list, and only when the row is a DynamicCardSystemChatItem.
            if (chattingMultiItem instanceof DynamicCardSystemChatItem) {
                ((DynamicCardSystemChatItem) chattingMultiItem).setCardUrl(chatMessage.getMessageElement().content());
            }
            retList.add(fillContextInfo(chattingMultiItem));
            return retList;
        }

        // Biz type 9600 messages get neither the header nor any footer; only their card rows are
        // shown.
        boolean showHeader = icbuMessageExtraInfo.getBasicMessageInfo().getBizType() != 9600;

        if (showHeader) {
            //放入头
            ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_SCHEMA_INQUIRY_DISPATCHER_HEADER");
            // fillContextInfo returns the item it was given, so its result can be added directly.
            retList.add(
                    fillContextInfo(
                            chattingMultiType.convertDataToItemView(
                                    mContext, chatMessage, getPresenterChat(), false, mPageTrackInfo)
                    )
            );
        }

        //放入中间卡片信息
        List<String> cardUrls = icbuMessageExtraInfo.getBasicMessageInfo().getCardUrls();
        if (cardUrls != null && cardUrls.size() > 0) {

            // Each URL gets its own row built from the same message; the URL is set only when the
            // row is a DynamicCardSystemChatItem.
            for (String cardUrl : cardUrls) {
                ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("fb_card_system");

                ChattingMultiItem chattingMultiItem = chattingMultiType.convertDataToItemView(
                        mContext,
                        chatMessage,
                        getPresenterChat(),
                        false,
                        mPageTrackInfo
                );

                if (chattingMultiItem instanceof DynamicCardSystemChatItem) {
                    ((DynamicCardSystemChatItem) chattingMultiItem).setCardUrl(cardUrl);
                }
                retList.add(fillContextInfo(chattingMultiItem));
            }
        }

        //尾部信息
        List<IcbuExtData.Action> actions = icbuMessageExtraInfo.getMessageDisplayInfo().getActions();
        // The footer needs a non-empty action list and showHeader. getIcbuDataFooterItems may
        // still decline and return null, in which case nothing is added.
        if (actions != null && actions.size() > 0 && showHeader) {

            ChattingMultiItem multiItem = getIcbuDataFooterItems(chatMessage, actions);
            if (multiItem != null) {
                retList.add(multiItem);
            }

        }
        //名片交换消息的操作项
        if (icbuMessageExtraInfo.getBasicMessageInfo().isCardExchange() && actions != null && showHeader) {
            // For card exchanges, each non-null action of type "APP" adds a further footer row.
            // When that row is an AbsIcbuChattingItem, the message's display info actions are
            // replaced with a list holding only that action.
            for (IcbuExtData.Action action : actions) {
                if (action != null && TextUtils.equals(action.type, "APP")) {
                    ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_SCHEMA_INQUIRY_DISPATCHER_FOOTER");
                    ChattingMultiItem chattingMultiItem = fillContextInfo(chattingMultiType.convertDataToItemView(mContext, chatMessage, getPresenterChat(), false, mPageTrackInfo));
                    if (chattingMultiItem instanceof AbsIcbuChattingItem) {
                        icbuMessageExtraInfo.getMessageDisplayInfo().editor().setActions(Collections.singletonList(action));
                    }
                    retList.add(chattingMultiItem);
                }
            }
        }
        return retList;
    }

    /**
     * Builds the footer row unless the element's card type is 15 and the fixCardFooterIfNoAction
     * switch is on. In that case the footer appears only if the first "APP" or "ALL" action has a
     * non-empty scheme. For example, actions [null, APP with empty scheme, ALL with scheme] give
     * no footer, because the search stops at the APP action. When declined, a monitor event with
     * the message id is reported and null is returned.
     */
    @VisibleForTesting
    @Nullable
    public ChattingMultiItem getIcbuDataFooterItems(@NonNull ImMessage chatMessage, @NonNull List<IcbuExtData.Action> actions) {
        //动态卡片在开关打开时，需有带跳转地址的 APP/ALL 操作才展示尾部
        boolean mIsCheckIcbuDataFooterItems = true;
        ImMessageElement messageElement = chatMessage.getMessageElement();
        // Checking the element for null first keeps getCardType from being called on a missing
        // element; the switch is read only when the card type is 15.
        if (messageElement != null
                && chatMessage.getMessageElement().getCardType() == 15
                && ImBizAbUtils.fixCardFooterIfNoAction()) {
            // Starts from false, so a list without any "APP" or "ALL" action gives no footer.
            mIsCheckIcbuDataFooterItems = false;
            for (IcbuExtData.Action action : actions) {
                if (action != null && ("APP".equals(action.type) || "ALL".equals(action.type))) {
                    mIsCheckIcbuDataFooterItems = !TextUtils.isEmpty(action.scheme);
                    // Only the first "APP" or "ALL" action decides; later ones are ignored.
                    break;
                }
            }
        }
        if (mIsCheckIcbuDataFooterItems) {
            ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeBySchema("_SCHEMA_INQUIRY_DISPATCHER_FOOTER");
            ChattingMultiItem chattingMultiItem = chattingMultiType.convertDataToItemView(mContext, chatMessage, getPresenterChat(), false, mPageTrackInfo);
            return fillContextInfo(chattingMultiItem);
        } else {
            //没有尾部可展示
            ImUtils.monitorUT("ImChatIcbuDataFooterNoItem",
                    new TrackMap("msgId", chatMessage.getId()));
            // Callers must handle null; getIcbuDataItems then adds no footer.
            return null;
        }
    }
}
