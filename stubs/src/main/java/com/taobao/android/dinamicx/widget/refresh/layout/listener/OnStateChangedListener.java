// Stand-in for DinamicX's refresh-state listener.
package com.taobao.android.dinamicx.widget.refresh.layout.listener;

import com.taobao.android.dinamicx.widget.refresh.layout.DXRefreshLayout;
import com.taobao.android.dinamicx.widget.refresh.layout.constant.DXRefreshState;

public interface OnStateChangedListener {

    void onStateChanged(DXRefreshLayout refreshLayout, DXRefreshState oldState, DXRefreshState newState);
}
