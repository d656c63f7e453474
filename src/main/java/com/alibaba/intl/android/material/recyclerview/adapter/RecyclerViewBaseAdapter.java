package com.alibaba.intl.android.material.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over an ArrayList of items. Subclasses create their holders; a holder finds its
 * views once (createViewHolderAction) and shows the item at a position (bindViewHolderAction).
 * Item clicks go to the OnItemClickListener with the adapter position.
 */
public abstract class RecyclerViewBaseAdapter<T> extends RecyclerView.Adapter<RecyclerViewBaseAdapter<T>.ViewHolder> {

    protected final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private ArrayList<T> mArrayList;
    protected OnItemClickListener mOnItemClickListener;

    public RecyclerViewBaseAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    public ArrayList<T> getArrayList() {
        return mArrayList;
    }

    /** Shows the given list (the adapter keeps it, not a copy); null shows nothing. */
    public void setArrayList(List<T> list) {
        mArrayList = list == null || list instanceof ArrayList ? (ArrayList<T>) list : new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /** Appends the items to the list shown. */
    public void addArrayList(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        if (mArrayList == null) {
            mArrayList = new ArrayList<>();
        }
        int start = mArrayList.size();
        mArrayList.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public T getItem(int position) {
        return mArrayList == null || position < 0 || position >= mArrayList.size() ? null : mArrayList.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    @Override
    public int getItemCount() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindViewHolderAction(position);
    }

    public abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ViewHolder(View itemView) {
            super(itemView);
            createViewHolderAction(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public abstract void createViewHolderAction(View itemView);

        public abstract void bindViewHolderAction(int position);

        /** Sets the adapter's item click listener (holders that handle clicks themselves use it). */
        public void setOnItemClickListener(OnItemClickListener listener) {
            RecyclerViewBaseAdapter.this.setOnItemClickListener(listener);
        }

        /** The item's position in this adapter's list, header views of the list not counted. */
        /** The item's position in the adapter's list (the position this holder last bound). */
        public int getRealPosition() {
            return itemPosition();
        }

        private int itemPosition() {
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && getBindingAdapter() instanceof RecyclerViewExtended.AdapterHeaderViewList) {
                position -= ((RecyclerViewExtended.AdapterHeaderViewList) getBindingAdapter()).getHeadersCount();
            }
            return position;
        }

        @Override
        public void onClick(View v) {
            int position = itemPosition();
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClick(v, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = itemPosition();
            return mOnItemClickListener != null && position != RecyclerView.NO_POSITION
                    && mOnItemClickListener.onItemLongClick(v, position);
        }
    }
}
