// Stand-in for DinamicX's list-item widget node (the item of a recycler layout), plain: i is the
// item's template reference (none here) and v applies it. The names are the ones the project's
// code calls.
package com.taobao.android.dinamicx.widget;

public class q extends DXWidgetNode {

    private String templateRef;

    @Override
    public DXWidgetNode build(Object param) {
        return new q();
    }

    public String i() {
        return templateRef;
    }

    public void v() {
    }
}
