// Stand-in for DinamicX's refresh-layout states.
package com.taobao.android.dinamicx.widget.refresh.layout.constant;

public enum DXRefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing,
    RefreshFinish,
    ReleaseToTwoLevel
}
