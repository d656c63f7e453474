/*
 * Renders a chat message whose body is a dynamic card by turning the message into a card wrapper
 * and handing it to a FreeBlockCardView for layout. The card type is fixed at construction and
 * drives risk reporting, the long-press menu, avatars, translation and click handling. Binding
 * takes the wrapper from the shared in-memory card cache or starts an asynchronous load, and shows
 * a sized placeholder until a wrapper exists, or a retry image when the cache records an error for
 * the message. Translate, retry and reload clear the wrapper and the shared cache so a later bind
 * loads the card afresh.
 */
package com.alibaba.hermes.im.model.impl.dynamic;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.translate.model.ChatMessageMenuItem;
import com.alibaba.hermes.im.model.impl.ContactChattingType;
import com.alibaba.hermes.im.model.impl.ContactsChattingItem;
import com.alibaba.hermes.im.model.impl.dynamic.event.DxCardBusinessEventFactory;
import com.alibaba.hermes.im.model.impl.dynamic.utils.DynamicCardTraceUtil;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterChatImpl;
import com.alibaba.hermes.im.service.ImBizProvider;
import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.MessageBizType;
import com.alibaba.hermes.im.view.ChatMessageMenuDialog;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.card.CardParseManager;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.ImSupportMessageHelper;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.intl.android.freeblock.exception.FreeBlockException;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.ImUserProfile;
import com.alibaba.openatm.util.ImAbUtils;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ContextMenuDialog;
import unnamed.DisplayMetricsUtil;

/**
 * Chat list item for dynamic cards; onBindView expects the convertView tag to be a
 * DynamicCardViewHolder and binds nothing when the tag is null.
 */
public class DynamicCardDefaultChatItem extends ContactsChattingItem implements View.OnClickListener {

    private static final String TAG = "CardDefaultItem";
    /**
     * Height of the card view kept across a translate reload so the placeholder does not jump in
     * size; zero means fall back to mPreviewHeight, and it is reset to zero when a wrapper binds
     * or the retry view is built.
     */
    private int mPreLoadedHeight;

    @Nullable
    private FbCardWrapper mWrapper;

    private boolean mHasMarkRead = false;

    /**
     * card type
     */
    private final int mCardType;

    private final float mDensity;
    private final int mSendMaxWidth;
    private final int mPreviewHeight;
    private final boolean mHighDevice;

    public DynamicCardDefaultChatItem(Context context, ImMessage data, int position,
                                      @NonNull PresenterChat presenterChat, PageTrackInfo pageTrackInfo, boolean isChatHistory) {
        super(context, data, position, presenterChat, pageTrackInfo, isChatHistory);
        String body = data.getMessageElement().content();
        int intCardType = data.getMessageElement().getCardType();
        // A positive type from the message element wins; zero or negative falls back to parsing
        // the body text.
        mCardType = intCardType > 0 ? intCardType : BusinessCardUtil.getBusinessCardType(body);

        // The context must be an Activity, otherwise these casts throw ClassCastException.
        mDensity = DisplayMetricsUtil.getDensity((Activity) context);
        // Example at density 3 on a 1080 px wide screen: 1080 - 276 = 804 px, and in chat history
        // a further 60 px comes off, giving 744 px.
        mSendMaxWidth = (int) (DisplayMetricsUtil.getScreenWidth((Activity) context) - (92.0f * mDensity) - (isChatHistory() ? 20.0f * mDensity : 0.0f));
        // Placeholder and error height: 300 dp for the assistant card type, 125 dp otherwise, so
        // 900 px or 375 px at density 3.
        mPreviewHeight = (int) (mDensity * (assistantCard() ? 300.0f : 125.0f));
        // Decides in onBindView whether the placeholder runs the loading state or is finished
        // straight away.
        mHighDevice = NirvanaDevice.isHighLevelDevice();

        // The card type was not given by the message, so it had to be parsed from the content
        if (intCardType == 0 || intCardType < 0) {
            DynamicCardTraceUtil.trackDynamicCardType(data.getId(), body);
        }
    }

