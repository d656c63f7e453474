// Stand-in for the APM SDK's ways of deciding a page is visible: by drawing the page's canvas,
// by the area of one named view, or by a shadow copy of the view tree.
package com.taobao.monitor.impl.common;

public enum PageVisibleAlgorithm {
    CANVAS,
    SPECIFIC_VIEW_AREA,
    SHADOW
}
