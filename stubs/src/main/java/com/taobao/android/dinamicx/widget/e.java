// Stand-in for DinamicX's frame-layout widget node (a container node drawn as a FrameLayout). The
// name is the one the project's code extends.
package com.taobao.android.dinamicx.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class e extends DXWidgetNode {

    @Override
    public DXWidgetNode build(Object param) {
        return new e();
    }

    @Override
    public View onCreateView(Context context) {
        return new FrameLayout(context);
    }
}
