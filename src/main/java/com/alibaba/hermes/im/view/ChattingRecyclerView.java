package com.alibaba.hermes.im.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The chat's message list: knows whether it is moving to a searched message (so new messages do
 * not pull it to the bottom) and can scroll smoothly to a row even while the user drags.
 */
public class ChattingRecyclerView extends RecyclerView {

    private boolean mIsLocatingMessage;

    public ChattingRecyclerView(Context context) {
        super(context);
    }

    public ChattingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLocatingMessage() {
        return mIsLocatingMessage;
    }

    public void setIsLocatingMessage(boolean locatingMessage) {
        mIsLocatingMessage = locatingMessage;
    }

    /** Stops any fling or drag, then scrolls smoothly until the row is at the end of the list. */
    public void smoothScrollToPositionByForce(int position) {
        stopScroll();
        LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            smoothScrollToPosition(position);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_END;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }
}
