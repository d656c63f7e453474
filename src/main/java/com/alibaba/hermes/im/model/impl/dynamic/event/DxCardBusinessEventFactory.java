/*
 * Maps a card button's bizType, and for smartReply buttons also its pageType, to a new handler
 * object, and defines the base class those handlers extend. Callers create a handler, optionally
 * attach the card wrapper and view it was rendered from, and then call send. send stores the
 * actionParams title on the message before passing control to the subclass's onSend. Handlers that
 * change server-side state use refreshCard to drop the cached card and fetch it again, and
 * getActivity finds the hosting activity from the input action or from the card's view tree.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.alibaba.track.base.model.TrackFrom;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.card.CardParseManager;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.model.card.FetchCardParams;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImAbUtils;

/**
 * Dinamic卡片按钮业务event工厂
 */
public class DxCardBusinessEventFactory {

    @NonNull
    public static IDxCardBusinessEvent createInstance(String bizType, String pageType) {
        if (TextUtils.equals(bizType, "previewImages")) {
            // 卡片上的图片预览
            return new DxPreviewImagesEvent();
        } else if (TextUtils.equals(bizType, "sendTextMessage")) {
            return new DxProductRecommendBusinessEvent();
        } else if (TextUtils.equals(bizType, "openUrl")) {
            return new DxRouterEvent(pageType);
        } else if (TextUtils.equals(bizType, "request")) {
            return new DxNetRequestEvent();
        } else if (TextUtils.equals(bizType, "smartReply")) {
            // 接待卡片，按pageType区分
            switch (pageType == null ? "" : pageType) {
                case "chat_reception_choice":
                    return new DxChoiceBusinessEvent();
                case "chat_reception_input":
                    return new DxSingleInputBusinessEvent();
                case "chat_reception_input_range":
                    return new DxRangeInputBusinessEvent();
                case "chat_reception_address": {
                    return new DxAddressChooserEvent();
                }
                default:
                    return new DxDefaultBusinessEvent();
            }
        } else if (TextUtils.equals(bizType, "addCoupon")) {
            // 领取优惠券 action
            return new DxAddCouponEvent();
        } else if (TextUtils.equals(bizType, "deleteMsg")) {
            // 删除消息 action
            return new DxDeleteMsgEvent();
        } else if (TextUtils.equals(bizType, "openFile")) {
            // 打开文件 action
            return new DxOpenFileEvent();
        } else if (TextUtils.equals(bizType, "expandToggle")) {
            // 打开或收起  action
            return new DxExpandToggleEvent();
        } else if (TextUtils.equals(bizType, "faqExpandToggle")) {
            // FAQ卡打开或收起  action
            return new DxFaqExpandToggleEvent();
        } else if (TextUtils.equals(bizType, "checkOption")) {
            // 选项选择  action
            return new DxCheckOptionEvent();
        } else if (TextUtils.equals(bizType, "confirmBuyerInfo")) {
            return new DxConfirmBuyerInfoEvent();
        } else if (TextUtils.equals(bizType, "subscribeCalendar")) {
            return new DxSubscribeCalendarEvent();
        }
        return new DxDefaultBusinessEvent();
    }

    @Nullable
    public static Activity getActivity(IInputPluginView.OnChildInputViewAction action, View view) {
        if (action != null && action.getContext() instanceof Activity) {
            return (Activity)action.getContext();
        }

        View temp = view;
        while (true) {
            if (temp.getContext() instanceof ContextWrapper) {
                Context context = temp.getContext();
                if (context instanceof Activity) {
                    return (Activity)context;
                }
                if (temp.getParent() instanceof View) {
                    temp = (View)temp.getParent();
                } else {
                    return null;
                }
            } else {
                return null;
            }

        }
    }

    public abstract static class IDxCardBusinessEvent {
        /**
         * Key under which send stores the actionParams title in the message element's local extra
         * map.
         */
        public static final String DINAMIC_CARD_TITLE = "dinamic_card_title";
        /**
         * The card wrapper the event was rendered from. It stays null until attached, and handlers
         * that edit card data stop early while it is null.
         */
        @Nullable
        private FbCardWrapper mWrapper;
        private FreeBlockCardView mFreeBlockCardView;

        /**
         * Must be called before send for handlers that read getWrapper or getFreeBlockCardView,
         * such as option checking.
         */
        public void attachWrapperAndCardView(@Nullable FbCardWrapper wrapper, FreeBlockCardView cardView) {
            mWrapper = wrapper;
            mFreeBlockCardView = cardView;
        }

        public FreeBlockCardView getFreeBlockCardView() {
            return mFreeBlockCardView;
        }

        @Nullable
        public FbCardWrapper getWrapper() {
            return mWrapper;
        }

        /**
         * Marks the message's card as being refreshed, then discards the cached card and requests
         * it again. With the card refactor switch on, the parse-layer cache is also cleared and
         * the card is parsed again from the message and both sides' login and ali ids. Otherwise
         * the presenter's request is issued with the chat token. Both paths key everything by the
         * message cache id.
         */
        public void refreshCard(ImMessage imMessage, PresenterChat presenterChat) {
            PresenterBusinessCard presenterBusinessCard = PresenterBusinessCard.getInstance();
            presenterBusinessCard.markCurrentRefreshDynamicBizCard(imMessage.getCacheId());
            if (ImAbUtils.cardRefactorEnable()) {
                // 清除fb cache
                presenterBusinessCard.clearFbBizCardCache(imMessage.getCacheId());
                // 清除parse层数据
                CardParseManager.getInstance().removeCache(imMessage.getCacheId());
                CardParseManager.getInstance().parseCard(
                        FetchCardParams.builder()
                                .message(imMessage)
                                .loginIdPair(presenterChat.getSelfLoginId(), presenterChat.getTargetLoginId())
                                .selfAliId(presenterChat.getSelfAliId())
                                .targetAliId(presenterChat.getTargetAliId())
                                .build(new TrackFrom("dxCard"))
                        , null
                );

            } else {
                presenterBusinessCard.clearFbBizCardCache(imMessage.getCacheId());
                presenterBusinessCard.requestDynamicBizCard(presenterChat.getSelfAliId(), presenterChat.getTargetLoginId(), presenterChat.getTargetAliId(), imMessage, new TrackFrom("dxCard"), null, null, true, presenterChat.getChatToken());
            }
        }

        /**
         * Final, so every handler gets the same preprocessing: a non-empty actionParams title is
         * written into the message's local extra before onSend runs. A null message skips that
         * step but is still passed to onSend.
         */
        public final void send(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData, PresenterChat presenterChat) {
            if (imMessage != null) {
                if (!(eventData.data == null || eventData.data.length <=0 || !(eventData.data[0] instanceof JSONObject) || !((JSONObject) eventData.data[0]).containsKey("actionParams"))) {
                    String title = ((JSONObject) eventData.data[0]).getJSONObject("actionParams").getString("title");
                    if (!TextUtils.isEmpty(title)) {
                        imMessage.getMessageElement().getLocalExtra().put(DINAMIC_CARD_TITLE, title);
                    }
                }
            }

            onSend(action, imMessage, eventData, presenterChat);
        }

        /**
         * Handler hook. action and imMessage may be null, and eventData.data carries the card's
         * arguments, with actionParams expected in the first element.
         */
        public abstract void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, @Nullable ImMessage imMessage, FbEventData eventData, PresenterChat presenterChat);

    }
}
