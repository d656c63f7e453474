/*
 * Feeds chat messages to a RecyclerView, with an optional footer view after the last message. Each
 * message row is built by the ChattingMultiType that HermesChatConfig registers for its view type,
 * and it is wrapped in a SizeChangeListenerView. Size changes from that wrapper go through the
 * holder's listener to every IItemSizeChangedListener, along with the message at the holder's last
 * bound position. The constructor registers one such listener that feeds ChattingPerformanceTrack.
 * Clicks and long clicks go to a single OnItemClickListener with the layout position.
 */
package com.alibaba.hermes.im.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.hermes.HermesChatConfig;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.ChattingMultiType;
import com.alibaba.hermes.im.model.impl.TextWithTranslateChattingType;
import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.hermes.im.view.SizeChangeListenerView;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.util.ImLog;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.DisplayMetricsUtil;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    /**
     * View type reserved for the footer; it must differ from every type that message items return
     * from getItemType.
     */
    private final static int TYPE_FOOTER = 100001;

    private final ArrayList<IItemSizeChangedListener> mItemSizeChangedListeners = new ArrayList<>();

    private final boolean mIsPad;

    private Context mContext;

    private ArrayList<ChattingMultiItem<ImMessage>> mDataList;

    @Nullable
    private View mFooterView;

    private OnItemClickListener mOnItemClickListener;

    public ChatAdapter(Context context) {
        mContext = context;
        mIsPad = DisplayMetricsUtil.isPad();
        initAddItemSizeChangedListener();
    }

    private void initAddItemSizeChangedListener() {
        // This listener acts only while tracking is on. Every size change updates the last change
        // time, and a change with an old width or height of 0 stops there. Any other change also
        // sets the last height change time and bumps the translate counter for
        // TextWithTranslateChattingType rows, or the general counter for all other rows.
        addItemSizeChangedListener((imMessage, chattingMultiType, w, h, oldw, oldh) -> {
            if (ChattingPerformanceTrack.getInstance().needTrack()) {
                long changeTime = SystemClock.elapsedRealtime();
                ChattingPerformanceTrack.getInstance().setLastChangeTime(changeTime);

                if (oldw == 0 || oldh == 0) {
                    return;
                }

                if (ImLog.debug()) {
                    ImLog.dMsg("ChatAdapter"
                            , String.format(Locale.ENGLISH, "w = %d, h = %d, oldw = %d, oldh = %d",
                                    w, h, oldw, oldh));
                }

                ChattingPerformanceTrack.getInstance().setLastHeightChangeTime(changeTime);

                if (chattingMultiType instanceof TextWithTranslateChattingType) {
                    ChattingPerformanceTrack.getInstance().translateHeightChangeCountAdd();
                } else {
                    ChattingPerformanceTrack.getInstance().heightChangeCountAdd();
                }

            }
        });
    }

    public void addFooterView(View footerView) {
        mFooterView = footerView;
        // The footer is the last row, so once it is set the count already includes it; with 5
        // messages, getItemCount() is 6 and the insert is reported at 5.
        notifyItemInserted(getItemCount() - 1);
    }

    public void addItemSizeChangedListener(IItemSizeChangedListener listener) {
        mItemSizeChangedListeners.add(listener);
    }

    @Deprecated
    @Nullable
    public ArrayList<ChattingMultiItem<ImMessage>> getArrayList() {
        return getDataList();
    }

    public int getDataCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Nullable
    public ArrayList<ChattingMultiItem<ImMessage>> getDataList() {
        return mDataList;
    }

    /**
     * Returns null when there is no list or the position is outside 0 to size - 1, which includes
     * the footer position.
     */
    public ChattingMultiItem<ImMessage> getItem(int position) {
        if (mDataList == null) {
            return null;
        }

        int size = mDataList.size();
        if (size <= 0) {
            return null;
        }

        if (position >= 0 && position < size) {
            return mDataList.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return mFooterView != null ? getDataCount() + 1 : getDataCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits right after the last message, at the position equal to getDataCount().
        if (mFooterView != null && position == getDataCount()) {
            return TYPE_FOOTER;
        }

        return getItem(position).getItemType();
    }

    public void removeFooterView() {
        mFooterView = null;
        // The field is cleared first, so getItemCount() now equals the message count, which was
        // the footer's position; with 5 messages the removal is reported at 5.
        notifyItemRemoved(getItemCount());
    }

    public void removeItemSizeChangedListener(IItemSizeChangedListener listener) {
        mItemSizeChangedListeners.remove(listener);
    }

    public void setArrayList(ArrayList<ChattingMultiItem<ImMessage>> dataList) {
        // The list is kept by reference, so later edits to it show only after a notify call on
        // this adapter.
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        // Stores the bound position so the holder's size listener can find this row's message.
        holder.setPosition(position);

        // On tablets, the side margins apply to footer and message rows alike, which is why this
        // step runs before the footer check.
        if (mIsPad && holder.itemView.getLayoutParams() instanceof RecyclerView.MarginLayoutParams) {
            RecyclerView.MarginLayoutParams marginLayoutParams = (RecyclerView.MarginLayoutParams) holder.itemView
                    .getLayoutParams();
            int margin = (int) mContext.getResources().getDimension(R.dimen.activity_sides_margin_in_pad_land);
            marginLayoutParams.leftMargin = margin;
            marginLayoutParams.rightMargin = margin;
        }

        if (holder.getItemViewType() == TYPE_FOOTER) {
            return;
        }

        // Lets code that holds only the item view get back to its holder.
        holder.itemView.setTag(R.id.id_tag_view_holder, holder);

        ChattingMultiItem<ImMessage> item = getItem(position);
        item.bindToView(holder.itemView);
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new ChatFooterViewHolder(mFooterView);
        }

        ChattingMultiType chattingMultiType = HermesChatConfig.getInstance().getChattingMultiTypeByType(viewType);
        View view = chattingMultiType.newItemView(mContext , parent);
        view.setFocusableInTouchMode(true);

        // The item view goes inside a SizeChangeListenerView that knows its type, so size changes
        // are reported with that type. The wrapper copies the inner view's tag because the
        // holder's itemView is the wrapper, not the inner view.
        SizeChangeListenerView container = new SizeChangeListenerView(mContext, chattingMultiType);
        container.setFocusableInTouchMode(true);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        container.setTag(view.getTag());
        container.addView(view);

        return new ChatViewHolder(container);
    }


    /**
     * Holds the view passed to addFooterView; its empty initContentView leaves the footer without
     * click or size listeners.
     */
    public class ChatFooterViewHolder extends ChatViewHolder {
        public ChatFooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initContentView(View contentView) {

        }
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private int position;

        /**
         * Field initializers run after the superclass constructor and before the rest of this
         * constructor, so this listener already exists when initContentView hands it to the
         * wrapper. It looks up the message by the position stored in setPosition, not by the
         * adapter position.
         */
        SizeChangeListenerView.ISizeChangedListener listener = (type, w, h, oldw, oldh) -> {
            for (IItemSizeChangedListener itemSizeChangedListener : mItemSizeChangedListeners) {
                itemSizeChangedListener.onSizeChanged(getItem(position).getData()
                        , type, w, h, oldw, oldh);
            }
        };

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            initContentView(itemView);
        }

        public void initContentView(View contentView) {
            if (contentView instanceof SizeChangeListenerView) {
                SizeChangeListenerView container = (SizeChangeListenerView) contentView;
                container.setOnSizeChangedListener(listener);
            }

            contentView.setOnClickListener(this);
            contentView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                // getLayoutPosition gives the row's place in the current layout, which can differ
                // from the stored bind position.
                mOnItemClickListener.onItemClick(view, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // With no listener set, the long click is not consumed.
            return mOnItemClickListener != null
                    && mOnItemClickListener.onItemLongClick(view, getLayoutPosition());
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Receives the resized row's message, its ChattingMultiType, and the new and old width and
     * height.
     */
    public interface IItemSizeChangedListener {
        void onSizeChanged(ImMessage t, ChattingMultiType type, int w, int h, int old_w, int old_h);
    }
}
