package com.galnetra.android.excel;

import android.view.View;

/**
 * Binds the horizontally scrolling content rows of an ExcelPanelView.
 */
public interface IContentRowAdapter {

    int getItemCount();

    void onBindView(View rowView, int position);
}
