/*
 * Shows a spreadsheet-like panel: a left column, a middle list of content rows, a right column and
 * a top header that scrolls sideways, all inflated from one layout. Callers supply strategy
 * objects for the left, right, content and header parts, and the inner adapters delegate item
 * counts, view creation and binding to them, adding a footer item when load-more is on. A vertical
 * scroll in any of the three lists is forwarded to the other two. A horizontal scroll of the
 * header or any registered row is sent to every registered view and stored in mCurrentScrollX, so
 * rows bound later start at the same offset. Load-more fires when the content list nears its end
 * and stays blocked until setLoadingComplete or resetExcel, while dispatchDraw adds an optional
 * rounded clip and border.
 */
package com.galnetra.android.excel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

import java.util.HashSet;

import unnamed.DensityUtil;

/**
 * Every constructor ends in the three-argument one, which calls init; all child view fields used
 * later are only assigned there.
 */
public class ExcelPanelView extends RelativeLayout {
    private RelativeLayout mRlContainer;
    private RelativeLayout mTopLeftCorner, mTopRightCorner;
    private StableHorizontalScrollView mTopHeaderScrollView;
    private LinearLayout mTopHeaderContainer;
    private RecyclerView mLeftRecyclerView, mContentRecyclerView, mRightRecyclerView;
    private LeftColumnAdapter mLeftAdapter;
    private RightColumnAdapter mRightAdapter;
    private ContentRowAdapter mContentAdapter;
    /**
     * Holds the views whose horizontal offsets are kept equal. The header is added in
     * initScrollSync, content rows are added on bind and attach, and rows are removed on detach
     * and recycle. Being a set, a view registered twice is held once.
     */
    private final HashSet<StableHorizontalScrollView> mHorizontalScrollViews = new HashSet<>();
    /**
     * The last horizontal offset that was sent to all views. It is applied to newly registered
     * rows and to a rebuilt header, and resetExcel sets it back to 0.
     */
    private int mCurrentScrollX = 0;
    // 上拉加载更多
    private OnLoadMoreListener mLoadMoreListener;
    /**
     * When true, the left, content and right adapters each report one extra trailing footer item.
     */
    private boolean mLoadMoreEnabled = false;
    /**
     * Set to true just before onLoadMore is called, and cleared only by setLoadingComplete or
     * resetExcel, so one loading cycle fires the listener once.
     */
    private boolean mIsLoading = false;
    /**
     * Chooses between the progress bar and the no-more-data text in the content footer, and while
     * false it stops checkLoadMore.
     */
    private boolean mHasMoreData = true; // 标记是否还有更多数据
    private LinearLayout mLlContentFooterContainer;
    private View.OnClickListener mFooterViewClickListener;
    // 标记是否正在进行垂直或水平滚动，防止循环触发
    private boolean mIsVerticalScrolling = false;
    private boolean mIsHorizontalScrolling = false;
    // 用于圆角裁剪和绘制边框
    private Paint mStrokePaint;
    private RectF mRectF;
    private Path mClipPath;
    /**
     * A radius of 0 turns off clipping. A border is drawn only when the radius and width are
     * positive and the color is not 0.
     */
    private float mCornerRadius = 0f;
    private float mStrokeWidth = 0f;
    private int mStrokeColor = 0;
    // 策略类
    private ILeftColumnAdapter mLeftColumnAdapterImpl;
    private IRightColumnAdapter mRightColumnAdapterImpl;
    private IContentRowAdapter mIContentRowAdapter;
    private ITopHeaderAdapter mTopHeaderAdapterImpl;

    public ExcelPanelView(Context context) {
        this(context, null);
    }

