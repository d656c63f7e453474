package com.alibaba.intl.android.material.recyclerview.listener;

import android.view.View;

/**
 * Clicks on the items of a list; positions count the list's own items, not its header views.
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);

    boolean onItemLongClick(View view, int position);
}
