// Stand-in for DinamicX's root view of a rendered template: a plain frame (this build renders no
// template content into it).
package com.taobao.android.dinamicx;

import android.content.Context;
import android.widget.FrameLayout;

public class DXRootView extends FrameLayout {

    public DXRootView(Context context) {
        super(context);
    }
}
