/*
 * Builds the bubble of the text kinds and picks the item class that binds each message. The bubble
 * is a padded vertical layout with the message text and a hidden translation view, both kept in a
 * TextViewHolder on its tag, which BaseTextChattingItem reads when binding. Items come from a
 * factory, so one text kind can differ from another by its schema and item class alone.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.view.EmojiTextView;
import com.alibaba.openatm.model.ImMessage;

/**
 * The plain text row ("_default_schema_text") and the other text kinds: the text, and a
 * translation line the text kinds may fill.
 */
public class TextChattingType extends ContactChattingType {

    /** Makes the item of a text kind. */
    public interface ItemFactory {
        ChattingMultiItem<ImMessage> create(Context context, ImMessage message, int type, PresenterChat presenterChat,
                                            PageTrackInfo pageTrackInfo, boolean showAvatar);
    }

    private final ItemFactory mFactory;

    public TextChattingType() {
        this("_default_schema_text", TextChattingItem::new);
    }

    protected TextChattingType(String schema) {
        // For subclasses: they get TextChattingItem as the factory, which takes effect only if
        // they keep the inherited convertDataToItemView.
        this(schema, TextChattingItem::new);
    }

    /** A text kind of its own schema whose items the factory makes (replies, URL texts). */
    public TextChattingType(String schema, ItemFactory factory) {
        super(schema);
        mFactory = factory;
    }

    @Override
    protected View newContentView(Context context, ViewGroup bubble) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextViewHolder holder = new TextViewHolder();
        holder.content = new EmojiTextView(context);
        holder.content.setTextIsSelectable(false);
        layout.addView(holder.content);
        holder.translated = new EmojiTextView(context);
        // Stays hidden until a bound item finds a cached translation to show.
        holder.translated.setVisibility(View.GONE);
        layout.addView(holder.translated);
        // BaseTextChattingItem casts this tag to TextViewHolder, so the tag must stay a
        // TextViewHolder.
        layout.setTag(holder);
        return layout;
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        // Every item is made with the avatar shown.
        return mFactory.create(context, message, getType(), presenterChat, pageTrackInfo, true);
    }

    public static class TextViewHolder {
        public TextView content;
        public TextView translated;
    }
}
