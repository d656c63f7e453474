// Stand-in for DinamicX's refresh header contract: the header view and the refresh layout's drag,
// release, animation and state callbacks. It sits in src/main/java because its signature takes the
// app's own unnamed type RefreshSpinnerStyle.
package com.taobao.android.dinamicx.widget.refresh.layout.api;

import android.view.View;

import com.taobao.android.dinamicx.widget.refresh.layout.DXRefreshLayout;
import com.taobao.android.dinamicx.widget.refresh.layout.listener.OnStateChangedListener;

import unnamed.RefreshSpinnerStyle;

public interface DXRefreshHeader extends OnStateChangedListener {

    View getView();

    RefreshSpinnerStyle getSpinnerStyle();

    boolean isSupportHorizontalDrag();

    void setPrimaryColors(int... colors);

    void onInitialized(DXRefreshLayout.i kernel, int height, int maxDragHeight);

    void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    void onReleased(DXRefreshLayout layout, int height, int maxDragHeight);

    void onStartAnimator(DXRefreshLayout layout, int height, int maxDragHeight);

    int onFinish(DXRefreshLayout layout, boolean success);

    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);
}
