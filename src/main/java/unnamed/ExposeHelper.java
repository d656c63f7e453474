/*
 * Ties exposure tracking to a RecyclerView. The constructor builds a visibility tracker from the
 * builder at once. When a stay callback is set, start also creates one stay tracker and registers
 * it as the child-attach listener and, wrapped in a scroll listener, as the scroll listener.
 * pause, resume and flush reach the stay tracker only while started, and stop reverses start and
 * clears the item list. destroy tears down only the visibility tracker, so registered listeners
 * are removed only through stop.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taobao.android.dinamicx.widget.recycler.expose.ExposeHelperBuilder;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeStayCallback;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeViewVisibleCallback;

import java.util.List;

/**
 * 曝光事件辅助类
 * 提供曝光事件的监听和回调处理功能
 */
public class ExposeHelper {
    /**
     * 子视图挂载监听器
     * 处理曝光停留回调
     */
    private ExposeStayTracker childAttachListener;
    /**
     * 曝光可见性辅助工具
     */
    private final ExposeVisibilityTracker visibilityHelper;
    /**
     * 是否已启动
     */
    private boolean started;
    /**
     * 滚动监听器
     */
    private ExposeScrollListener scrollListener;
    /**
     * 项
     */
    private List<Object> items;
    /**
     * 曝光停留回调
     */
    private final IExposeStayCallback stayCallback;
    /**
     * 曝光可见性回调
     */
    private final IExposeViewVisibleCallback visibleCallback;
    /**
     * 曝光停留时间
     */
    private final long exposeDuration;
    /**
     * 列表视图
     */
    @NonNull
    private final RecyclerView recyclerView;

    /**
     * Copies the builder's stay callback, visible callback and duration into final fields; the
     * builder itself is handed on only to the visibility tracker.
     */
    public ExposeHelper(@NonNull RecyclerView rv, @NonNull ExposeHelperBuilder builder){
        this.recyclerView = rv;
        this.stayCallback = builder.k();
        this.visibleCallback = builder.l();
        this.exposeDuration = builder.e();
        this.visibilityHelper = new ExposeVisibilityTracker(rv, builder);
    }

    /**
     * 暂停
     */
    public void pause() {
        // Ignored before start, after stop, or when no stay callback was given.
        if (this.started && this.childAttachListener != null) {
            this.childAttachListener.pause();
        }
    }

    /**
     * 开始
     */
    public void start() {
        // The started flag makes repeated start calls no-ops; a start after stop builds fresh stay
        // and scroll listeners.
        if (!this.started) {
            this.started = true;
            if (this.visibilityHelper != null) {
                this.visibilityHelper.start();
            }
            if (this.stayCallback != null) {
                // Stay tracking exists only with a non-null stay callback; the visible callback
                // and duration go to the same tracker.
                this.childAttachListener = new ExposeStayTracker(this.recyclerView, this.stayCallback, this.visibleCallback, this.exposeDuration);
                this.scrollListener = new ExposeScrollListener(this.childAttachListener);
                this.recyclerView.addOnScrollListener(this.scrollListener);
                this.recyclerView.addOnChildAttachStateChangeListener(this.childAttachListener);
            }

        }
    }

    /**
     * 停止
     */
    public void stop() {
        if (this.started) {
            this.started = false;
            // Listener references are kept after removal; a later start replaces them.
            if (this.childAttachListener != null) {
                this.childAttachListener.stop();
                this.recyclerView.removeOnChildAttachStateChangeListener(this.childAttachListener);
            }
            if (this.scrollListener != null) {
                this.recyclerView.removeOnScrollListener(this.scrollListener);
            }
            if (this.items != null) {
                this.items = null;
            }
            if (this.visibilityHelper != null) {
                this.visibilityHelper.stop();
            }
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Does not check started or unregister the RecyclerView listeners.
        if (this.visibilityHelper != null) {
            this.visibilityHelper.destroy();
        }

    }

    /**
     * 恢复
     */
    public void resume() {
        if (this.started && this.childAttachListener != null) {
            this.childAttachListener.resume();
        }
    }

    /**
     * 获取项
     * @return 项
     */
    public List<Object> getItems() {
        return this.items;
    }

    /**
     * 刷新
     */
    public void refresh() {
        if (this.visibilityHelper != null) {
            this.visibilityHelper.refresh();
        }
    }

    /**
     * 刷空
     */
    public void flush() {
        if (this.started && this.childAttachListener != null) {
            this.childAttachListener.flush();
        }
    }

    /**
     * 设置项
     * @param obj 项
     */
    public void setItems(List<Object> obj) {
        // The list is stored as given and handed back by getItems; stop resets it to null.
        this.items = obj;
    }
}