    public ExcelPanelView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExcelPanelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 检查是否需要加载更多
     */
    private void checkLoadMore(RecyclerView recyclerView) {
        // Returns early when load-more is off, a load is already running, no more data is
        // expected, or no listener is set.
        if (!mLoadMoreEnabled || mIsLoading || !mHasMoreData || mLoadMoreListener == null) {
            return;
        }

        // The cast depends on the content list using the LinearLayoutManager that
        // initRecyclerViews installs.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        final int totalItemCount = layoutManager.getItemCount();
        final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // 距离末尾不超过6个item时触发加载更多
        final int PRELOAD_COUNT = 6;

        // The total count includes the footer item, because load-more must be enabled to get this
        // far. With 50 rows plus the footer (51) and last visible position 45, 51 - 45 = 6 <= 6,
        // so the load fires. At position 44 the gap is 7, so it does not fire.
        if (totalItemCount > 0 && (totalItemCount - lastVisibleItemPosition) <= PRELOAD_COUNT) {
            // The flag is raised before the callback, so scroll events during the load return at
            // the mIsLoading check.
            mIsLoading = true;
            if (mLoadMoreListener != null) {
                mLoadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * 绘制圆角边框
     */
    private void drawStroke(Canvas canvas) {
        // Even with a positive radius, a zero width or zero color means no border is drawn.
        if (mCornerRadius <= 0 || mStrokeWidth <= 0 || mStrokeColor == 0) {
            return;
        }

        // 描边：绘制在子 View 之上

        float halfW = mStrokeWidth / 2f;
        // The rectangle is inset by half the stroke width because a stroke is centered on its
        // path; with width 2 the edges sit at 1 and size minus 1, so the whole line stays inside.
        // The right edge is capped at the container width, matching the clip in dispatchDraw.
        mRectF.set(
                halfW,
                halfW,
                Math.min(mRlContainer.getWidth(), getWidth()) - halfW,
                getHeight() - halfW
        );
        canvas.drawRoundRect(mRectF, mCornerRadius, mCornerRadius, mStrokePaint);
    }

    private void init(Context context) {
        // The layout is inflated with attachToRoot true, so its views become children of this
        // panel before the findViewById lookups below.
        LayoutInflater.from(context).inflate(R.layout.layout_excel_panel, this, true);
        mRlContainer = findViewById(R.id.rl_container);
        mTopLeftCorner = findViewById(R.id.top_left_corner);
        mTopRightCorner = findViewById(R.id.top_right_corner);
        mTopHeaderScrollView = findViewById(R.id.top_header_scrollview);
        mTopHeaderContainer = findViewById(R.id.top_header_container);
        mLeftRecyclerView = findViewById(R.id.left_recycler_view);
        mContentRecyclerView = findViewById(R.id.content_recycler_view);
        mRightRecyclerView = findViewById(R.id.right_recycler_view);
        mLlContentFooterContainer = findViewById(R.id.ll_content_footer_container);
        // The listener is read when the click happens, so setFooterViewClickListener may be called
        // at any time after construction.
        mLlContentFooterContainer.setOnClickListener(v -> {
            if (mFooterViewClickListener != null) {
                mFooterViewClickListener.onClick(v);
            }
        });
        // These steps need the lookups above. setupVerticalScrollSync runs inside
        // initRecyclerViews after all three adapters exist.
        initRecyclerViews();
        initScrollSync();
        initPaint();
    }

    private void initPaint() {
        // 初始化描边画笔
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // 初始化裁剪相关的 Path 和 RectF
        mClipPath = new Path();
        mRectF = new RectF();

        // ViewGroups are set not to draw by default. Clearing that flag lets the full draw pass
        // run, which draws the rounded clip and border.
        setWillNotDraw(false);
    }

    /**
     * 初始化RecyclerView
     */
    private void initRecyclerViews() {
        // 设置左列RecyclerView
        LinearLayoutManager leftLayoutManager = new LinearLayoutManager(getContext());
        mLeftRecyclerView.setLayoutManager(leftLayoutManager);
        mLeftAdapter = new LeftColumnAdapter();
        mLeftRecyclerView.setAdapter(mLeftAdapter);

        // 设置内容RecyclerView
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(getContext());
        mContentRecyclerView.setLayoutManager(contentLayoutManager);
        mContentAdapter = new ContentRowAdapter();
        mContentRecyclerView.setAdapter(mContentAdapter);

        // 设置右列RecyclerView
        LinearLayoutManager rightLayoutManager = new LinearLayoutManager(getContext());
        mRightRecyclerView.setLayoutManager(rightLayoutManager);
        mRightAdapter = new RightColumnAdapter();
        mRightRecyclerView.setAdapter(mRightAdapter);

        // 同步垂直滚动
        setupVerticalScrollSync();
    }

    /**
     * 初始化滚动同步
     */
    private void initScrollSync() {
        // 顶部Header的水平滚动同步
        mHorizontalScrollViews.add(mTopHeaderScrollView);

        // The listener ignores offset changes that happen during layout. The flag stops re-entry
        // when the stableSmoothScrollTo calls fire these listeners again. The loop also includes
        // the view that was scrolled.
        OnScrollChangeListener listener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (mIsHorizontalScrolling || v.isLayoutRequested() || v.isInLayout()) {
                return;
            }
            mIsHorizontalScrolling = true;
            mCurrentScrollX = scrollX;
            for (StableHorizontalScrollView sv : mHorizontalScrollViews) {
                sv.stableSmoothScrollTo(scrollX, 0);
            }
            mIsHorizontalScrolling = false;
        };
        mTopHeaderScrollView.setOnScrollChangeListener(listener);
    }

    /**
     * 设置左列宽度
     *
     * @param width 宽度值（像素）
     */
    private void setLeftLayoutWidth(int width) {
        // 设置左上角容器的宽度
        ViewGroup.LayoutParams cornerParams = mTopLeftCorner.getLayoutParams();
        // The corner and the column get the same width so the header's left cell lines up with the
        // column below it. Both read the layout params that were set when the views were inflated.
        cornerParams.width = width;
        mTopLeftCorner.setLayoutParams(cornerParams);
        // 设置左列RecyclerView的宽度
        ViewGroup.LayoutParams params = mLeftRecyclerView.getLayoutParams();
        params.width = width;
        mLeftRecyclerView.setLayoutParams(params);
    }

    /**
     * 设置右列宽度
     *
     * @param width 宽度值（像素）
     */
    private void setRightLayoutWidth(int width) {
        // The corner and the right list get the same width, so the header and the right column
        // line up.
        ViewGroup.LayoutParams cornerParams = mTopRightCorner.getLayoutParams();
        cornerParams.width = width;
        mTopRightCorner.setLayoutParams(cornerParams);
        // 设置右列RecyclerView的宽度
        ViewGroup.LayoutParams params = mRightRecyclerView.getLayoutParams();
        params.width = width;
        mRightRecyclerView.setLayoutParams(params);
    }

    /**
     * 设置垂直滚动同步
     */
    private void setupVerticalScrollSync() {
        // 创建滚动监听器，实现三个RecyclerView之间的垂直滚动同步
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Each scrollBy below fires the target list's onScrolled. This flag makes those
                // nested calls return at once instead of forwarding the scroll back again.
                if (mIsVerticalScrolling) {
                    return;
                }
                mIsVerticalScrolling = true;

                // 同步滚动到其他两个RecyclerView
                if (recyclerView == mLeftRecyclerView) {
                    mContentRecyclerView.scrollBy(0, dy);
                    mRightRecyclerView.scrollBy(0, dy);
                } else if (recyclerView == mContentRecyclerView) {
                    mLeftRecyclerView.scrollBy(0, dy);
                    mRightRecyclerView.scrollBy(0, dy);
                } else if (recyclerView == mRightRecyclerView) {
                    mLeftRecyclerView.scrollBy(0, dy);
                    mContentRecyclerView.scrollBy(0, dy);
                }
                mIsVerticalScrolling = false;
            }
        };

        // 给每个RecyclerView注册监听器
        mLeftRecyclerView.addOnScrollListener(scrollListener);
        mContentRecyclerView.addOnScrollListener(scrollListener);
        mRightRecyclerView.addOnScrollListener(scrollListener);

        // 添加上拉加载更多监听器
        mContentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkLoadMore(recyclerView);
            }
        });
    }

    /**
     * 更新顶部表头
     */
    private void updateTopHeader() {
        // Old header views are always removed first, so a null header adapter leaves the header
        // row empty while its visibility stays unchanged.
        mTopHeaderContainer.removeAllViews();
        
        if (mTopHeaderAdapterImpl == null) {
            return;
        }

        final int headerCount = mTopHeaderAdapterImpl.getHeaderCount();
        // When the count is zero or negative, both the header strip and the top-left corner are
        // hidden, so neither takes up space.
        if (headerCount <= 0) {
            // 隐藏顶部Header区域，并隐藏TopLeftCorner以防占位
            mTopHeaderScrollView.setVisibility(GONE);
            mTopLeftCorner.setVisibility(GONE);
            return;
        }

        // 显示顶部Header区域和TopLeftCorner
        mTopHeaderScrollView.setVisibility(VISIBLE);
        mTopLeftCorner.setVisibility(VISIBLE);

        // 更新TopLeftCorner中的共享视图
        mTopLeftCorner.removeAllViews();
        // Without a left strategy, the corner is shown but stays empty.
        if (null != mLeftColumnAdapterImpl) {
            mTopLeftCorner.addView(mLeftColumnAdapterImpl.getTopLeftView(mTopLeftCorner));
        }

        // 动态添加header视图
        for (int i = 0; i < headerCount; i++) {
            // Each header view gets a fixed width from getHeaderWidth(i) and full height. Any
            // layout params the strategy set on the view are replaced.
            final View rowView = mTopHeaderAdapterImpl.onCreateHeaderView(mTopHeaderContainer, i);
            // 设置每个header的宽度
            int width = mTopHeaderAdapterImpl.getHeaderWidth(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            rowView.setLayoutParams(params);
            mTopHeaderContainer.addView(rowView);
        }

        // 同步水平滚动位置
        mTopHeaderScrollView.scrollTo(mCurrentScrollX, 0);
}

    /**
     * 重写 dispatchDraw 以实现圆角裁剪效果
     */
    @Override
    public void dispatchDraw(@NonNull Canvas canvas) {
        // 如果未设置圆角，则使用默认绘制
        if (mCornerRadius <= 0) {
            // drawStroke returns at once in this branch, because it also needs a positive radius.
            super.dispatchDraw(canvas);
            drawStroke(canvas);
            return;
        }

        // 保存画布状态
        canvas.save();

        // 计算裁剪区域
        mClipPath.reset();
        // The clip covers the full height but is no wider than the container, so children beyond
        // the container width are cut off.
        mRectF.set(
                0,
                0,
                Math.min(mRlContainer.getWidth(), getWidth()),
                getHeight()
        );

        mClipPath.addRoundRect(mRectF, mCornerRadius, mCornerRadius, Path.Direction.CW);

        // 使用裁剪路径裁剪画布
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipPath(mClipPath);
        } else {
            canvas.clipPath(mClipPath, Region.Op.INTERSECT);
        }

        // 绘制子视图 (此时 canvas 已经被上面的路径裁剪)
        super.dispatchDraw(canvas);

        // 恢复画布状态 (非常重要！)
        canvas.restore();

        // 在恢复状态后绘制描边 (确保描边出现在最上层)
        drawStroke(canvas);
    }

    /**
     * 更新Content Adapter数据（用于更新Content的数据源）
     */
    public void notifyContentAdapterDataSetChanged() {
        // Instead of notifying the existing adapter, this installs a new one, so the list drops
        // its views and binds again from mIContentRowAdapter.
        mContentAdapter = new ContentRowAdapter();
        mContentRecyclerView.setAdapter(mContentAdapter);
    }

    /**
     * 更新指定范围的 Item
     */
    public void notifyContentAdapterItemRangeChanged(int positionStart, int itemCount) {
        // Positions use the adapter's indexes. When load-more is on, the footer is the last index.
        if (null != mContentAdapter) {
            mContentAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    /**
     * 更新所有 Adapter 的数据
     */
    public void notifyDataSetChanged() {
        // The header is rebuilt first. The left and right rebuilds also reapply the column widths
        // from their strategies.
        notifyTopAdapterDataSetChanged();
        notifyLeftAdapterDataSetChanged();
        notifyContentAdapterDataSetChanged();
        notifyRightAdapterDataSetChanged();
    }

    /**
     * 通知左列数据变化
     */
    public void notifyLeftAdapterDataSetChanged() {
        // A new adapter is installed, and the width is read from the strategy again so a changed
        // width takes effect.
        mLeftAdapter = new LeftColumnAdapter();
        mLeftRecyclerView.setAdapter(mLeftAdapter);
        if (null != mLeftColumnAdapterImpl) {
            setLeftLayoutWidth(mLeftColumnAdapterImpl.getLeftLayoutWidth());
        }
    }

    /**
     * 更新指定范围的 Item
     */
    public void notifyLeftAdapterItemRangeChanged(int positionStart, int itemCount) {
        // As with the content adapter, positions include the footer index when load-more is on.
        if (null != mLeftAdapter) {
            mLeftAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    /**
     * 通知右列数据变化
     */
    public void notifyRightAdapterDataSetChanged() {
        // Mirrors the left column: a new adapter is installed, then the strategy's width is
        // applied.
        mRightAdapter = new RightColumnAdapter();
        mRightRecyclerView.setAdapter(mRightAdapter);
        if (null != mRightColumnAdapterImpl) {
            setRightLayoutWidth(mRightColumnAdapterImpl.getRightLayoutWidth());
        }
    }

    /**
     * 更新指定范围的 Item
     */
    public void notifyRightAdapterItemRangeChanged(int positionStart, int itemCount) {
        if (null != mRightAdapter) {
            mRightAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    /**
     * 通知顶部数据变化
     */
    public void notifyTopAdapterDataSetChanged() {
        updateTopHeader();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The footer container is as wide as the larger of DensityUtil.dpToPx(context, 96) and the
        // container width. setLayoutParams asks for another layout, so it is done only when the
        // bounds change to avoid repeating it on every pass.
        if (changed) {
            // 只在布局发生变化时更新
            ViewGroup.LayoutParams params = mLlContentFooterContainer.getLayoutParams();
            params.width = Math.max(DensityUtil.dpToPx(getContext(), 96.0F), mRlContainer.getWidth());
            mLlContentFooterContainer.setLayoutParams(params);
        }
    }

    /**
     * 注册水平滚动视图
     */
    public void registerHorizontalScrollView(StableHorizontalScrollView scrollView) {
        // The listener is installed only the first time a view is registered. It follows the same
        // rules as the header listener: skip during layout, guard against re-entry, and send the
        // offset to every registered view.
        if (!mHorizontalScrollViews.contains(scrollView)) {
            mHorizontalScrollViews.add(scrollView);
            final OnScrollChangeListener listener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (mIsHorizontalScrolling || v.isLayoutRequested() || v.isInLayout()) {
                    return;
                }
                mIsHorizontalScrolling = true;
                mCurrentScrollX = scrollX;
                for (StableHorizontalScrollView sv : mHorizontalScrollViews) {
                    sv.stableSmoothScrollTo(scrollX, 0);
                }
                mIsHorizontalScrolling = false;
            };
            scrollView.setOnScrollChangeListener(listener);
        }

        // 稳定地同步到当前滚动位置
        scrollView.stableScrollTo(mCurrentScrollX, 0);
        scrollView.post(() -> scrollView.stableScrollTo(mCurrentScrollX, 0));
    }

    /**
     * 重置Excel状态
     */
    public void resetExcel() {
        // 重置加载状态
        mHasMoreData = true;
        mIsLoading = false;

        // 重置滚动状态
        mCurrentScrollX = 0;
        mIsVerticalScrolling = false;
        mIsHorizontalScrolling = false;

        // 重置水平滚动位置
        mTopHeaderScrollView.stableScrollTo(0, 0);
    }

    /**
     * 设置Content行适配器Adapter
     */
    public void setContentRowAdapter(IContentRowAdapter adapter) {
        // A null argument only detaches the list's adapter; mIContentRowAdapter keeps its previous
        // strategy.
        if (null == mContentAdapter) {
            return;
        }
        if (null == adapter) {
            mContentRecyclerView.setAdapter(null);
            return;
        }
        mContentAdapter = new ContentRowAdapter();
        mContentRecyclerView.setAdapter(mContentAdapter);
        mIContentRowAdapter = adapter;
        // Called after the strategy is stored, so the new adapter reads its counts from that
        // strategy.
        mContentAdapter.notifyDataSetChanged();
    }

    /**
     * 设置圆角半径和描边信息
     *
     * @param cornerRadius 圆角半径 (像素)
     * @param strokeWidth  描边宽度 (像素)
     * @param strokeColor  描边颜色
     */
    public void setCornerRadiusAndStroke(float cornerRadius, float strokeWidth, int strokeColor) {
        this.mCornerRadius = cornerRadius;
        this.mStrokeWidth = strokeWidth;
        this.mStrokeColor = strokeColor;

        // mStrokePaint is created in init, so once constructed the new width and color always
        // reach the paint.
        if (null != mStrokePaint) {
            mStrokePaint.setStrokeWidth(strokeWidth);
            mStrokePaint.setColor(strokeColor);
        }

        // 请求重绘
        invalidate();
    }

    public void setFooterView(@Nullable View footerView) {
        // The footer container holds at most one caller view, and passing null leaves it empty.
        mLlContentFooterContainer.removeAllViews();
        if (footerView != null) {
            mLlContentFooterContainer.addView(footerView);
        }
    }

    public void setFooterViewClickListener(View.OnClickListener l) {
        mFooterViewClickListener = l;
    }

    /**
     * 设置是否还有更多数据
     */
    public void setHasMoreData(boolean hasMoreData) {
        // Runs only on a real change. It refreshes the last item of the left and content lists,
        // which is the footer when load-more is on, so the content footer switches between the
        // progress bar and the no-more text. mIsLoading is not changed here.
        if (mHasMoreData != hasMoreData) {
            mHasMoreData = hasMoreData;
            if (null != mLeftAdapter && mLeftAdapter.getItemCount() > 0) {
                mLeftAdapter.notifyItemChanged(mLeftAdapter.getItemCount() - 1);
            }
            if (null != mContentAdapter && mContentAdapter.getItemCount() > 0) {
                mContentAdapter.notifyItemChanged(mContentAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * 设置左列适配器Adapter
     */
    public void setLeftColumnAdapter(ILeftColumnAdapter adapter) {
        if (null == mLeftAdapter) {
            return;
        }
        // Null clears the corner and detaches the list's adapter, but the previous strategy stays
        // in mLeftColumnAdapterImpl.
        if (adapter == null) {
            mTopLeftCorner.removeAllViews();
            mLeftRecyclerView.setAdapter(null);
            return;
        }
        mLeftAdapter = new LeftColumnAdapter();
        mLeftRecyclerView.setAdapter(mLeftAdapter);
        // 清空左上角容器并重新添加共享视图
        mTopLeftCorner.removeAllViews();
        // The width is set before the corner view is added, so the corner is measured at the
        // column's width.
        setLeftLayoutWidth(adapter.getLeftLayoutWidth());
        mTopLeftCorner.addView(adapter.getTopLeftView(mTopLeftCorner));
        mLeftColumnAdapterImpl = adapter;
        mLeftAdapter.notifyDataSetChanged();
    }

    /**
     * 设置是否启用上拉加载更多
     */
    public void setLoadMoreEnabled(boolean enabled) {
        // The footer item appears or disappears in the counts, so a full refresh is sent to the
        // left and content adapters.
        if (mLoadMoreEnabled != enabled) {
            mLoadMoreEnabled = enabled;
            if (mLeftAdapter != null) {
                mLeftAdapter.notifyDataSetChanged();
            }
            if (mContentAdapter != null) {
                mContentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 设置加载更多监听器
     */
    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.mLoadMoreListener = listener;
    }

    /**
     * 设置加载完成
     */
    public void setLoadingComplete() {
        // Only clears the flag. The next load check happens on a later content scroll, when the
        // list is within 6 items of its end.
        mIsLoading = false;
    }

    /**
     * 设置右列适配器Adapter
     */
    public void setRightAdapter(IRightColumnAdapter adapter) {
        // Null detaches the list's adapter and keeps the previous strategy in
        // mRightColumnAdapterImpl.
        if (null == mRightAdapter) {
            return;
        }
        if (adapter == null) {
            mRightRecyclerView.setAdapter(null);
            return;
        }
        mRightAdapter = new RightColumnAdapter();
        mRightRecyclerView.setAdapter(mRightAdapter);
        setRightLayoutWidth(adapter.getRightLayoutWidth());
        mRightColumnAdapterImpl = adapter;
        mRightAdapter.notifyDataSetChanged();
    }

    /**
     * 设置头部适配器Adapter
     */
    public void setTopHeaderAdapter(ITopHeaderAdapter adapter) {
        // The header is rebuilt at once from the new adapter. Passing null just empties the header
        // row.
        mTopHeaderAdapterImpl = adapter;
        updateTopHeader();
    }

    /**
     * 取消注册水平滚动视图
     */
    public void unregisterHorizontalScrollView(StableHorizontalScrollView scrollView) {
        // The view's offset is left as it is. It is set again through registerHorizontalScrollView
        // when the row is attached or bound.
        if (scrollView != null) {
            scrollView.setOnScrollChangeListener(null);
            mHorizontalScrollViews.remove(scrollView);
        }
    }

    // ========== RecyclerView Adapters ==========

    // ========== Left Column Adapter ==========
    public class LeftColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The footer type marks the extra last item that is added while load-more is on.
         */
        public static final int VIEW_TYPE_NORMAL = 0;
        public static final int VIEW_TYPE_FOOTER = 1;

        public class ColumnViewHolder extends RecyclerView.ViewHolder {

            public ColumnViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            // For example, 20 strategy items with load-more on gives 21, and the footer is at
            // position 20.
            int count = mLeftColumnAdapterImpl != null ? mLeftColumnAdapterImpl.getItemCount() : 0;
            if (mLoadMoreEnabled) {
                count += 1; // 添加footer item
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the footer only while load-more is on; otherwise every position
            // holds a data row.
            if (mLoadMoreEnabled && position == getItemCount() - 1) {
                return VIEW_TYPE_FOOTER;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The footer item in this column uses the footer-container layout as a placeholder,
            // keeping it in step with the content footer row.
            if (viewType == VIEW_TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_excel_footer_container, parent, false);
                return new FooterViewHolder(view);
            } else {
                View view;
                // Without a strategy, a placeholder layout is inflated so the adapter still
                // returns a holder.
                if (mLeftColumnAdapterImpl != null) {
                    view = mLeftColumnAdapterImpl.onCreateView(parent);
                    return new ColumnViewHolder(view);
                } else {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_placeholder_item_column, parent, false);
                    return new ColumnViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Footer holders are not bound. Data rows are bound by the strategy using the adapter
            // position.
            if (holder instanceof ColumnViewHolder) {
                if (mLeftColumnAdapterImpl != null) {
                    mLeftColumnAdapterImpl.onBindView(holder.itemView, position);
                }
            }
        }
    }

    // ========== Right Column Adapter ==========
    public class RightColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int VIEW_TYPE_NORMAL = 0;
        public static final int VIEW_TYPE_FOOTER = 1;

        public class ColumnViewHolder extends RecyclerView.ViewHolder {

            public ColumnViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            // The count is the strategy's count, plus 1 for the footer while load-more is on.
            int count = mRightColumnAdapterImpl != null ? mRightColumnAdapterImpl.getItemCount() : 0;
            if (mLoadMoreEnabled) {
                count += 1; // 添加footer item
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer position check is the same as in the left and content adapters, so all
            // three lists treat their last index the same way.
            if (mLoadMoreEnabled && position == getItemCount() - 1) {
                return VIEW_TYPE_FOOTER;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_FOOTER) {
                // footer在内容区，这里返回footer占位视图
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_excel_footer_container, parent, false);
                return new FooterViewHolder(view);
            } else {
                View view;
                // Without a strategy, the placeholder column layout is used.
                if (mRightColumnAdapterImpl != null) {
                    view = mRightColumnAdapterImpl.onCreateView(parent);
                    return new ColumnViewHolder(view);
                } else {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.layout_placeholder_item_column, parent, false);
                    return new ColumnViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only data rows reach the strategy. The footer placeholder is left unbound.
            if (holder instanceof ColumnViewHolder) {
                if (mRightColumnAdapterImpl != null) {
                    mRightColumnAdapterImpl.onBindView(holder.itemView, position);
                }
            }
        }
    }

    /**
     * Content行适配器Adapter - 专门用于处理中间的StableHorizontalScrollView区域
     */
    public class ContentRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The footer type marks the last item, which shows loading or no-more-data state.
         */
        public static final int VIEW_TYPE_NORMAL = 0;
        public static final int VIEW_TYPE_FOOTER = 1;

        public class ContentRowViewHolder extends RecyclerView.ViewHolder {

            public ContentRowViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public class ContentFooterViewHolder extends RecyclerView.ViewHolder {

            public ProgressBar progressBar;
            public TextView noMoreDataText;

            public ContentFooterViewHolder(@NonNull View itemView) {
                super(itemView);
                // These lookups expect both ids to exist in layout_excel_footer. onBindViewHolder
                // uses the two views without checking for null.
                progressBar = itemView.findViewById(R.id.progress_bar);
                noMoreDataText = itemView.findViewById(R.id.tv_no_more_data);
            }
        }

        @Override
        public int getItemCount() {
            // The content count drives checkLoadMore, so the footer item is part of its
            // distance-to-end check.
            int count = mIContentRowAdapter != null ? mIContentRowAdapter.getItemCount() : 0;
            if (mLoadMoreEnabled) {
                count += 1; // 添加footer item
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (mLoadMoreEnabled && position == getItemCount() - 1) {
                return VIEW_TYPE_FOOTER;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_excel_footer, parent, false);
                return new ContentFooterViewHolder(view);
            } else {
                // Every data row is inflated from one fixed layout. The content strategy only
                // binds rows and does not create them.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_item_right_row, parent, false);
                return new ContentRowViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The strategy binds the row first. If the row's root is a StableHorizontalScrollView
            // it is then registered, which moves it to the shared offset even when it was
            // registered before.
            if (holder instanceof ContentRowViewHolder) {
                if (mIContentRowAdapter != null) {
                    mIContentRowAdapter.onBindView(holder.itemView, position);
                    final View itemView = holder.itemView;
                    if (itemView instanceof StableHorizontalScrollView) {
                        final StableHorizontalScrollView sv = (StableHorizontalScrollView) itemView;
                        registerHorizontalScrollView(sv);
                    }
                }
            } else if (holder instanceof ContentFooterViewHolder) {
                ContentFooterViewHolder footerViewHolder = (ContentFooterViewHolder) holder;
                // The footer shows the progress bar while more data is expected, and the
                // no-more-data text otherwise.
                if (mHasMoreData) {
                    footerViewHolder.progressBar.setVisibility(View.VISIBLE);
                    footerViewHolder.noMoreDataText.setVisibility(View.GONE);
                } else {
                    footerViewHolder.progressBar.setVisibility(View.GONE);
                    footerViewHolder.noMoreDataText.setVisibility(View.VISIBLE);
                }
                // The footer's content is padded by the side column widths so it sits under the
                // middle area. For example, a left width of 120 and a right width of 80 give
                // padding of 120, 0, 80, 0.
                int leftMargin = mLeftColumnAdapterImpl != null ? mLeftColumnAdapterImpl.getLeftLayoutWidth() : 0;
                int righMargin = mRightColumnAdapterImpl != null ? mRightColumnAdapterImpl.getRightLayoutWidth() : 0;
                footerViewHolder.itemView.setPadding(leftMargin, 0, righMargin, 0);
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Rows attached again after detaching are registered again, so they rejoin the sync
            // and pick up the current offset.
            if (holder instanceof ContentRowViewHolder) {
                final View itemView = holder.itemView;
                if (itemView instanceof HorizontalScrollView) {
                    final StableHorizontalScrollView sv = (StableHorizontalScrollView) itemView;
                    registerHorizontalScrollView(sv);
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Rows that go off screen leave the set and stop receiving the shared offset until
            // they are attached or bound again.
            if (holder instanceof ContentRowViewHolder) {
                final View itemView = holder.itemView;
                if (itemView instanceof StableHorizontalScrollView) {
                    final StableHorizontalScrollView sv = (StableHorizontalScrollView) itemView;
                    unregisterHorizontalScrollView(sv);
                }
            }
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // A recycled row is removed from the set and loses its scroll listener before it is
            // bound at another position.
            if (holder instanceof ContentRowViewHolder) {
                final View itemView = holder.itemView;
                if (itemView instanceof StableHorizontalScrollView) {
                    final StableHorizontalScrollView sv = (StableHorizontalScrollView) itemView;
                    sv.setOnScrollChangeListener(null);
                    unregisterHorizontalScrollView(sv);
                }
            }
        }
    }

    /**
     * 加载更多监听器
     */
    public interface OnLoadMoreListener {

        /**
         * Called from checkLoadMore during a content scroll callback, at most once until
         * setLoadingComplete or resetExcel clears the loading flag.
         */
        void onLoadMore();
    }
}