    private boolean assistantCard() {
        return mCardType == 2018;
    }

    public boolean isSmartReceptionCard() {
        return mCardType == 2009;
    }

    @Override
    public boolean supportRiskReport() {
        return super.supportRiskReport() && supportRiskReportCardType();
    }

    /**
     * Rich-text cards and card types 6 and 20 may be risk-reported; supportRiskReport also
     * requires the parent's own check.
     */
    private boolean supportRiskReportCardType() {
        return isRichTextCard()
                || mCardType == 6
                || mCardType == 20;
    }

    private boolean isRichTextCard() {
        return mCardType == 2003;
    }

    private boolean isSupportCardType() {
        if (ImSupportMessageHelper.getInstance().getMessageSupportCache() != null
                && ImSupportMessageHelper.getInstance().getMessageSupportCache().supportCardType != null) {
            return ImSupportMessageHelper.getInstance().getMessageSupportCache().supportCardType.contains(mCardType);
        }
        return true;
    }

    @Override
    public boolean isSentMessage() {
        // A local card sent on behalf of the target is laid out as a received message even though
        // this user sent it.
        if (HermesAtmUtils.isSelfLocalCardSendAsTarget(mMessage)) {
            return false;
        }
        return super.isSentMessage();
    }

    @Override
    public boolean needClipCorners() {
        // Returning false makes every bind that passes the early returns in onBindView apply the
        // custom corner radii.
        return false;
    }

