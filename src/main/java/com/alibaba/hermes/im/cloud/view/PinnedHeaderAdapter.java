package com.alibaba.hermes.im.cloud.view;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose section title rows stay pinned at the top of the list while their section
 * scrolls under them (drawn by {@link PinnedHeaderItemDecoration}).
 */
public abstract class PinnedHeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Whether the row at position is a section title. */
    public abstract boolean isPinnedPosition(int position);
}
