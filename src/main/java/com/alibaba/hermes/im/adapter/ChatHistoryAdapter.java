/*
 * Shows chat history messages in a RecyclerView through the base adapter. Each row's view type
 * comes from its ChattingMultiItem, and the matching ChattingMultiType from HermesChatConfig
 * builds the row view. Binding hands the whole row to the item's bindToView. Unlike ChatAdapter,
 * it has no footer, no size-change wrapper and no click handling.
 */
package com.alibaba.hermes.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galnetra.android.app.R;
import com.alibaba.hermes.HermesChatConfig;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.ChattingMultiType;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.openatm.model.ImMessage;

import unnamed.DisplayMetricsUtil;

public class ChatHistoryAdapter extends RecyclerViewBaseAdapter<ChattingMultiItem<ImMessage>> {
    private HermesChatConfig mChatConfig;

    public ChatHistoryAdapter(Context context) {
        super(context);
        this.mChatConfig = HermesChatConfig.getInstance();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChattingMultiType chattingMultiType = mChatConfig.getChattingMultiTypeByType(viewType);
        View view = chattingMultiType.newItemView(mContext, parent);
        return new ItemViewHolder(view);
    }

    public class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViewHolderAction(int position) {
            // The tablet check runs on every bind; on tablets, the side margins are set from the
            // landscape tablet dimension before the item binds.
            if (DisplayMetricsUtil.isPad() && itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) itemView
                        .getLayoutParams();
                int margin = (int) getContext().getResources().getDimension(R.dimen.activity_sides_margin_in_pad_land);
                marginLayoutParams.leftMargin = margin;
                marginLayoutParams.rightMargin = margin;
            }


            ChattingMultiItem<ImMessage> item = getItem(position);
            item.bindToView(itemView);
        }

        @Override
        public void createViewHolderAction(View itemView) {

        }
    }
}
