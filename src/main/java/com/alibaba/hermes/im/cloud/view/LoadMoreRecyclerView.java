package com.alibaba.hermes.im.cloud.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that asks its listener for the next page when it is scrolled down to its last row (once
 * until rows are added or the last row scrolls out of view), and passes each scroll on to it.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    public interface OnLoadMoreListener {
        void onLoadMore();

        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

    @Nullable
    private OnLoadMoreListener mOnLoadMoreListener;
    /** The row count when the last row last asked for more: it asks once per count until it scrolls away. */
    private int mAskedAtCount = NO_POSITION;

    public LoadMoreRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                OnLoadMoreListener listener = mOnLoadMoreListener;
                if (listener == null) {
                    return;
                }
                listener.onScrolled(recyclerView, dx, dy);
                if (dy > 0 && !isAtLastRow()) {
                    mAskedAtCount = NO_POSITION;
                } else if (dy > 0 && getAdapter().getItemCount() != mAskedAtCount) {
                    mAskedAtCount = getAdapter().getItemCount();
                    listener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(@Nullable OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    private boolean isAtLastRow() {
        Adapter<?> adapter = getAdapter();
        LayoutManager layoutManager = getLayoutManager();
        if (adapter == null || adapter.getItemCount() == 0) {
            return false;
        }
        int last = RecyclerView.NO_POSITION;
        if (layoutManager instanceof LinearLayoutManager) {
            last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return last == adapter.getItemCount() - 1;
    }
}
