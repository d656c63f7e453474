// Stand-in for DinamicX's swipe-refresh layout: only its pull-refresh listener type.
package com.taobao.android.dinamicx.widget.recycler.refresh;

public class TBSwipeRefreshLayout {

    public interface OnPullRefreshListener {
    }
}
