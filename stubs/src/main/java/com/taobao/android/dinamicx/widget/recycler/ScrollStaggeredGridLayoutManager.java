// Stand-in for DinamicX's waterfall layout manager (a plain staggered grid).
package com.taobao.android.dinamicx.widget.recycler;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class ScrollStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public ScrollStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
