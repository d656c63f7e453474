package com.galnetra.android.excel;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the header cells above the content rows of an ExcelPanelView.
 */
public interface ITopHeaderAdapter {

    int getHeaderCount();

    View onCreateHeaderView(ViewGroup parent, int index);

    int getHeaderWidth(int index);
}
