/*
 * On every frame, draws the title of the top section over the list. It finds the title by walking
 * back from the first visible row, binds it into a holder kept between frames and lays that holder
 * out by hand, because it is never attached to the list. It then draws the holder at the top,
 * shifted up when the next title row comes within one header height.
 */
package com.alibaba.hermes.im.cloud.view;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the title row of the section at the top of the list over the rows, so the section's
 * title stays in sight while it scrolls; the next title pushes it up as it arrives. Works with a
 * {@link PinnedHeaderAdapter}.
 */
public class PinnedHeaderItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused while the title's view type stays the same, so frames do not inflate a new view.
     */
    private RecyclerView.ViewHolder mPinnedHolder;
    /**
     * Means no holder has been made yet, because no real view type is expected to equal it.
     */
    private int mPinnedType = Integer.MIN_VALUE;

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (!(adapter instanceof PinnedHeaderAdapter) || parent.getChildCount() == 0) {
            return;
        }
        @SuppressWarnings("unchecked")
        PinnedHeaderAdapter<RecyclerView.ViewHolder> pinnedAdapter = (PinnedHeaderAdapter<RecyclerView.ViewHolder>) adapter;
        int firstPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (firstPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = firstPosition;
        // Example: if the first visible position is 7 and titles sit at 0 and 5, the walk stops at
        // 5; with no title at or before it, nothing is drawn.
        while (headerPosition >= 0 && !pinnedAdapter.isPinnedPosition(headerPosition)) {
            headerPosition--;
        }
        if (headerPosition < 0) {
            return;
        }
        View header = bindHeader(parent, pinnedAdapter, headerPosition);
        int offset = 0;
        // the next section's title pushes the pinned one up
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && pinnedAdapter.isPinnedPosition(position)) {
                // Example: header height 40 and next title top 25 give offset -15, so the pinned
                // title is drawn 15 pixels higher; a top of 40 or more leaves it in place.
                if (child.getTop() < header.getHeight()) {
                    offset = child.getTop() - header.getHeight();
                }
                // Only the first title row below the top child can push the header.
                break;
            }
        }
        canvas.save();
        // The header is laid out from x 0 with the padded width, so it is shifted by the left
        // padding to line up with the rows.
        canvas.translate(parent.getPaddingLeft(), offset);
        header.draw(canvas);
        canvas.restore();
    }

    private View bindHeader(RecyclerView parent, PinnedHeaderAdapter<RecyclerView.ViewHolder> adapter, int position) {
        int type = adapter.getItemViewType(position);
        if (mPinnedHolder == null || mPinnedType != type) {
            mPinnedHolder = adapter.createViewHolder(parent, type);
            mPinnedType = type;
        }
        // Rebinding on every frame keeps the drawn title in step with the current section and
        // data.
        adapter.bindViewHolder(mPinnedHolder, position);
        View header = mPinnedHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // A fixed positive height in the layout params is used exactly; otherwise the header is
        // measured at its content height.
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        // Layout is needed because an unattached view has no size until it is placed.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
