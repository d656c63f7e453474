/*
 * Offsets the first and last items of a horizontal RecyclerView so that each can sit in the middle
 * of the parent. The gap is half of the parent's width minus the item's own measured width. It
 * goes before the first item and after the last item, and the sides swap for right-to-left
 * layouts.
 */
package com.alibaba.sdk.android.mediaplayer.common;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Logger5;

/**
 * Item 居中显示
 */
public class RecyclerItemCenterDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = RecyclerItemCenterDecoration.class.getSimpleName() + ".AliSourcingMedia";

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (parent.getAdapter() == null) {
            return;
        }
        // A spec of 0 is UNSPECIFIED mode with size 0, so the view reports the width it wants
        // rather than a width the parent imposes. A zero or negative result leaves outRect
        // untouched.
        view.measure(0, 0);
        int itemWidth = view.getMeasuredWidth();
        if (itemWidth <= 0) {
            Logger5.debug(TAG, "getItemOffsets getMeasuredWidth=" + view.getMeasuredWidth());
            return;
        }
        //父容器的宽度
        int parentWidth = parent.getWidth();
        //控制横向偏移量
        int offsetLeft = (parentWidth - itemWidth) / 2;
        int offsetRight = 0;
        //获取控件的位置
        final int itemPosition = parent.getChildAdapterPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        //第一个item只有起始侧偏移，最后一个只有末尾侧偏移，其余无偏移
        if (itemPosition == 0) {
            offsetRight = 0;
        } else if (itemPosition == itemCount - 1) {
            offsetRight = offsetLeft;
            offsetLeft = 0;
        } else {
            offsetLeft = 0;
        }
        // Under RTL the leading gap belongs on the right, so the pair is written mirrored.
        if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            //RTL

            outRect.set(offsetRight, 0, offsetLeft, 0);
        } else {
            //LTR
            outRect.set(offsetLeft, 0, offsetRight, 0);
        }
    }
}
