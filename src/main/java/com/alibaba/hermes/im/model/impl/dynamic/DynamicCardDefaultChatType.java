/*
 * Builds the bubble content for "fb_card_default" rows and turns each message into a
 * DynamicCardDefaultChatItem. newContentView puts the card inside a rounded-corner clip, above a
 * horizontal action row. It stores a DynamicCardViewHolder as the layout's tag so the item can
 * reach those views. Subclasses reuse this content through the protected constructor and change
 * only the type string and the item they create.
 */
package com.alibaba.hermes.im.model.impl.dynamic;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.impl.ContactChattingType;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.view.RoundCornerLayout;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.openatm.model.ImMessage;

/**
 * A dynamic card row ("fb_card_default"): the card, then the translate action.
 */
public class DynamicCardDefaultChatType extends ContactChattingType {

    public DynamicCardDefaultChatType() {
        this("fb_card_default");
    }

    /** The middle and system card rows build the same content under their own type. */
    protected DynamicCardDefaultChatType(String type) {
        super(type);
    }

    @Override
    protected View newContentView(Context context, ViewGroup bubble) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        DynamicCardViewHolder holder = new DynamicCardViewHolder();
        holder.mCardCorner = new RoundCornerLayout(context);
        holder.mFreeBlockCardView = new FreeBlockCardView(context);
        holder.mCardCorner.addView(holder.mFreeBlockCardView);
        layout.addView(holder.mCardCorner);
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        holder.mTranslateActionTv = new TextView(context);
        // Both action views start hidden, so a row shows only the card until something makes them
        // visible.
        holder.mTranslateActionTv.setVisibility(View.GONE);
        actions.addView(holder.mTranslateActionTv);
        holder.mAliTranslateLogo = new TextView(context);
        holder.mAliTranslateLogo.setVisibility(View.GONE);
        actions.addView(holder.mAliTranslateLogo);
        layout.addView(actions);
        // The holder goes on the returned layout's tag, which is how the row's typed views are
        // found again later.
        layout.setTag(holder);
        return layout;
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        // The row type string is passed in the constructor's position slot, and a row built here
        // is never marked as chat history.
        return new DynamicCardDefaultChatItem(context, message, getType(), presenterChat, pageTrackInfo, false);
    }
}
