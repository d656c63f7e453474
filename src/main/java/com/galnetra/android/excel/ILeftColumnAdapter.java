package com.galnetra.android.excel;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the fixed left column of an ExcelPanelView: its corner view, width and cells.
 */
public interface ILeftColumnAdapter {

    View getTopLeftView(ViewGroup parent);

    int getLeftLayoutWidth();

    int getItemCount();

    View onCreateView(ViewGroup parent);

    void onBindView(View view, int position);
}
