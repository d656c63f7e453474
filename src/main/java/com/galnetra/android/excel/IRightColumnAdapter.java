package com.galnetra.android.excel;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the fixed right column of an ExcelPanelView: its width and cells.
 */
public interface IRightColumnAdapter {

    int getRightLayoutWidth();

    int getItemCount();

    View onCreateView(ViewGroup parent);

    void onBindView(View view, int position);
}
