/*
 * Builds the shared row view for the message kinds that have a sender. It inflates the contact row
 * layout, asks the subclass for the bubble content, adds that content into the bubble container
 * and keeps every looked-up child in a holder stored as the root's tag. Subclasses supply only
 * newContentView here, plus convertDataToItemView for the item that binds the data.
 */
package com.alibaba.hermes.im.model.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.hermes.im.model.ChattingMultiType;
import com.alibaba.hermes.im.view.ChatAvatarView;
import com.alibaba.hermes.im.view.RoundCornerLayout;
import com.galnetra.android.app.R;

/**
 * A chat row that someone said: avatar, name, the bubble with the kind's own content, the time
 * under it, and the send state (failed flag, progress, read mark). Kinds give their content view.
 */
public abstract class ContactChattingType extends ChattingMultiType {

    protected ContactChattingType(String schema) {
        super(schema);
    }

    /** The content of the bubble for this kind. */
    protected abstract View newContentView(Context context, ViewGroup bubble);

    @Override
    public View newItemView(Context context, ViewGroup parent) {
        // attachToRoot is false, so the parent only gives the layout params and the root comes
        // back unattached.
        View root = LayoutInflater.from(context).inflate(R.layout.item_hermes_chatting_contact, parent, false);
        ContactsChattingItemViewHolder holder = new ContactsChattingItemViewHolder(root);
        // The content view can be made only after the holder has found the bubble container it
        // goes into; it is kept in holder.view so that binding can reach it.
        holder.view = newContentView(context, holder.mViewContainer);
        holder.mViewContainer.addView(holder.view);
        root.setTag(holder);
        return root;
    }

    public static class ContactsChattingItemViewHolder {
        public final View itemView;
        public final ChatAvatarView avatar;
        public final TextView senderName;
        public final TextView time;
        public final ImageView sendFailed;
        public final ProgressBar progressBar;
        public final RoundCornerLayout mViewContainer;
        public final View robotLoadingView;
        public final View mLayoutTagGroup;
        public final TextView mUnreadImg;
        public final TextView mTvBotTag;
        /**
         * Not final because newItemView sets it after this holder's constructor has run.
         */
        public View view;

        public ContactsChattingItemViewHolder(View itemView) {
            this.itemView = itemView;
            // Each lookup returns null if the inflated layout has no view with that id.
            avatar = itemView.findViewById(R.id.id_avator_item_hermes_chatting);
            senderName = itemView.findViewById(R.id.id_sender_name_item_hermes_chatting);
            time = itemView.findViewById(R.id.id_time_item_hermes_chatting);
            sendFailed = itemView.findViewById(R.id.id_flag_item_hermes_chatting);
            progressBar = itemView.findViewById(R.id.id_progress_item_hermes_chatting);
            mViewContainer = itemView.findViewById(R.id.id_container_item_hermes_chatting);
            robotLoadingView = itemView.findViewById(R.id.id_robot_loading_item_hermes_chatting);
            mLayoutTagGroup = itemView.findViewById(R.id.id_tag_group_item_hermes_chatting);
            mUnreadImg = itemView.findViewById(R.id.id_read_status_item_hermes_chatting);
            mTvBotTag = itemView.findViewById(R.id.id_bot_tag_item_hermes_chatting);
        }
    }
}
