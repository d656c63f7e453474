// Stand-in for DinamicX's widget-node builder: makes a new node of its kind.
package com.taobao.android.dinamicx.widget;

public interface IDXBuilderWidgetNode {

    DXWidgetNode build(Object param);
}
