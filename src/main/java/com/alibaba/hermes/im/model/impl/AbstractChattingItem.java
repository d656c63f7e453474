/*
 * Base for one chat message row. It holds the message and the chat presenter, works out at
 * construction whether the current user sent the message, and gives subclasses hooks for taps,
 * debug menus, card reload and styling. Clicks go through onItemClick, which uses a main-looper
 * Handler to split them into onSingleTap or onDoubleTap. The tracking methods build a TrackMap of
 * message fields (sender, receiver, times, biz type) and send exposure, click and custom events.
 * The card variants add the card URL, scene, card type and expose data. Subclasses shape those
 * events through getMessageBizType and getMessageTrackOtherArgs.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.ChatHistoryActivity;
import com.alibaba.hermes.im.ChattingActivityV2;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.control.translate.model.ChatMessageMenuItem;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.LocalizationStyleManager;
import com.alibaba.im.common.message.ChatContext;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ToastHelper;

public abstract class AbstractChattingItem implements ChattingMultiItem<ImMessage> {
    /**
     * Block names used for tracking. The show and card-show names get "_" plus the message id
     * appended to form per-message exposure event names; for example, id "m1" gives
     * "2020MC_Message_Show_m1".
     */
    private static final String TRACK_MSG_SHOW_BLOCK = "2020MC_Message_Show";
    private static final String TRACK_MSG_CLICK_BLOCK = "2020MC_Message_Click";
    private static final String TRACK_CARD_SHOW_BLOCK = "2020MC_MessageCard_Show";

    /**
     * Resolved once in the constructor, from the presenter or from the logged-in member when the
     * presenter's value is empty. It is used as the sender for own messages and as the receiver
     * for received ones.
     */
    protected final String mSelfAliId;

    protected final boolean mDebugOrHook;

    protected Context mContext;

    @Nullable
    protected ChatContext mChatContext;

    /**
     * Cache filled by the first getCardTrackScene call; it stays fixed after that even if mContext
     * is replaced.
     */
    @Nullable
    private String mCardTrackScene;

    protected int type;

    protected ImMessage mMessage;

    protected PresenterChat mPresenterChat;

    @Nullable
    protected PresenterTranslate mPresenterTranslate;

    @Nullable
    protected IInputPluginView.OnChildInputViewAction mInputViewAction;

    /**
     * Whether the current user sent mMessage. It is fixed at construction, so setData with another
     * message leaves this flag, mMsgAuthorAliId and extraInfo describing the constructor's
     * message.
     */
    protected final boolean mSelfMessage;

    private final IcbuMessageExtraInfo extraInfo;

    protected static final int colorGrey = Color.rgb(0x33, 0x33, 0x33);
    protected PageTrackInfo mPageTrackInfo;

    /**
     * Epoch millis of the last tap that did not complete a double tap. It is reset to 0 after a
     * double tap, so a third quick tap starts a new pair instead of forming another double tap.
     */
    protected long mCurTapTime = 0L;

    private final String mMsgAuthorAliId;

    protected final static int SINGLE_TAP = 1;
    protected final static int DOUBLE_TAP = 2;
    /**
     * The system double-tap window in ms. A pending single tap is posted with this delay plus 10
     * ms, so a second tap inside the window can still cancel it.
     */
    protected final static int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Created on the first click and bound to the main looper, so both tap hooks run on the UI
     * thread.
     */
    protected Handler mHandler;

    /**
     * Dispatches tap messages, whose obj is the clicked View, to the tap hooks. Any other message
     * code returns false, so this callback does not claim it.
     */
    private final Handler.Callback mCallback = msg -> {
        final View v = (View)msg.obj;
        switch (msg.what) {
            case SINGLE_TAP:
                onSingleTap(v);
                break;
            case DOUBLE_TAP:
                onDoubleTap(v);
                break;
            default:
                return false;
        }
        return true;
    };

    /**
     * The message and presenterChat must be non-null, because both are dereferenced here. The
     * author id is null when the message has no author.
     */
    public AbstractChattingItem(final Context context, final ImMessage message, final int type, final PresenterChat presenterChat, PageTrackInfo pageTrackInfo) {
        this.mContext = context;
        this.mMessage = message;
        this.type = type;
        this.mPresenterChat = presenterChat;
        this.mPageTrackInfo = pageTrackInfo;
        mMsgAuthorAliId = message.getAuthor() != null ? message.getAuthor().getAliId() : null;

        mSelfAliId = getSelfAliId(mPresenterChat);
        mSelfMessage = ImUtils.messageSentByMySelf(mMessage, mSelfAliId);
        extraInfo = HermesAtmUtils.getExtraInfo(message);

        mDebugOrHook = HermesBizUtil.debugEnv();
    }

    /**
     * Prefers the presenter's id and falls back to the logged-in member id when that value is null
     * or empty.
     */
    private String getSelfAliId(PresenterChat presenterChat) {
        String myAliId = presenterChat.getSelfAliId();

        if (TextUtils.isEmpty(myAliId)) {
            // fallback to MemberInterface if empty value
            myAliId = MemberInterface.getInstance().getLoginAliId();
        }
        return myAliId;
    }

    @Override
    public int getItemType() {
        return type;
    }

    @Override
    public void setPresenterTranslate(final PresenterTranslate presenterTranslate) {
        this.mPresenterTranslate = presenterTranslate;
    }

    @Override
    public void setPresenterChat(final PresenterChat presenterChat) {
        this.mPresenterChat = presenterChat;
    }

    @Override
    public ImMessage getData() {
        return mMessage;
    }

    @Override
    public void setData(ImMessage data) {
        this.mMessage = data;
    }

    public boolean supportDelete() {
        return false;
    }

    public final BusinessTrackInterface getBusinessTrackInterface() {
        return BusinessTrackInterface.getInstance();
    }

    public IcbuMessageExtraInfo getExtraInfo() {
        return extraInfo;
    }

    /**
     * Splits clicks into single and double taps. Example with a 300 ms window: a tap at t=1000
     * (previous time 0) posts SINGLE_TAP for t=1310. A tap at t=1200 is 200 ms later, so it drops
     * the pending single tap, sends DOUBLE_TAP at once and resets the time to 0. A lone tap
     * therefore reaches onSingleTap about 310 ms late.
     */
    @Override
    public void onItemClick(final View view, final int position) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), this.mCallback);
        }
        final long preTapTime = mCurTapTime;
        mCurTapTime = System.currentTimeMillis();
        if (mCurTapTime - preTapTime < DOUBLE_TAP_TIMEOUT) {
            mCurTapTime = 0L;
            mHandler.removeMessages(SINGLE_TAP);
            mHandler.obtainMessage(DOUBLE_TAP, view).sendToTarget();
        } else {
            final Message msg = mHandler.obtainMessage(SINGLE_TAP, view);
            mHandler.sendMessageDelayed(msg, DOUBLE_TAP_TIMEOUT + 10);
        }
    }

    /**
     * Empty hook, called on the main thread once the double-tap window passes without a second
     * click; subclasses override it.
     */
    public void onSingleTap(View view) {
    }

    /**
     * Empty hook, called on the main thread as soon as a second click lands inside the window; the
     * pending single tap has already been removed.
     */
    public void onDoubleTap(View view) {
    }

    @Override
    public void onItemLongClick(final View view, final int position) {
        if (ImLog.debug()) {
            ImLog.eMsg("AbstractChattingItem", "onItemLongClick. item=" + getClass().getSimpleName());
        }
    }

    @Override
    public void bindToView(final View view) {

    }

    @Override
    public void setChatContext(@Nullable ChatContext chatContext) {
        mChatContext = chatContext;
    }

    @Override
    public void setInputViewInterface(final IInputPluginView.OnChildInputViewAction inputViewAction) {
        this.mInputViewAction = inputViewAction;
    }

    /**
     * Handles the entries that getDebugMenus offers, matching them by reference. It returns true
     * when it consumed the selection, and false outside the debug environment or for any other
     * item.
     */
    public boolean handleDialogMenusForDebug(ChatMessageMenuItem selectedItem) {
        if (!HermesBizUtil.debugEnv()) {
            return false;
        }
        if (ChatMessageMenuItem.DEBUG_SHOW_DATA == selectedItem) {
            // Shows only the element content as a toast, while the copy branch below copies the
            // element's full toString form.
            final String data = mMessage.getMessageElement().content();
            ImLog.dMsg("BizCardItem", "content=" + data);
            ToastHelper.showText(getContext(), data);
            return true;
        } else if (ChatMessageMenuItem.DEBUG_COPY_FULL_DATA == selectedItem) {
            final String fullData = mMessage.getMessageElement().toString();
            HermesUtils.copyText(getContext(), fullData);
            ImLog.dMsg("BizCardItem", "fullData=" + fullData);
            ToastHelper.showToast(getContext(), getContext().getString(R.string.common_success));
            return true;
        } else if (ChatMessageMenuItem.DEBUG_CARD_RELOAD == selectedItem) {
            reloadCard();
            return true;
        } else if (ChatMessageMenuItem.DEBUG_DELETE == selectedItem) {
            deleteMessage();
            return true;
        }
        return false;
    }

    public void reloadCard() {
        // Default implementation is empty. subclasses implement reload logic.
    }

    /**
     * Empty by default; the debug delete menu entry reaches it through handleDialogMenusForDebug.
     */
    public void deleteMessage() {

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Outside the debug environment this returns an empty, mutable list. Otherwise it returns the
     * show-data and copy entries, adds reload for business cards, and adds delete when
     * supportDelete returns false.
     */
    public List<ChatMessageMenuItem> getDebugMenus() {
        final List<ChatMessageMenuItem> menus = new ArrayList<>();
        if (!HermesBizUtil.debugEnv()) {
            return menus;
        }

        menus.add(ChatMessageMenuItem.DEBUG_SHOW_DATA);
        menus.add(ChatMessageMenuItem.DEBUG_COPY_FULL_DATA);
        if (BusinessCardUtil.isBusinessCard(mMessage)) {
            menus.add(ChatMessageMenuItem.DEBUG_CARD_RELOAD);
        }
        if (!supportDelete()) {
            menus.add(ChatMessageMenuItem.DEBUG_DELETE);
        }
        return menus;
    }

    /**
     * Returns 0 when no context is attached; otherwise it returns the card radius dimension,
     * converted to pixels by getDimension.
     */
    public float getDefaultCardRadius() {
        if (mContext == null) {
            return 0f;
        }
        return mContext.getResources().getDimension(R.dimen.chat_item_card_radius);
    }

    /**
     * The style getters delegate to the LocalizationStyleManager singleton, so every item reads
     * the same current style settings.
     */
    public int getDefaultSendTextColor() {
       return LocalizationStyleManager.getInstance().getDefaultSendTextColor();
    }

    public int getDefaultSendBgRes() {
        return LocalizationStyleManager.getInstance().getDefaultSendBgRes();
    }

    public int getDefaultRecTextColor() {
        return LocalizationStyleManager.getInstance().getDefaultRecTextColor();
    }

    public int getDefaultRecBgRes() {
        return LocalizationStyleManager.getInstance().getDefaultRecBgRes();
    }

    public int getDefaultSystemActionColor() {
        return LocalizationStyleManager.getInstance().getDefaultSystemActionColor();
    }

    public int getDefaultUnreadColor() {
        return LocalizationStyleManager.getInstance().getDefaultUnreadColor();
    }

    public boolean isNewStyle() {
        return LocalizationStyleManager.getInstance().isNewStyle();
    }

    /**
     * The default biz type is 0 and subclasses override it. The value fills the messageType field
     * and forms the last segment of the spm string; for example, type 0 gives an spm ending in
     * ".single.0".
     */
    public long getMessageBizType() {
        return 0L;
    }

    /**
     * Maps the hosting context to "chat", "chatHistory" or "other". A null context also yields
     * "other", since instanceof is false on null.
     */
    public String getCardTrackScene() {
        if (mCardTrackScene != null) {
            return mCardTrackScene;
        }
        if (mContext instanceof ChattingActivityV2) {
            // Chatting
            mCardTrackScene = "chat";
        } else if (mContext instanceof ChatHistoryActivity) {
            mCardTrackScene = "chatHistory";
        } else {
            mCardTrackScene = "other";
        }
        return mCardTrackScene;
    }

    /**
     * Sends one exposure event and one custom event for this message. It does nothing when there
     * is no message or the id is empty, since the id keys the per-message event name.
     */
    public void trackMCMessageShow(View view) {
        if (mMessage == null || TextUtils.isEmpty(mMessage.getId())) {
            return;
        }

        String spm;
        String eventName;
        TrackMap trackMap;
        eventName = TRACK_MSG_SHOW_BLOCK + "_" + mMessage.getId();

        final long messageBizType = getMessageBizType();
        spm = "a271p.8146839.single." + messageBizType;
        trackMap = new TrackMap("messageId", mMessage.getId())
                .addMap("messageType", messageBizType)
                .addMap("senderAliId", mSelfMessage ? mSelfAliId :mMsgAuthorAliId)
                .addMap("sendTime", mMessage.getSendTimeInMillisecond())
                .addMap("showTime", System.currentTimeMillis())
                .addMap("spm", spm)
                .addMap("bizType","single")
                .addMap("messageScene", getMessageExtScene());



        // Read status is recorded only for messages the current user sent.
        if (mSelfMessage) {
            trackMap.addMap("read_status", mMessage.getReadStatus() == ImMessage.ReadStatus._READ ? "read" : "unread");
        }

        // The receiver is the chat target for own messages and the current user for received ones;
        // the senderAliId field set above mirrors this choice.
        trackMap.addMap("receiverAliId", mSelfMessage ? mPresenterChat.getTargetAliId() : mSelfAliId);

        // Extras from getMessageTrackOtherArgs are merged after all the base fields.
        trackMap.addMapAll(getMessageTrackOtherArgs());

        // 曝光
        getBusinessTrackInterface().trackViewExposure(view, TRACK_MSG_SHOW_BLOCK, eventName, trackMap);
        //事件
        getBusinessTrackInterface().trackCustomEvent(TRACK_MSG_SHOW_BLOCK, trackMap);
    }

    /**
     * 额外的埋点参数
     * @return 额外的埋点参数
     */
    public @Nullable Map<String, String> getMessageTrackOtherArgs() {
        return null;
    }

    /**
     * MC message click track
     */
    public void trackMCMessageClick() {
        // Unlike the show path, this does not require a non-empty id. It uses the fixed click
        // block name with no id suffix, and it records clickTime instead of showTime, with no read
        // status.
        if (mMessage == null) {
            return;
        }
        String spm;
        String eventName;
        TrackMap trackMap;
        eventName = TRACK_MSG_CLICK_BLOCK;
        final long messageBizType = getMessageBizType();
        spm = "a271p.8146839.single." + messageBizType;
        trackMap = new TrackMap("messageId", mMessage.getId())
                .addMap("messageType", messageBizType)
                .addMap("senderAliId", mSelfMessage ? mSelfAliId : mMsgAuthorAliId)
                .addMap("sendTime", mMessage.getSendTimeInMillisecond())
                .addMap("clickTime", System.currentTimeMillis())
                .addMap("spm", spm)
                .addMap("bizType","single")
                .addMap("messageScene", getMessageExtScene());

        trackMap.addMap("receiverAliId", mSelfMessage ? mPresenterChat.getTargetAliId() : mSelfAliId);

        // click
        getBusinessTrackInterface().trackClick(mPageTrackInfo, eventName, trackMap);
        //事件
        getBusinessTrackInterface().trackCustomEvent(eventName, trackMap);
    }

    /**
     * Returns null when the element or its extra info is absent. mMessage itself must be non-null
     * here, because it is dereferenced before any check.
     */
    @Nullable
    public String getMessageExtScene() {
        if (mMessage.getMessageElement() == null || mMessage.getMessageElement().getExtraInfo() == null) {
            return null;
        }
        return mMessage.getMessageElement().getExtraInfo().getBasicMessageInfo().getMessageScene();
    }

    /**
     * Tracks one sub-view of a dynamic card. The view id comes from the traceInfoParam entry
     * "viewId", or else "clickParam"; with neither, nothing is sent. The event name is the
     * sub-view prefix plus traceInfoName, and every traceInfoParam entry is added on top of the
     * card map.
     */
    public void trackMCDynamicCardSubViewShow(View v, FbCardWrapper cardWrapper, FbEventData eventData) {
        if (cardWrapper == null || mMessage == null || mMessage.getMessageElement() == null
                || TextUtils.isEmpty(mMessage.getId())) {
            return;
        }

        if (eventData == null || TextUtils.isEmpty(eventData.traceInfoName)) {
            return;
        }

        String viewId = eventData.traceInfoParam.get("viewId");
        if (TextUtils.isEmpty(viewId)) {
            viewId = eventData.traceInfoParam.get("clickParam");
        }
        if (TextUtils.isEmpty(viewId)) {
            return;
        }
        TrackMap trackMap = generateCardExposeTrackMap(cardWrapper);
        trackMap.addMapAll(eventData.traceInfoParam);
        getBusinessTrackInterface().trackViewExposure(v, "2020MC_MessageCard_SubView_Exposed_" + eventData.traceInfoName, viewId, trackMap);
    }

    /**
     * Builds the card exposure map. It holds the base message fields without messageScene, plus
     * the card URL (the element content), the scene, and the wrapper's numeric cardType as text.
     */
    private TrackMap generateCardExposeTrackMap(FbCardWrapper cardWrapper) {
        TrackMap trackMap;

        final long messageBizType = getMessageBizType();
        String spm = "a271p.8146839.single." + messageBizType;
        trackMap = new TrackMap("messageId", mMessage.getId())
                .addMap("messageType", messageBizType)
                .addMap("senderAliId", mSelfMessage ? mSelfAliId :mMsgAuthorAliId)
                .addMap("sendTime", mMessage.getSendTimeInMillisecond())
                .addMap("showTime", System.currentTimeMillis())
                .addMap("spm", spm)
                .addMap("bizType","single");

        trackMap.addMap("receiverAliId", mSelfMessage ? mPresenterChat.getTargetAliId() : mSelfAliId);
        trackMap.addMap("cardUrl", mMessage.getMessageElement().content());
        trackMap.addMap("scene", getCardTrackScene());
        trackMap.addMap("cardType", String.valueOf(cardWrapper.cardType));
        return trackMap;
    }

    public void trackMCDynamicCardShow(View v, FbCardWrapper cardWrapper) {
        trackMCDynamicCardShow(v, cardWrapper,null);
    }

    /**
     * Sends the message-show exposure and custom event first, then adds card fields to the same
     * map and sends card-show events keyed by the message id. A non-null cardType marks a URL card
     * and replaces the wrapper's numeric type; for example, cardType "3" gives isUrlCard true and
     * cardType "3".
     */
    public void trackMCDynamicCardShow(View v, FbCardWrapper cardWrapper, String cardType) {
        if (cardWrapper == null || mMessage == null || mMessage.getMessageElement() == null
                || TextUtils.isEmpty(mMessage.getId())) {
            return;
        }
        String messageShowEventName;
        TrackMap trackMap;
        messageShowEventName = TRACK_MSG_SHOW_BLOCK + "_" + mMessage.getId();

        final long messageBizType = getMessageBizType();
        String spm = "a271p.8146839.single." + messageBizType;
        trackMap = new TrackMap("messageId", mMessage.getId())
                .addMap("messageType", messageBizType)
                .addMap("senderAliId", mSelfMessage ? mSelfAliId :mMsgAuthorAliId)
                .addMap("sendTime", mMessage.getSendTimeInMillisecond())
                .addMap("showTime", System.currentTimeMillis())
                .addMap("spm", spm)
                .addMap("bizType","single");

        trackMap.addMap("receiverAliId", mSelfMessage ? mPresenterChat.getTargetAliId() : mSelfAliId);
        getBusinessTrackInterface().trackViewExposure(v, TRACK_MSG_SHOW_BLOCK, messageShowEventName, trackMap);
        //事件
        getBusinessTrackInterface().trackCustomEvent(TRACK_MSG_SHOW_BLOCK, trackMap);

        String cardShowEventName = TRACK_CARD_SHOW_BLOCK + "_" + mMessage.getId();

        trackMap.addMap("cardUrl", mMessage.getMessageElement().content());
        trackMap.addMap("scene", getCardTrackScene());
        trackMap.addMap("isUrlCard", cardType != null);
        trackMap.addMap("cardType", cardType == null ? String.valueOf(cardWrapper.cardType) : cardType);

        // Copies every exposeInfo entry as a string value. An exception ends the copy silently, so
        // keys copied before it stay in the map.
        if (cardWrapper.bizCard != null && cardWrapper.bizCard.data != null) {
            Object exposeInfo = cardWrapper.bizCard.data.get("exposeInfo");
            if (exposeInfo instanceof JSONObject) {
                JSONObject exposeJson = (JSONObject) exposeInfo;
                try {
                    for (String key : exposeJson.keySet()) {
                        trackMap.addMap(key, String.valueOf(exposeJson.get(key)));
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        getBusinessTrackInterface().trackViewExposure(v, TRACK_CARD_SHOW_BLOCK, cardShowEventName, trackMap);
        //事件
        getBusinessTrackInterface().trackCustomEvent(TRACK_CARD_SHOW_BLOCK, trackMap);
    }

    public void trackMCDynamicCardClick(@Nullable FbCardWrapper cardWrapper, FbEventData eventData,
                                        @Nullable String clickAction, @Nullable JSONObject clickArgs) {
        trackMCDynamicCardClick(cardWrapper, eventData, clickAction, clickArgs, null);
    }

    /**
     * Sends the generic message click first, then adds card fields to the same map. It then sends
     * a card click named after the card-show block with "Show" replaced by "Click", giving
     * "2020MC_MessageCard_Click". A missing or empty clickAction is recorded as "openUrl".
     */
    public void trackMCDynamicCardClick(@Nullable FbCardWrapper cardWrapper, FbEventData eventData,
                                        @Nullable String clickAction, @Nullable JSONObject clickArgs,
                                        @Nullable String cardType) {
        if (cardWrapper == null || mMessage == null || mMessage.getMessageElement() == null) {
            return;
        }
        String eventName;
        TrackMap trackMap;
        eventName = TRACK_MSG_CLICK_BLOCK;
        final long messageBizType = getMessageBizType();
        String spm = "a271p.8146839.single." + messageBizType;
        trackMap = new TrackMap("messageId", mMessage.getId())
                .addMap("messageType", messageBizType)
                .addMap("senderAliId", mSelfMessage ? mSelfAliId : mMsgAuthorAliId)
                .addMap("sendTime", mMessage.getSendTimeInMillisecond())
                .addMap("clickTime", System.currentTimeMillis())
                .addMap("spm", spm)
                .addMap("bizType","single");

        trackMap.addMap("receiverAliId", mSelfMessage ? mPresenterChat.getTargetAliId() : mSelfAliId);

        // click
        getBusinessTrackInterface().trackClick(mPageTrackInfo, eventName, trackMap);
        //事件
        getBusinessTrackInterface().trackCustomEvent(eventName, trackMap);

        eventName = TRACK_CARD_SHOW_BLOCK.replace("Show", "Click");
        trackMap.addMap("cardUrl", mMessage.getMessageElement().content());
        if (cardWrapper.bizCard != null && cardWrapper.bizCard.data != null) {
            String clickContentId = cardWrapper.bizCard.data.getString("clickContentId");
            if (!TextUtils.isEmpty(clickContentId)) {
                trackMap.addMap("clickContentId", clickContentId);
            }
        }
        trackMap.addMap("clickActionName", TextUtils.isEmpty(clickAction) ? "openUrl" : clickAction);

        if (clickArgs != null) {
            try {
                trackMap.addMap("clickActionArgs", JsonMapper.getJsonString(clickArgs));
            } catch (Exception e) {
                // ignore
            }

            // prod_id is added only when clickArgs exist and isProductOrUrlCard treats the card as
            // a product card.
            if (isProductOrUrlCard(cardWrapper.cardType, cardType)) {
                trackMap.addMap("prod_id", HermesBizUtil.getIdByClickActionParams(clickArgs));
            }
        }

        trackMap.addMap("isUrlCard", cardType != null);
        trackMap.addMap("scene", getCardTrackScene());
        trackMap.addMap("cardType", cardType == null ? String.valueOf(cardWrapper.cardType) : cardType);
        if (cardWrapper.bizCard != null && cardWrapper.bizCard.data != null) {
            Object exposeInfo = cardWrapper.bizCard.data.get("exposeInfo");
            if (exposeInfo instanceof JSONObject) {
                JSONObject exposeJson = (JSONObject) exposeInfo;
                try {
                    for (String key : exposeJson.keySet()) {
                        trackMap.addMap(key, String.valueOf(exposeJson.get(key)));
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Event extra info is put in last, so under the Map contract its keys replace any
        // same-named keys set above.
        if (eventData != null && eventData.extraInfo != null && eventData.extraInfo.size() > 0) {
            trackMap.putAll(eventData.extraInfo);
        }
        getBusinessTrackInterface().trackClick(mPageTrackInfo, eventName, trackMap);
        //事件
        getBusinessTrackInterface().trackCustomEvent(eventName, trackMap);

        // In the debug environment, every final key/value pair of the card click map is logged.
        if (mDebugOrHook) {
            for (String key : trackMap.keySet()) {
                ImLog.dMsg("trackMCDynamicCardClick", key + "=" + trackMap.get(key));
            }
        }
    }

    /**
     * 给埋点使用
     * @param cardType 卡片类型
     * @param urlCardType url卡片类型
     * @return 是否是 产品卡片
     */
    @VisibleForTesting
    public boolean isProductOrUrlCard(int cardType, @Nullable String urlCardType) {
        // 产品类型不区分url card
        if (cardType == 3) {
            return true;
        }
        // Example: cardType 3 returns true whatever urlCardType is. cardType 0 with urlCardType
        // "3" returns true. cardType 0 with null or any other string returns false, as does every
        // other cardType.
        return cardType == 0 && String.valueOf(3).equals(urlCardType);
    }

}
