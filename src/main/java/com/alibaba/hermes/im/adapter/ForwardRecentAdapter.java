/*
 * Shows recent conversations as forward targets in a list. onCreateViewHolder inflates the same
 * row layout for every position and wraps it in ConversationViewHolder. That holder looks up its
 * avatar and text views once, then fills them from the ForwardCheckedItem at each bound position.
 * The company and tag views are collapsed when their value is empty.
 */
package com.alibaba.hermes.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.control.forward.ForwardCheckedItem;
import com.alibaba.intl.android.material.recyclerview.adapter.RecyclerViewBaseAdapter;
import com.alibaba.intl.android.picture.widget.CircleImageView;

/**
 * adapter of Recently session list
 */
public class ForwardRecentAdapter extends RecyclerViewBaseAdapter<ForwardCheckedItem> {

    //构造方法
    public ForwardRecentAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot false lets the RecyclerView attach the row itself; the parent only
        // supplies the layout params.
        View itemView = getLayoutInflater().inflate(R.layout.item_hermes_forward_recent_chat, parent, false);
        return new ConversationViewHolder(itemView);
    }

    // 最近联系人的 ViewHolder
    public class ConversationViewHolder extends ViewHolder {
        private CircleImageView mAvatar;
        private TextView tvCompanyName;
        private TextView tvContactName;
        private TextView tvTag;

        //constructor
        public ConversationViewHolder(View itemView) {
            super(itemView);
        }

        //数据展示
        @Override
        public void bindViewHolderAction(int position) {
            // Holders are reused across positions, so each branch below sets visibility both ways.
            // Otherwise a company or tag hidden for an earlier item would stay hidden, or its
            // stale text would show.
            ForwardCheckedItem conversation = getItem(position);
            if(TextUtils.isEmpty(conversation.company)){
                tvCompanyName.setVisibility(View.GONE);
            }else{
                tvCompanyName.setVisibility(View.VISIBLE);
                tvCompanyName.setText(conversation.company);
            }
            if(TextUtils.isEmpty(conversation.tag)){
                tvTag.setVisibility(View.GONE);
            }else{
                tvTag.setText(conversation.tag);
                tvTag.setVisibility(View.VISIBLE);
            }
            // The same trimmed name feeds both the avatar's drawn letter and the name text, so the
            // two always agree.
            mAvatar.setDrawLetter(conversation.name.trim());
            mAvatar.load(conversation.avatar);
            tvContactName.setText(conversation.name.trim());
        }

        //控件实例化
        @Override
        public void createViewHolderAction(View view) {
            // These lookups fill the fields that bindViewHolderAction reads, so they must have run
            // on the view before any bind.
            mAvatar = (CircleImageView) view.findViewById(R.id.id_avatar_item_hermes_contacts);
            tvContactName = (TextView)view.findViewById(R.id.id_name_item_hermes_contacts);
            tvCompanyName = (TextView)view.findViewById(R.id.id_company_item_hermes_contacts);
            tvTag = (TextView)view.findViewById(R.id.id_item_search_contact_contact_tag_tv);
        }
    }

}
