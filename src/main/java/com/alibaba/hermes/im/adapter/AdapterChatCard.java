/*
 * Shows a grid of chat cards, each with an icon, a name and an optional badge, from IChatCardInfo
 * items held by the base adapter. onCreateViewHolder inflates and sizes each cell.
 * createViewHolderAction looks up the three child views, and bindViewHolderAction fills them from
 * the item at the given position, so the lookup must happen before any bind.
 */
package com.alibaba.hermes.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.im.common.IChatCardInfo;
import com.alibaba.intl.android.graphics.widget.BadgeView;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;

public class AdapterChatCard extends RecyclerViewBaseAdapter<IChatCardInfo> {

    public AdapterChatCard(final Context context) {
        super(context);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_hermes_business_card_grid_view_item, parent, false);
        // Each cell is at least half the parent's measured height, so two rows fill the parent; if
        // the parent has not been measured yet, this minimum is 0.
        view.setMinimumHeight(parent.getMeasuredHeight() / 2);

        return new ViewHolder(view);
    }

    public final class ViewHolder extends RecyclerViewBaseAdapter.ViewHolder {

        ImageView mItemCardIcon;

        TextView mItemCardName;

        BadgeView mItemCardBadge;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViewHolderAction(int position) {
            IChatCardInfo chatCardInfo = getItem(position);
            // Positions with no item leave the recycled cell showing whatever it held before.
            if (chatCardInfo == null) {
                return;
            }

            mItemCardIcon.setImageResource(chatCardInfo.getIconID());

            String name = getContext().getString(chatCardInfo.getNameId());

            mItemCardName.setText(name);

            // A badge text id of 0 means no badge; the else branch is needed because a recycled
            // cell may still show a badge from an earlier item.
            if (chatCardInfo.getBadgeTextResId() != 0) {
                mItemCardBadge.setVisibility(View.VISIBLE);
                mItemCardBadge.setText(chatCardInfo.getBadgeTextResId());
            } else {
                mItemCardBadge.setVisibility(View.GONE);
            }
        }

        @Override
        public void createViewHolderAction(View view) {
            mItemCardIcon = (ImageView) view.findViewById(R.id.id_card_icon);
            mItemCardName = (TextView) view.findViewById(R.id.id_card_name);
            mItemCardBadge = (BadgeView) view.findViewById(R.id.id_card_badge);
        }

    }

}
