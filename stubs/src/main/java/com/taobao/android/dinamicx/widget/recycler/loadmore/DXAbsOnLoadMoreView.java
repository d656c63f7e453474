// Stand-in for DinamicX's load-more footer view type (a plain frame).
package com.taobao.android.dinamicx.widget.recycler.loadmore;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class DXAbsOnLoadMoreView extends FrameLayout {

    public DXAbsOnLoadMoreView(Context context) {
        super(context);
    }
}
