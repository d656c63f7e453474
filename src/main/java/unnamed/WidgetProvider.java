/*
 * Factory hooks for the DinamicX recycler: scroll and pull-refresh listeners, load-more views,
 * refresh headers, a staggered grid layout manager and the recycler view itself. Every method here
 * returns null, so a caller gets none of these objects unless a subclass overrides the method.
 */
package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.taobao.android.dinamicx.widget.recycler.ScrollStaggeredGridLayoutManager;
import com.taobao.android.dinamicx.widget.recycler.WaterfallLayout;
import com.taobao.android.dinamicx.widget.recycler.loadmore.DXAbsOnLoadMoreView;
import com.taobao.android.dinamicx.widget.recycler.refresh.TBAbsRefreshHeader;
import com.taobao.android.dinamicx.widget.recycler.refresh.TBSwipeRefreshLayout;
import com.taobao.android.dinamicx.widget.recycler.view.DXRecyclerView;

public class WidgetProvider {

    /**
     * 往一个Recy上添加滑动监听器
     */
    public RecyclerView.OnScrollListener createScrollListener(final String listenerId) {
        return null;
    }

    /**
     * 创建一个Recycler View的下拉刷新监听器
     */
    public TBSwipeRefreshLayout.OnPullRefreshListener createRefreshListener(final String listenerId) {
        return null;
    }

    /**
     * 提供一个加载更多的View
     */
    public DXAbsOnLoadMoreView createLoadMoreView(final String loadMoreId) {
        return null;
    }

    /**
     * Overload that also takes a Context; like the other overload, it returns null here.
     */
    public DXAbsOnLoadMoreView createLoadMoreView(Context context, final String listenerId) {
        return null;
    }

    /**
     * 创建一个下拉刷新的View
     */
    public TBAbsRefreshHeader createRefreshHeader(final String listenerId) {
        return null;
    }

    /**
     * 创建一个瀑布流的Manager
     */
    public ScrollStaggeredGridLayoutManager createStaggeredLayoutManager(int spanCount, int orientation, WaterfallLayout recyclerView) {
        // spanCount, orientation and the layout argument are all ignored here.
        return null;
    }

    public DXRecyclerView createRecyclerView(Context context) {
        return null;
    }

}
