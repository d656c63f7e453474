// Stand-in for the DinamicX widget node the project's custom node extends (a plain node here). The
// name is the one the project's code extends.
package com.taobao.android.dinamicx.widget;

public class i extends DXWidgetNode {

    @Override
    public DXWidgetNode build(Object param) {
        return new i();
    }
}
