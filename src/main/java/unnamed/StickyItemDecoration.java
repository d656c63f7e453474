/*
 * Draws sticky headers over a RecyclerView: header holders come from an adapter implementing
 * IStickyAdapter, are measured and laid out by hand, attached to a StickyLayout, and painted after
 * the list draws. During layout, getItemOffsets rebuilds the set of visible sections, detaches
 * header views whose section is gone and reserves header space; onDrawOver later passes each
 * sticky or pre-sticky child to drawSticky. Holders move between the active map, a per-view-type
 * scrap pool and, optionally, a per-position cache. Both entry points return early until
 * setAdapter has supplied an IStickyAdapter.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.taobao.android.dinamicx.widget.recycler.IStickyAdapter;
import com.taobao.android.dinamicx.widget.recycler.StickyLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 吸顶装饰
 */
public class StickyItemDecoration extends RecyclerView.ItemDecoration {
    public static final String TAG = "StickyItemDecoration";
    /**
     * 当前吸顶位置
     */
    public List<String> stuckPositions = new ArrayList<>();
    public IStickyAdapter adapter;

    /**
     * sparse array 为了节省空间性能更好
     * 以viewtype 为key
     * 缓存 ViewHolder
     */
    public SparseArray<List<RecyclerView.ViewHolder>> recycledHoldersByType = new SparseArray<>();
    /**
     * 已经初始化的吸顶列表
     * 根据位置Position 来做key
     */
    public SparseArray<RecyclerView.ViewHolder> stickyHolders = new SparseArray<>();
    /**
     * 重复数据过滤
     */
    public Set<Integer> drawnSections = new HashSet<>();
    public StickyLayout stickyLayout;
    /**
     * When true, obtainHolder looks holders up in holderCache rather than stickyHolders, and
     * refreshSections empties that cache each pass instead of rebuilding drawnSections.
     */
    public boolean useHolderCache = false;
    public SparseArray<RecyclerView.ViewHolder> holderCache = new SparseArray<>();

    public StickyItemDecoration(boolean useHolderCache) {
        this.useHolderCache = useHolderCache;
    }

    public void clearStuckPositions() {
        stuckPositions.clear();
    }

    /**
     * 绘制吸顶
     *
     * @param c              画布
     * @param parent         父布局
     * @param child          子View
     * @param adapter        适配器
     * @param position       位置
     * @param indexForParent 父布局索引
     */
    public final void drawSticky(Canvas c, final RecyclerView parent, final View child,
                                 RecyclerView.Adapter adapter, int position, int indexForParent) {

        // 获取可用的 ViewHolder
        RecyclerView.ViewHolder holder = obtainHolder(parent, position, true);
        // 生成可用的 View
        View targetView = holder.itemView;

        c.save();
        // 记录 Child 上下左右的 decoration 尺寸
        Rect vt = new Rect();
        if (parent != null && parent.getLayoutManager() != null) {
            parent.getLayoutManager().calculateItemDecorationsForChild(child, vt);
        }
        // 取出 parent 的 padding 确定吸顶 View 的左边界
        int left = parent.getPaddingLeft() + vt.left;
        int top = 0;
        int offset = getStickyOffset(position);
        // 判断下一个 View 与当前 View 的位置
        top = computeStickyY(parent, adapter.getItemCount(), child, targetView,
                position, indexForParent, offset);
        // Skipped when the header lies wholly above the list or starts at or below its bottom
        // edge, e.g. top -130 with a 120 px header.
        if (top + targetView.getMeasuredHeight() > 0 &&
                top < parent.getMeasuredHeight()) {
            int stickPosition = this.adapter.getStickyPosition(position);
            boolean isStickyPosition = isStickyPosition(stickPosition);
            if (isStickyPosition) {
                String key = String.valueOf(stickPosition);
                // Sitting exactly at the offset marks the section as stuck; it is only unmarked
                // once it lies more than the shadow height below the offset, so positions in
                // between leave the state unchanged.
                if (top == offset) {
                    if (!stuckPositions.contains(key)) {
                        stuckPositions.add(key);
                        this.adapter.onStickyChange(stickPosition, true);
                    }
                } else if (top > offset + DisplayUtil.getShadowHeight() && stuckPositions.contains(key)) {
                    // 当一个吸顶item在吸顶高度以下的时候，且在吸顶列表中，则去掉吸顶列表
                    stuckPositions.remove(key);
                    this.adapter.onStickyChange(stickPosition, false);
                }
            }
            c.translate(left, top);
            targetView.draw(c);
            c.restore();
            targetView.layout(left, top, left + targetView.getMeasuredWidth(), top + targetView.getMeasuredHeight());
        } else {
            c.restore();
        }
    }

    public final RecyclerView.ViewHolder getActiveHolder(int position) {
        return stickyHolders.get(position);
    }


