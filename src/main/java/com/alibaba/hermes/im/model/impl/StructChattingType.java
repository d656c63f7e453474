/*
 * Builds the bubble for structured messages: a padded vertical layout that holds a
 * StructMessageView and, below it, a translation panel that starts hidden. All child views are
 * kept in a StructViewHolder on the layout's tag, and each message is turned into a
 * StructChattingItem of this type.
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
import com.alibaba.hermes.im.view.StructMessageView;
import com.alibaba.openatm.model.ImMessage;

/**
 * The structured message row ("_schema_struct"): the struct view, then a translation panel (a
 * source line, the translation state and the translated text).
 */
public class StructChattingType extends ContactChattingType {

    public StructChattingType() {
        super("_schema_struct");
    }

    @Override
    protected View newContentView(Context context, ViewGroup bubble) {
        // 10 dp turned into pixels by screen density, for example 20 px at density 2.0, and used
        // on all four sides.
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        StructViewHolder holder = new StructViewHolder();
        holder.mStructView = new StructMessageView(context);
        layout.addView(holder.mStructView);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel starts hidden, so a struct message shows no translation area until something
        // makes it visible.
        panel.setVisibility(View.GONE);
        holder.sourceLine = new View(context);
        // The source line is one pixel high and as wide as the panel.
        panel.addView(holder.sourceLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        holder.stateText = new TextView(context);
        panel.addView(holder.stateText);
        holder.translatedText = new EmojiTextView(context);
        panel.addView(holder.translatedText);
        holder.translatedContentView = panel;
        layout.addView(panel);
        // The holder is kept on the content view's tag, so binding code can reach every child
        // without searching the layout.
        layout.setTag(holder);
        return layout;
    }

    @Override
    public ChattingMultiItem<ImMessage> convertDataToItemView(Context context, ImMessage message, PresenterChat presenterChat,
                                                             boolean isUserVisible, PageTrackInfo pageTrackInfo) {
        return new StructChattingItem(context, message, getType(), presenterChat, pageTrackInfo, true);
    }

    public static class StructViewHolder {
        public StructMessageView mStructView;
        public View sourceLine;
        public TextView stateText;
        /**
         * Holds the whole panel, so it can be shown or hidden with one call.
         */
        public View translatedContentView;
        public TextView translatedText;
    }
}
