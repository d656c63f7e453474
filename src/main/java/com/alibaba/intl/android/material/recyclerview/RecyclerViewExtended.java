package com.alibaba.intl.android.material.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that can show header views above the adapter's items: once a header is added the
 * adapter is wrapped in an {@link AdapterHeaderViewList}.
 */
public class RecyclerViewExtended extends RecyclerView {

    private final List<View> mHeaderViews = new ArrayList<>();
    private Adapter mInnerAdapter;

    public RecyclerViewExtended(@NonNull Context context) {
        super(context);
    }

    public RecyclerViewExtended(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewExtended(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        mInnerAdapter = adapter;
        super.setAdapter(adapter == null || mHeaderViews.isEmpty() ? adapter : new AdapterHeaderViewList(mHeaderViews, adapter));
    }

    public void addHeaderView(View view) {
        if (view != null && !mHeaderViews.contains(view)) {
            mHeaderViews.add(view);
            setAdapter(mInnerAdapter);
        }
    }

    public void removeAllHeaderView() {
        if (!mHeaderViews.isEmpty()) {
            mHeaderViews.clear();
            setAdapter(mInnerAdapter);
        }
    }

    public int getHeaderViewsCount() {
        return mHeaderViews.size();
    }

    /** The header views first, then the wrapped adapter's items, whose changes it passes on. */
    public static class AdapterHeaderViewList extends Adapter<ViewHolder> {
        private static final int TYPE_HEADER_BASE = Integer.MIN_VALUE;
        private final List<View> headers;
        private final Adapter inner;

        public AdapterHeaderViewList(List<View> headers, Adapter inner) {
            this.headers = headers;
            this.inner = inner;
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + headers.size(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
                }
            });
        }

        public int getHeadersCount() {
            return headers.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position < headers.size() ? TYPE_HEADER_BASE + position : inner.getItemViewType(position - headers.size());
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType >= TYPE_HEADER_BASE && viewType < TYPE_HEADER_BASE + headers.size()) {
                View header = headers.get(viewType - TYPE_HEADER_BASE);
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                return new ViewHolder(header) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (position >= headers.size()) {
                inner.onBindViewHolder(holder, position - headers.size());
            }
        }

        @Override
        public int getItemCount() {
            return headers.size() + inner.getItemCount();
        }
    }
}
