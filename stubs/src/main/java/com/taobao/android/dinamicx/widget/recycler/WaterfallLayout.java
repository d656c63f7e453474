// Stand-in for DinamicX's waterfall list node (a plain widget node here).
package com.taobao.android.dinamicx.widget.recycler;

import com.taobao.android.dinamicx.widget.DXWidgetNode;

public class WaterfallLayout extends DXWidgetNode {
}
