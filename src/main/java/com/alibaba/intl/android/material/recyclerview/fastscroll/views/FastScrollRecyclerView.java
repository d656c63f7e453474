/*
 * Adds to RecyclerViewExtended only the SectionedAdapter contract, through which an adapter gives
 * a section label for each position; the three constructors pass their arguments straight to the
 * base list.
 */
package com.alibaba.intl.android.material.recyclerview.fastscroll.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;

/**
 * A list whose adapter names the section of each position (for an index beside the list).
 */
public class FastScrollRecyclerView extends RecyclerViewExtended {

    /**
     * An adapter implementing this must return a non-null label for any position it holds, so
     * callers need no null check.
     */
    public interface SectionedAdapter {
        @NonNull
        String getSectionName(int position);
    }

    public FastScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
