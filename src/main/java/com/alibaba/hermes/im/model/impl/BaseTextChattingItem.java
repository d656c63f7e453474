/*
 * Binds the text bubble of the text kinds and opens their long-press menu. onBindView fills the
 * content and translation views of the TextViewHolder that TextChattingType puts on the content
 * view. Subclasses only switch showsTranslation on to let the cached translation appear. The menu
 * offers copy and translate, and a translate pick goes through the translate presenter set on the
 * item.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.hermes.im.control.translate.model.ChatMessageMenuItem;
import com.alibaba.hermes.im.control.translate.utils.TranslateCacheManager;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.view.ChatMessageMenuDialog;
import com.alibaba.hermes.im.view.EmojiTextView;
import com.alibaba.im.common.model.translate.TranslateInfo;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.openatm.model.ImMessage;

import java.util.Arrays;
import java.util.List;

/**
 * The common binding of the text rows: the message text in the speaker's text colour and, for the
 * kinds that show it, the stored translation under it.
 */
abstract class BaseTextChattingItem extends ContactsChattingItem {

    BaseTextChattingItem(Context context, ImMessage data, int type, PresenterChat presenterChat,
                         PageTrackInfo pageInfo, boolean showAvatar) {
        super(context, data, type, presenterChat, pageInfo, showAvatar);
    }

    /** Whether the row shows the translation line. */
    boolean showsTranslation() {
        // Off by default, so the plain, reply and image or video reply rows never look in the
        // translation cache and keep the translation line hidden.
        return false;
    }

    @Override
    public void onBindView(View nativeView, ImMessage message, boolean isSend) {
        // The tag must be the TextViewHolder set by TextChattingType.newContentView; a tag of
        // another type throws ClassCastException here.
        TextChattingType.TextViewHolder holder = (TextChattingType.TextViewHolder) nativeView.getTag();
        int color = isSend ? getDefaultSendTextColor() : getDefaultRecTextColor();
        holder.content.setTextColor(color);
        holder.content.setText(EmojiTextView.getSmilySpan(mContext, message.getMessageElement().content()));
        TextView translated = holder.translated;
        // The cache is looked up for the own ali id, and only when the kind shows translations; a
        // null info, or one with empty content, hides the line below.
        TranslateInfo info = showsTranslation() ? TranslateCacheManager.getInstance(mSelfAliId).getCache(message) : null;
        if (info != null && !TextUtils.isEmpty(info.getContent())) {
            translated.setVisibility(View.VISIBLE);
            translated.setTextColor(color);
            translated.setText(EmojiTextView.getSmilySpan(mContext, info.getContent()));
        } else {
            // The line is hidden on every miss because the same view can be bound again, and a
            // translation shown for an earlier message would otherwise stay visible.
            translated.setVisibility(View.GONE);
        }
    }

    /** A long press opens the message menu: copy, and translate, whose translation shows under the text. */
    @Override
    public void onItemLongClick(View view, int position) {
        super.onItemLongClick(view, position);
        List<ChatMessageMenuItem> items = Arrays.asList(ChatMessageMenuItem.COPY, ChatMessageMenuItem.TRANSLATE);
        ChatMessageMenuDialog dialog = new ChatMessageMenuDialog(mContext, items);
        dialog.setOnItemClickListener((parent, v, pos, id) -> {
            if (items.get(pos) == ChatMessageMenuItem.COPY) {
                HermesUtils.copyMsgText(mContext, mMessage);
            } else if (mPresenterTranslate != null) {
                mPresenterTranslate.setShowTranslatedMessageWhenFailed(mMessage.getId());
                mPresenterTranslate.post(mMessage, mPresenterChat);
            }
        });
        dialog.show();
    }
}
