// Stand-in for DinamicX's pull-to-refresh layout: a plain frame here (this build drives no refresh);
// i is its kernel type, under the name the project's code uses.
package com.taobao.android.dinamicx.widget.refresh.layout;

import android.content.Context;
import android.widget.FrameLayout;

public class DXRefreshLayout extends FrameLayout {

    public interface i {
    }

    public DXRefreshLayout(Context context) {
        super(context);
    }
}
