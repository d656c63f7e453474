// Stand-in for DinamicX's default list refresh header (plain).
package com.taobao.android.dinamicx.widget.recycler.refresh;

import android.content.Context;

public class TBRefreshHeader extends TBAbsRefreshHeader {

    public TBRefreshHeader(Context context) {
        super(context);
    }
}
