// Stand-in for DinamicX's list view (a plain RecyclerView).
package com.taobao.android.dinamicx.widget.recycler.view;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class DXRecyclerView extends RecyclerView {

    public DXRecyclerView(Context context) {
        super(context);
    }
}