    /**
     * 获取 viewholder，创建 view 并添加到 stickyLayout 上
     *
     * @param parent
     * @param position
     * @param shouldAddView
     * @return
     */
    public RecyclerView.ViewHolder obtainHolder(final RecyclerView parent,
                                                final int position, boolean shouldAddView) {
        // All lookups, tags and map keys below use the adapter's sticky position for position, so
        // items mapping to the same sticky position share one holder.
        int adjPosition = adapter.getStickyPosition(position);

        RecyclerView.ViewHolder sticky = null;
        // 使用缓存
        if (useHolderCache) {
            sticky = holderCache.get(adjPosition);
        } else {
            sticky = getActiveHolder(adjPosition);
        }
        List<Integer> changedList = adapter.getStickChangedList();
        // 相关联的吸顶列表是否有改变的吸顶内容
        int changedPosition = -1;
        if (changedList != null) {
            changedPosition = changedList.indexOf(adjPosition);
        }
        // A holder whose sticky position is in the adapter's changed list goes back to the scrap
        // pool and is rebuilt below so it gets bound again.
        if (sticky != null && changedPosition >= 0) {
            // 存在sticky, 并且该position的sticky发生了变化, 则回收
            recycleHolder(adjPosition, sticky);
            sticky = null;
        }

        if (sticky == null) {
            // A pooled holder of the same view type is reused before the adapter is asked to
            // create one.
            final List<RecyclerView.ViewHolder> scraps = recycledHoldersByType.get(adapter.getItemViewType(adjPosition));
            if (scraps != null && scraps.size() > 0) {
                sticky = scraps.remove(0);
            }

            if (sticky == null) {
                sticky = adapter.onCreateViewHolder(parent, adapter.getItemViewType(adjPosition));
            }
            final View itemView = sticky.itemView;
            // These tags let removeDetachedViews recover the holder and its key from a view found
            // in stickyLayout.
            itemView.setTag(R.id.dx_recycler_sticky_holder, sticky);
            itemView.setTag(R.id.dx_recycler_sticky_key, adjPosition);
            adapter.onBindStickyHolder(sticky, adjPosition);

            // 最终会添加View，因此需要将 old changed 从列表中删除
            if (changedPosition >= 0) {
                // Dropping the entry once rebound keeps the next call from recycling this fresh
                // holder again.
                changedList.remove(changedPosition);
            }

            int l = 0, t = 0, r = 0, b = 0;
            final ViewGroup.LayoutParams params = itemView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                l = marginParams.leftMargin;
                t = marginParams.topMargin;
                r = marginParams.rightMargin;
                b = marginParams.bottomMargin;
            }

            // Width is forced to the parent's inner width minus horizontal margins and height is
            // left unspecified, so a 1080 px list with 16 px padding and 8 px margins on each side
            // measures the header at 1032 px wide and its own natural height.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth()
                    - parent.getPaddingLeft() - parent.getPaddingRight() - l - r, View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            itemView.measure(widthSpec, heightSpec);
            itemView.layout(l, t, l + itemView.getMeasuredWidth(), t + itemView.getMeasuredHeight());
            putActiveHolder(adjPosition, sticky);
        }
        // Only parentless views are added, so repeated calls for one section do not add it to
        // stickyLayout twice; with stickyLayout null the view stays unattached.
        if (shouldAddView && sticky.itemView.getParent() == null) {
            if (stickyLayout != null) {
                ViewGroup.LayoutParams lp = sticky.itemView.getLayoutParams();
                stickyLayout.addView(sticky.itemView, lp);
            }
        }
        if (useHolderCache) {
            holderCache.put(adjPosition, sticky);
        }
        return sticky;
    }

    /**
     * 计算吸顶 View 的 Y 坐标
     */
    public final int computeStickyY(RecyclerView parent, int itemCount, View child, View targetView, int position, int indexForParent, int offset) {
        int stickyHeight = targetView.getHeight();
        // The default puts the header directly above child, using the header's current laid-out
        // height.
        int top = (int) child.getY() - stickyHeight;
        if (indexForParent == 0) {
            int count = parent.getChildCount();

            int adjPosition = adapter.getStickyPosition(position);
            for (int i = 1; i < count; i++) {
                View v = parent.getChildAt(i);
                int childPosition = parent.getChildAdapterPosition(v);
                if (childPosition == -1) {
                    continue;
                }
                // Check whether next item can be pre sticky
                if (adapter.hasPreSticky(childPosition) && adjPosition != adapter.getStickyPosition(childPosition)) {
                    View nextView = parent.getChildAt(i);
                    int nextChildTop = (int) nextView.getY();
                    // we need next sticky height
                    RecyclerView.ViewHolder preHolder = obtainHolder(parent, childPosition, false);
                    // preTop is how far the current header must move up so the next header fits
                    // above the next pre-sticky child: with a 100 px header, an 80 px next header
                    // and that child at y 150, preTop is 150 - 180 = -30 and is returned
                    // unclamped; at y 200 it is 20, the search stops and the offset clamp applies.
                    int preTop = nextChildTop - (stickyHeight + preHolder.itemView.getHeight());
                    if (preTop < 0) {
                        return preTop;
                    } else {
                        break;
                    }
                }
            }
            top = Math.max(offset, top);
        }

        // Apart from the negative return above, the header is never placed above offset.
        top = Math.max(offset, top);
        return top;
    }

    public final int getStickyOffset(int itemPosition) {
        if (adapter == null) {
            return 0;
        }
        return adapter.getStickyOffset(itemPosition);
    }

    /**
     * 判断该 position 是否为 sticky 位置
     */
    public final boolean isStickyPosition(int position) {
        return adapter != null && adapter.isSticky(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        if (parent.getAdapter() == null || adapter == null) {
            return;
        }
        final int position = parent.getChildAdapterPosition(view);
        // Each offset pass rebuilds drawnSections and detaches header views of sections no longer
        // visible before a holder is obtained.
        refreshSections(parent);
        if (isStickyPosition(position)) {
            RecyclerView.ViewHolder holder = obtainHolder(parent, position, true);
            int eLeft = 0, eTop = 0, eRight = 0, eBottom = 0;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
                eLeft = marginLayoutParams.leftMargin;
                eTop = marginLayoutParams.topMargin;
                eRight = marginLayoutParams.rightMargin;
                eBottom = marginLayoutParams.bottomMargin;
            }
            // The top inset reserves the header's height less its top margin: a 120 px header with
            // a 20 px top margin gives 100.
            outRect.set(eLeft, holder.itemView.getMeasuredHeight() - eTop, eRight, eBottom);
        }
    }

    public final void putActiveHolder(int position, RecyclerView.ViewHolder holder) {
        stickyHolders.put(position, holder);
    }

    public final void recycleHolder(int position, RecyclerView.ViewHolder holder) {
        // Removal from the active map happens even when holder is null, so a null call only
        // forgets the position.
        stickyHolders.remove(position);

        if (holder == null) {
            return;
        }
        int viewType = adapter.getItemViewType(position);
        List<RecyclerView.ViewHolder> scrap = recycledHoldersByType.get(viewType);
        if (scrap == null) {
            scrap = new LinkedList<>();
            recycledHoldersByType.put(viewType, scrap);
        }

        scrap.add(holder);
    }

    public final void removeDetachedViews() {

        // Views are collected first and removed after the loop so that removing children does not
        // shift the indices being iterated.
        List<View> removedViews = new ArrayList<>(0);
        final int count = stickyLayout.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = stickyLayout.getChildAt(i);
            int key = (Integer) child.getTag(R.id.dx_recycler_sticky_key);
            int stickyPosition = adapter.getStickyPosition(key);
            if (!drawnSections.contains(stickyPosition)) {
                recycleHolder(stickyPosition, (RecyclerView.ViewHolder) child.getTag(R.id.dx_recycler_sticky_holder));
                removedViews.add(child);
            }
        }

        for (View child : removedViews) {
            stickyLayout.removeView(child);
        }
    }

    public void setAdapter(RecyclerView.Adapter adapter) {

        if (adapter instanceof IStickyAdapter) {
            this.adapter = (IStickyAdapter) adapter;
        }

    }

    public void setStickyLayout(StickyLayout layout) {

        stickyLayout = layout;
    }

    public final String describeState() {
        return "  mSectionScrapArray " + recycledHoldersByType.size() + " key " + recycledHoldersByType.keyAt(0)
                + " mWfSectionArray " + stickyHolders.size() + " key " + stickyHolders.keyAt(0) + "_" + stickyHolders.keyAt(1)
                + "  mDrawnSections " + drawnSections.size() + " key " + drawnSections.toArray()[0];
    }

    public final void refreshSections(final RecyclerView parent) {

        // In cache mode only holderCache is emptied and drawnSections keeps its earlier contents,
        // which removeDetachedViews then checks against.
        if (useHolderCache) {
            holderCache.clear();
        } else {
            drawnSections.clear();

            for (int i = 0, count = parent.getChildCount(); i < count; i++) {

                int position = parent.getChildAdapterPosition(parent.getChildAt(i));
                // The first visible child also counts when it has a pre-sticky section, the same
                // condition onDrawOver uses to call drawSticky.
                if (isStickyPosition(position) || (i == 0 && adapter.hasPreSticky(position))) {
                    int adjPosition = adapter.getStickyPosition(position);
                    drawnSections.add(adjPosition);
                }
            }
        }
        removeDetachedViews();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        super.onDrawOver(canvas, parent, state);
        if (adapter == null) {
            return;
        }

        final int itemCount = parent.getChildCount();
        final RecyclerView.Adapter hAdapter = parent.getAdapter();
        // Headers are drawn only when the RecyclerView's own adapter is a HeaderAwareAdapter;
        // otherwise nothing is painted.
        if (hAdapter instanceof HeaderAwareAdapter) {
            for (int i = 0; i < itemCount; i++) {

                final View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (isStickyPosition(position) || (i == 0 && adapter.hasPreSticky(position))) {
                    drawSticky(canvas, parent, child, hAdapter, position, i);
                }
            }
        }
    }
}
