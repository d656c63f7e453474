// Stand-in for DinamicX's list (recycler) layout node (a plain widget node here).
package com.taobao.android.dinamicx.widget;

public class DXRecyclerLayout extends DXWidgetNode {

    @Override
    public DXWidgetNode build(Object param) {
        return new DXRecyclerLayout();
    }
}