    @Override
    public void onBindView(final View convertView, final ImMessage rawMsg, final boolean selfMsg) {
        Object object = convertView.getTag();
        if (object == null) {
            return;
        }
        final DynamicCardViewHolder holder = (DynamicCardViewHolder) object;
        ViewGroup.LayoutParams layoutParams = holder.mFreeBlockCardView.getLayoutParams();

        final String cacheId = rawMsg.getCacheId();

        // The error cache is checked before any load, so a failed card shows only the retry image
        // at full width and preview height and gets no click or long-press listeners.
        if (PresenterBusinessCard.getInstance().hasErrorBizCardCache(cacheId)) {
            layoutParams.width = mSendMaxWidth;
            layoutParams.height = mPreviewHeight;

            showErrorRetry(holder.mFreeBlockCardView);
            return;
        }

        // A memory-cache hit sets mWrapper during this bind; a miss starts an asynchronous load
        // and leaves mWrapper as it was, so a first bind falls through to the placeholder branch.
        // When a refresh is pending, the refresh mark is cleared before reloading, and a miss then
        // keeps rendering the old wrapper.
        if (mWrapper == null) {
            loadByCacheOrRequest(cacheId);
        } else {
            if (PresenterBusinessCard.getInstance().needRefresh(cacheId)) {
                PresenterBusinessCard.getInstance().markCurrentRefreshDynamicBizCard(null);
                loadByCacheOrRequest(cacheId);
            }
        }

        if (mWrapper != null) {
            // These wrapper fields are written on every bind because the sending side, type and
            // debug flag must match the current message before the template renders.
            mWrapper.sendMsg = selfMsg;
            mWrapper.cardType = mCardType;
            mWrapper.debugOrHook = mDebugOrHook;
            FbBizCard fbBizCard = mWrapper.bizCard;

            // A real card is being shown, so any height kept from a translate reload no longer
            // applies.
            mPreLoadedHeight = 0;

            // Width choice: fill passes mSendMaxWidth to the measure spec; fixWidth scales the
            // layout width by density and caps it, e.g. width 250 at density 3 gives 750 px, while
            // 300 gives 900 px capped to 804; any other layout wraps content. Height always wraps
            // the card.
            if (fbBizCard.layout.fill()) {
                // 1073741824 is the EXACTLY measure mode
                layoutParams.width = DXWidgetNode.DXMeasureSpec.d(mSendMaxWidth, 1073741824);
            } else if (fbBizCard.layout.fixWidth()) {
                layoutParams.width = Math.min((int) (fbBizCard.layout.width * mDensity), mSendMaxWidth);

                // Fixed-width DX templates are told to use the default width and height spec
                // rather than the measured one.
                if (BusinessCardUtil.isDxCard(fbBizCard.template.templateName)) {
                    mWrapper.useDefaultWidthHeightSpec = true;
                }
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            holder.mFreeBlockCardView.setOnCardClickListener(mOnCardClickListener);
            setOnCardLongClickListener(holder.mFreeBlockCardView);
            holder.mFreeBlockCardView.setFreeBlockCallback(new FreeBlockCallback() {
                @Override
                public void onSuccess(String bizId, FreeBlockView freeBlockView) {
                    // Each successful render stamps the elapsed-realtime clock for chat
                    // performance tracking.
                    ChattingPerformanceTrack.getInstance().setLastChangeTime(SystemClock.elapsedRealtime());
                }

                @Override
                public void onFailed(String bizId, FreeBlockException freeBlockException) {
                }
            });

            boolean newStyle = isNewStyle();
            holder.mFreeBlockCardView.setMessage(rawMsg);
            holder.mFreeBlockCardView.setNewStyle(newStyle);

            PresenterBusinessCard presenterBusinessCard = PresenterBusinessCard.getInstance();
            // Rendered views are cached by cacheId and reused on rebind; otherwise the card is
            // rendered with the shared engine and the resulting view is cached when it is not
            // null.
            FreeBlockView targetView = presenterBusinessCard.getFbBizCardViewCache(cacheId);
            if (targetView != null) {
                holder.mFreeBlockCardView.setTemplate(targetView, mWrapper);
            } else {
                FreeBlockView freeBlockView = holder.mFreeBlockCardView.setTemplate(presenterBusinessCard.getFreeBlockEngine(mContext), mWrapper);
                if (freeBlockView != null) {
                    presenterBusinessCard.addFbBizCardViewCache(cacheId, freeBlockView);
                }
            }

            // When the card is already translated, offer to show the original text
            if (hasTranslated(fbBizCard)) {
                // The button switches to untranslate and the logo shows, with a background that
                // depends on the new style and a tint that follows the bubble's text colour;
                // clicking reloads with a null language code, which requests the untranslated
                // card.
                holder.mTranslateActionTv.setVisibility(View.VISIBLE);
                holder.mTranslateActionTv.setText(R.string.messenger_toolbar_untranslate);
                holder.mAliTranslateLogo.setVisibility(View.VISIBLE);
                if (newStyle) {
                    holder.mAliTranslateLogo.setBackgroundColor(mContext.getColor(R.color.accio_surface_2));
                } else {
                    holder.mAliTranslateLogo.setBackgroundColor(AppUtils.getColorSafe(R.color.accio_surface_1));
                }
                TextViewCompat.setCompoundDrawableTintList(holder.mAliTranslateLogo,
                        ColorStateList.valueOf(selfMsg ? getDefaultSendTextColor() : getDefaultRecTextColor()));
                holder.mTranslateActionTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadCardWithTranslate(holder, null);
                    }
                });
            } else {
                // A non-null language code means this card type can be translated for this user;
                // clicking reloads the card in that language.
                final String toLangCode = HermesBizUtil.supportTranslateCard(mCardType, mSelfAliId);
                if (null != toLangCode) {
                    holder.mTranslateActionTv.setVisibility(View.VISIBLE);
                    holder.mTranslateActionTv.setText(R.string.messenger_toolbar_translate);
                    holder.mTranslateActionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reloadCardWithTranslate(holder, toLangCode);
                        }
                    });
                } else {
                    // Neither translation applies, so both views are hidden, since a recycled
                    // holder may still show them from an earlier card.
                    holder.mTranslateActionTv.setVisibility(View.GONE);
                    holder.mAliTranslateLogo.setVisibility(View.GONE);
                }
            }
        } else {
            // Placeholder while loading: full width and either the kept pre-reload height or the
            // preview height, e.g. a 600 px card being translated keeps 600 px instead of
            // shrinking to 375 px.
            layoutParams.width = mSendMaxWidth;
            layoutParams.height = mPreLoadedHeight > 0 ? mPreLoadedHeight : mPreviewHeight;
            holder.mFreeBlockCardView.removeAllViews();

            // Only high-level devices animate the loading state; the robot variant is used for
            // message ids in the shared set, and the id is removed so only the first bind gets it.
            if (mHighDevice) {
                if (PresenterChatImpl.mRobotLoadingMessageIdSet != null
                        && PresenterChatImpl.mRobotLoadingMessageIdSet.contains(getData().getId())) {
                    holder.mFreeBlockCardView.start(true);
                    PresenterChatImpl.mRobotLoadingMessageIdSet.remove(getData().getId());
                } else {
                    holder.mFreeBlockCardView.start(false);
                }
            } else {
                holder.mFreeBlockCardView.finish();
            }
        }

        if (!needClipCorners()) {
            clipCornersCustom(holder, selfMsg);
        }

        // Show tracking runs on every bind that gets this far, including placeholder binds where
        // mWrapper is still null.
        trackMCDynamicCardShow(convertView, mWrapper);
    }

    /**
     * Sent messages get a zero third radius and received messages a zero first radius, with all
     * other corners at the default card radius.
     */
    private void clipCornersCustom(DynamicCardViewHolder holder, boolean selfMsg) {
        float defaultRadius = getDefaultCardRadius();
        if (selfMsg) {
            holder.mCardCorner.setRadius(defaultRadius,  defaultRadius, 0, defaultRadius);
        } else {
            holder.mCardCorner.setRadius(0,  defaultRadius, defaultRadius, defaultRadius);
        }
    }

    private void setOnCardLongClickListener(FreeBlockCardView cardView) {
        // Long press is wired only for the user's own rich-text card in chat type 0, or when risk
        // reporting is supported; otherwise the listener is cleared so a recycled view does not
        // keep one from another message.
        if ((selfMessage() && isRichTextCard() && mPresenterChat.getChatType() == 0)
                || supportRiskReport()) {
            cardView.setOnCardLongClickListener(mOnCardLongClickListener);
        } else {
            cardView.setOnCardLongClickListener(null);
        }
    }

    private final FreeBlockCardView.OnCardLongClickListener mOnCardLongClickListener = this::displayActionMenu;

    /**
     * Recall and delete are offered only for rich-text cards, risk report whenever supported and
     * debug items only in debug or hook mode; an empty list shows no dialog.
     */
    private void displayActionMenu(final FreeBlockCardView cardView) {
        if (mMessage == null) {
            return;
        }

        List<ChatMessageMenuItem> menuItems = new ArrayList<>();
        if (isRichTextCard() && supportRecall()) {
            menuItems.add(ChatMessageMenuItem.RECALL);
        }
        if (isRichTextCard() && supportDelete()) {
            menuItems.add(ChatMessageMenuItem.DELETE);
        }
        if (supportRiskReport()) {
            menuItems.add(ChatMessageMenuItem.RISK_REPORT);
        }
        if (mDebugOrHook) {
            menuItems.addAll(getDebugMenus());
        }
        showContextMenuDialog(menuItems);
    }

    private void showContextMenuDialog(List<ChatMessageMenuItem> list) {
        if (null == list || list.isEmpty()) {
            return;
        }
        ContextMenuDialog menuDialog = new ChatMessageMenuDialog(mContext, list);
        // Recall and delete are handled here; every other item, risk report included, is passed to
        // handleDialogMenusForDebug.
        menuDialog.setOnItemClickListener((parent, view, pos, id) -> {
            ChatMessageMenuItem item = list.get(pos);
            if (ChatMessageMenuItem.RECALL == item) {
                recall();
            } else if (ChatMessageMenuItem.DELETE == item) {
                deleteMessage();
            } else {
                handleDialogMenusForDebug(item);
            }
        });
        menuDialog.show();
        // The press event is tracked only when a dialog was actually shown.
        BusinessTrackInterface.getInstance().trackEvent(mPageTrackInfo, "MessagePress");
    }

    private void showErrorRetry(FreeBlockCardView freeBlockCardView) {
        freeBlockCardView.removeAllViews();
        // Finishing stops the loading state before the retry image replaces the card content.
        freeBlockCardView.finish();
        freeBlockCardView.addView(createRetryView(freeBlockCardView));
    }

    private void showUnsupportedMessageView(ViewGroup parent, boolean selfMsg) {
        View unsupportedView = LayoutInflater.from(mContext).inflate(R.layout.item_chatting_unsupported_message, parent, false);
        if (selfMsg) {
            unsupportedView.setBackgroundResource(R.drawable.shape_chatting_item_send_bg_white);
        }
        parent.removeAllViews();
        parent.addView(unsupportedView);
    }

    /**
     * Clicking the image restarts loading and asks for the card from the database or server, with
     * the same target and translation code as loadByCacheOrRequest, and then tracks the retry with
     * the card type and language code.
     */
    private View createRetryView(FreeBlockCardView freeBlockCardView) {
        mPreLoadedHeight = 0;
        ImageView imageView = new ImageView(mContext);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.ic_hermes_card_error_retry);
        imageView.setOnClickListener(view -> {
            freeBlockCardView.removeAllViews();
            freeBlockCardView.start();
            String toLangCode = HermesBizUtil.supportTranslateCard(mCardType, mSelfAliId);
            ImTarget target = ImTarget.create(mSelfAliId, mPresenterChat.getTargetAliId(),
                    mPresenterChat.getConversationId(), mPresenterChat.getChatToken());
            target.setSelfLoginId(mPresenterChat.getSelfLoginId()).setTargetLoginId(mPresenterChat.getTargetLoginId());
            PresenterBusinessCard.getInstance().asyncLoadCardFromDBOrServer(target, mMessage, mMessage.getCacheId(), 0, null, toLangCode, new TrackFrom("dynamicCardDefaultItemRetry"), null);
            TrackMap trackMap = new TrackMap("type", String.valueOf(mCardType))
                    .addMap("toLangCode", toLangCode);
            BusinessTrackInterface.getInstance().trackEventWithParams(mPageTrackInfo, "dynamicCardRetry", trackMap);
        });
        return imageView;
    }

    /**
     * Each click first marks the message read; a registered click service then takes over,
     * otherwise the first event datum, when it is a JSON object, supplies actionName and the type
     * inside actionParams, which pick the business event to send.
     */
    private final FreeBlockCardView.OnCardClickListener mOnCardClickListener = new FreeBlockCardView.OnCardClickListener() {
        @Override
        public void onCardClick(FbEventData fbEventData, FreeBlockCardView freeBlockCardView) {
            final ImMessage message = freeBlockCardView.getMessage();
            if (null != message) {
                markMsgReadStatus(message);
            }

            String actionName = null;
            String actionEventType = null;
            JSONObject actionParams = null;
            // A registered click service takes over the whole click handling
            if (ImBizProvider.getInstance().getDynamicCardClickService() != null) {
                int bizCardType = BusinessCardUtil.getBusinessCardType(message);
                ImBizProvider.getInstance().getDynamicCardClickService().onCardClick(freeBlockCardView.getContext(), fbEventData, bizCardType, message, mPresenterChat);
                trackMCDynamicCardClick(mWrapper, fbEventData, null, null);
                return;
            } else if (fbEventData != null && fbEventData.data != null && fbEventData.data.length > 0
                    && fbEventData.data[0] instanceof JSONObject) {
                final JSONObject clickEventData = (JSONObject) fbEventData.data[0];
                actionName = clickEventData.getString("actionName");
                actionParams = clickEventData.getJSONObject("actionParams");
                if (actionParams != null) {
                    actionEventType = actionParams.getString("type");
                }
            }

            // With no event data, only the final click tracking runs; card type 2023 also restarts
            // the smart-question countdown after its event is sent.
            if (fbEventData != null) {
                DynamicCardTraceUtil.traceClick(fbEventData, message, mPageTrackInfo,
                        getCardTrackScene());

                DxCardBusinessEventFactory.IDxCardBusinessEvent event = DxCardBusinessEventFactory.createInstance(actionName, actionEventType);
                event.attachWrapperAndCardView(mWrapper, freeBlockCardView);
                event.send(mInputViewAction, message, fbEventData, mPresenterChat);

                if (mCardType == 2023 && mPresenterChat != null) {
                    mPresenterChat.restartSmartQuestionCountDownIfNeeded();
                }
            }

            trackMCDynamicCardClick(mWrapper, fbEventData, actionName, actionParams);
        }
    };

    /**
     * True only for card type 2024 received from the other side, with extra info that carries a
     * trigger biz id and marks auto reception.
     */
    public boolean needTriggerSmartQuestionCountDown() {
        IcbuMessageExtraInfo extraInfo = HermesAtmUtils.getExtraInfo(mMessage);

        return mCardType == 2024
                && extraInfo != null
                && extraInfo.getBasicMessageInfo().getTriggerBizId() != null
                && extraInfo.getBasicMessageInfo().getExtParams().isAutoReception()
                && !isSentMessage()
                && !HermesAtmUtils.isSelfLocalCardSendAsTarget(mMessage);
    }

    @Override
    public void onItemClick(View v, int position) {
        super.onItemClick(v, position);
        // Rich-text cards are tracked as card clicks in addition to the parent's item click
        // handling.
        if (mCardType == 2003) {
            trackMCDynamicCardClick(mWrapper, null, null, null);
        }
    }

    @Override
    public int getContentBg(boolean isSendMsg) {
        return -1;
    }

    /**
     * Dropping the wrapper and the shared cache entry makes the next bind go through
     * loadByCacheOrRequest again.
     */
    @Override
    public void reloadCard() {
        mWrapper = null;
        PresenterBusinessCard.getInstance().clearFbBizCardCache(mMessage.getCacheId(), null);
    }

    /**
     * Only a Boolean true under translateSucceed counts; missing data, a missing key or any other
     * type, such as the string "true", reads as not translated.
     */
    private boolean hasTranslated(FbBizCard fbBizCard) {

        if (fbBizCard.data == null) {
            return false;
        }
        Object object = fbBizCard.data.get("translateSucceed");
        if (object instanceof Boolean) {
            return (boolean) object;
        }
        return false;
    }

    /**
     * The current view height is kept first so the placeholder shown during reload keeps the
     * card's size; a null language code requests the untranslated card and picks the untranslate
     * track name.
     */
    private void reloadCardWithTranslate(DynamicCardViewHolder holder, String toLanguageCode) {
        mPreLoadedHeight = holder.mFreeBlockCardView.getHeight();

        String trackName = toLanguageCode != null ? "bizCardDefaultItemTranslate" : "bizCardDefaultItemUnTranslate";

        mWrapper = null;
        // Clearing the cache before the request keeps the next bind from reusing the old
        // rendering.
        PresenterBusinessCard.getInstance().clearFbBizCardCache(mMessage.getCacheId());

        holder.mAliTranslateLogo.setVisibility(View.GONE);

        // The card parse manager is used when the card refactor switch is on; otherwise the
        // request goes through the business-card presenter.
        if (ImAbUtils.cardRefactorEnable()) {
            CardParseManager.getInstance().parseCard(FetchCardParams.builder()
                            .message(mMessage)
                            .loginIdPair(mPresenterChat.getSelfLoginId(), mPresenterChat.getTargetLoginId())
                            .selfAliId(mSelfAliId)
                            .targetAliId(mPresenterChat.getTargetAliId())
                            .toLanguageCode(toLanguageCode)
                            .build(new TrackFrom(trackName)),
                    null);
        } else {
            PresenterBusinessCard.getInstance().requestDynamicBizCard(mSelfAliId, mPresenterChat.getTargetLoginId(), mPresenterChat.getTargetAliId(),
                    mMessage, new TrackFrom(trackName), null, toLanguageCode, true, mPresenterChat.getChatToken());
        }

        // A null code is tracked as "UnDo" together with the card type.
        TrackMap map = new TrackMap("toLangCode", toLanguageCode != null ? toLanguageCode : "UnDo")
                .addMap("type", mCardType);

        BusinessTrackInterface.getInstance().trackEventWithParams(mPageTrackInfo, trackName, map);
    }

    /**
     * A memory-cache hit is converted to a wrapper synchronously; a miss starts an asynchronous
     * load with the card's translation code and does not touch mWrapper.
     */
    private void loadByCacheOrRequest(String cacheId) {
        FbBizCard bizCard = PresenterBusinessCard.getInstance().getFromMemoryCache(cacheId);
        if (bizCard != null) {
            mWrapper = BusinessCardUtil.convertFbCardWrapper(bizCard);
        } else {
            String toLangCode = HermesBizUtil.supportTranslateCard(mCardType, mSelfAliId);

            ImTarget target = ImTarget.create(mSelfAliId, mPresenterChat.getTargetAliId(),
                    mPresenterChat.getConversationId(), mPresenterChat.getChatToken());
            target.setSelfLoginId(mPresenterChat.getSelfLoginId()).setTargetLoginId(mPresenterChat.getTargetLoginId());
            PresenterBusinessCard.getInstance().asyncLoadCardFromDBOrServer(target, mMessage, cacheId,
                    0,null, toLangCode, new TrackFrom("dynamicCardDefaultItem"), null);
        }
    }

    @Override
    public void setOthersProfile(ContactChattingType.ContactsChattingItemViewHolder holder, boolean useOriginName) {
        // For card type 2023 and smart-reception cards, the avatar and name come from the contact
        // service entry for the chat target, and only when the avatar view is visible; the name is
        // written only when its view is visible, and a missing profile clears both.
        if (isSmartReceptionCard() || mCardType == 2023) {
            if (holder.avatar.getVisibility() == View.VISIBLE) {
                ImUser user = ImEngine.withAliId(mSelfAliId).getImContactService().getUser(mPresenterChat.getTargetAliId());
                ImUserProfile userProfile = (user != null) ? user.getUserProfile() : null;
                if (userProfile != null) {
                    String userName = useOriginName ? user.getOriginName() : user.getDisplayName();
                    holder.avatar.loadAvatar(userProfile.getAvatar(), userName);
                    if (holder.senderName.getVisibility() == View.VISIBLE) {
                        holder.senderName.setText(userName);
                    }
                } else {
                    holder.avatar.loadAvatar(null, null);
                    if (holder.senderName.getVisibility() == View.VISIBLE) {
                        holder.senderName.setText("");
                    }
                }
            }
        } else {
            super.setOthersProfile(holder, useOriginName);
        }
    }

    @Override
    public long getMessageBizType() {
        // A positive biz type in the message extra info wins; otherwise it is mapped from the card
        // type.
        IcbuMessageExtraInfo extraInfo = HermesAtmUtils.getExtraInfo(mMessage);
        if (extraInfo != null && extraInfo.getBasicMessageInfo().getBizType() > 0) {
            return extraInfo.getBasicMessageInfo().getBizType();
        } else {
            return MessageBizType.cardType2BizType(mCardType);
        }
    }

    @Override
    public boolean isNeedShowAvatar() {
        // Card type 2009 always shows the avatar and type 2023 only for local messages; all others
        // defer to the parent.
        if ((mCardType == 2009) ||
                (mCardType == 2023 && mMessage.isLocalMsg())) {
            return true;
        } else {
            return super.isNeedShowAvatar();
        }
    }
}
