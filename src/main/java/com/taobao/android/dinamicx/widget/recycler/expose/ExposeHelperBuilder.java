/*
 * Collects the settings for an ExposeHelper: the RecyclerView, the required exposure callback,
 * optional filter, distinct, stay, repeat and visibility callbacks, a duration and a repeat mode.
 * The setters return the builder, so calls can be chained before build(). build() hands the helper
 * this builder object itself rather than copies of its fields. The fields are also public, so they
 * can be assigned directly, bypassing the setters and their rules.
 */
package com.taobao.android.dinamicx.widget.recycler.expose;

import androidx.recyclerview.widget.RecyclerView;

import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeCallback;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeDistinctCallback;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeFilterCallback;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeStayCallback;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IExposeViewVisibleCallback;
import com.taobao.android.dinamicx.widget.recycler.expose.listener.IRepeatExposeCallback;

import unnamed.ExposeHelper;

public class ExposeHelperBuilder {
    /**
     * The default of 500 holds unless setDuration or a direct assignment replaces it; no range
     * check is made on either path.
     */
    public long duration=500;
    public IExposeDistinctCallback distinctCallback;
    /**
     * Set only by the constructor and never checked for null, so whatever is passed here is what
     * build() forwards.
     */
    public final IExposeCallback exposeCallback;
    public IExposeFilterCallback filterCallback;
    public IRepeatExposeCallback repeatCallback;
    public IExposeStayCallback stayCallback;

    /**
     * Starts as NONE, and repeatCallback stays null until setRepeatMode is called with another
     * mode.
     */
    public REPEAT_MODE repeatMode = REPEAT_MODE.NONE;
    /**
     * Null until setVisiblePercent is called, since this builder has no direct setter for the
     * callback.
     */
    public IExposeViewVisibleCallback visibleCallback;

    public final RecyclerView recyclerView;

    public ExposeHelperBuilder(RecyclerView recyclerView, IExposeCallback exposeCallback) {
        this.recyclerView = recyclerView;
        this.exposeCallback = exposeCallback;
    }

    public ExposeHelper build() {
        // Each call creates a new helper, and every helper is given this same builder instance.
        ExposeHelper exposeHelper = new ExposeHelper(recyclerView, this);
        return exposeHelper;
    }

    public ExposeHelperBuilder setDistinctCallback(IExposeDistinctCallback distinctCallback) {
        this.distinctCallback = distinctCallback;
        return this;
    }

    public ExposeHelperBuilder setStayCallback(IExposeStayCallback stayCallback) {
        this.stayCallback = stayCallback;
        return this;
    }

    public ExposeHelperBuilder setFilterCallback(IExposeFilterCallback filterCallback) {
        this.filterCallback = filterCallback;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public IExposeDistinctCallback getDistinctCallback() {
        return distinctCallback;
    }

    public IExposeCallback getExposeCallback() {
        return exposeCallback;
    }

    public IExposeFilterCallback getFilterCallback() {
        return filterCallback;
    }

    public IRepeatExposeCallback getRepeatCallback() {
        return repeatCallback;
    }

    public REPEAT_MODE getRepeatMode() {
        return repeatMode;
    }

    public IExposeStayCallback getStayCallback() {
        return stayCallback;
    }

    public IExposeViewVisibleCallback getVisibleCallback() {
        return visibleCallback;
    }

    /**
     * 设置重复曝光callback
     */
    public ExposeHelperBuilder setRepeatMode(REPEAT_MODE mode, IRepeatExposeCallback repeatExposeCallback) {
        this.repeatMode=mode;
        // With NONE, the callback argument is ignored and any earlier callback is kept. For
        // example, CELL_REPEAT with callback a, followed by NONE with callback b, leaves the mode
        // NONE and repeatCallback still a.
        if(this.repeatMode!=REPEAT_MODE.NONE) {
            this.repeatCallback = repeatExposeCallback;
        }
        return this;
    }

    /**
     * 设置曝光
     * @param visiblePercent 曝光百分比
     */
    public ExposeHelperBuilder setVisiblePercent(float visiblePercent) {
        // Captures the float in an anonymous callback that returns it on every call. For example,
        // 0.5f always yields 0.5f. The value is not validated, and each call replaces any previous
        // visibility callback.
        this.visibleCallback = new IExposeViewVisibleCallback() {
            @Override
            public float visiblePercent() {
                return visiblePercent;
            }
        };
        return this;
    }
    public ExposeHelperBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * 重复曝光类型
     */
    public static enum REPEAT_MODE {
        // 无重复曝光
        /**
         * not repeat
         */
        NONE,

        /**
         * performs a exposure every time an item appears
         */
        CELL_REPEAT,

    }
}
