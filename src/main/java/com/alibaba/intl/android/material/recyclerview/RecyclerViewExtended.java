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

    /** The trace of the last layout crash logged, with the adapter it happened in. */
    public static String sCrashIssueTrace;

    private static OnRecyclerViewThrowable sOnRecyclerViewThrowable;

    /** Told of each layout crash after it is logged in {@link #sCrashIssueTrace}. */
    public interface OnRecyclerViewThrowable {
        void onLogCrash(String content);
    }

    public static void setOnRecyclerViewThrowable(OnRecyclerViewThrowable listener) {
        sOnRecyclerViewThrowable = listener;
    }

    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFooterViews = new ArrayList<>();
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
        super.setAdapter(adapter == null || (mHeaderViews.isEmpty() && mFooterViews.isEmpty())
                ? adapter : new AdapterHeaderViewList(mHeaderViews, adapter, mFooterViews));
    }

    /** A layout crash is logged (trace and adapter) and passed on before it is thrown again. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (RuntimeException e) {
            sCrashIssueTrace = (mInnerAdapter == null ? "no adapter" : mInnerAdapter.getClass().getName())
                    + "\n" + android.util.Log.getStackTraceString(e);
            if (sOnRecyclerViewThrowable != null) {
                sOnRecyclerViewThrowable.onLogCrash(sCrashIssueTrace);
            }
            throw e;
        }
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

    /** Told when the list is scrolled to its last item and more may be loaded. */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mLoadMoreScrollListener;
    private boolean mHasMore = true;
    private boolean mLoadMoreAsked;

    /**
     * Asks the listener for more once each time the last item scrolls into view (again after the
     * page's answer or error), until a page comes back short (see {@link #onLoadCompletedAction}).
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
        removeOnScrollListener(mLoadMoreScrollListener);
        mLoadMoreScrollListener = new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LayoutManager layoutManager = getLayoutManager();
                if (mOnLoadMoreListener == null || !mHasMore || dy <= 0
                        || !(layoutManager instanceof androidx.recyclerview.widget.LinearLayoutManager)) {
                    return;
                }
                int last = ((androidx.recyclerview.widget.LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (last < layoutManager.getItemCount() - 1) {
                    mLoadMoreAsked = false;
                } else if (!mLoadMoreAsked) {
                    mLoadMoreAsked = true;
                    mOnLoadMoreListener.onLoadMore();
                }
            }
        };
        addOnScrollListener(mLoadMoreScrollListener);
    }

    /**
     * A page that came back with fewer items than asked for (pageSize) was the last one; a full
     * page leaves load-more on.
     */
    public void onLoadCompletedAction(int pageIndex, int pageSize, int count) {
        mHasMore = count >= pageSize;
        mLoadMoreAsked = false;
    }

    /** A view shown below the adapter's items (e.g. an end-of-list note). */
    public void addFooterView(View view) {
        if (view != null && !mFooterViews.contains(view)) {
            mFooterViews.add(view);
            setAdapter(mInnerAdapter);
        }
    }

    public void removeFooterView(View view) {
        if (mFooterViews.remove(view)) {
            setAdapter(mInnerAdapter);
        }
    }

    /** A page that failed to load leaves load-more on, so the next scroll to the end asks again. */
    public void onLoadError(int pageIndex) {
        mHasMore = true;
        mLoadMoreAsked = false;
    }

    public int getHeaderViewsCount() {
        return mHeaderViews.size();
    }

    /**
     * The header views first, then the wrapped adapter's items, whose changes it passes on, then
     * the footer views.
     */
    public static class AdapterHeaderViewList extends Adapter<ViewHolder> {
        private static final int TYPE_HEADER_BASE = Integer.MIN_VALUE;
        private static final int TYPE_FOOTER_BASE = Integer.MIN_VALUE + 1000;
        private final List<View> headers;
        private final List<View> footers;
        private final Adapter inner;

        public AdapterHeaderViewList(List<View> headers, Adapter inner) {
            this(headers, inner, new ArrayList<>());
        }

        public AdapterHeaderViewList(List<View> headers, Adapter inner, List<View> footers) {
            this.headers = headers;
            this.footers = footers;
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

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition + headers.size(), toPosition + headers.size());
                }
            });
        }

        public int getHeadersCount() {
            return headers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headers.size()) {
                return TYPE_HEADER_BASE + position;
            }
            int innerCount = inner.getItemCount();
            if (position >= headers.size() + innerCount) {
                return TYPE_FOOTER_BASE + position - headers.size() - innerCount;
            }
            return inner.getItemViewType(position - headers.size());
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
            if (viewType >= TYPE_FOOTER_BASE && viewType < TYPE_FOOTER_BASE + footers.size()) {
                View footer = footers.get(viewType - TYPE_FOOTER_BASE);
                if (footer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                return new ViewHolder(footer) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (position >= headers.size() && position < headers.size() + inner.getItemCount()) {
                inner.onBindViewHolder(holder, position - headers.size());
            }
        }

        @Override
        public int getItemCount() {
            return headers.size() + inner.getItemCount() + footers.size();
        }
    }
}
