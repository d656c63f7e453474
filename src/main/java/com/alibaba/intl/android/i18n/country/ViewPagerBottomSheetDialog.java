/*
 * A BottomSheetDialog that adds no behaviour of its own. Both constructors pass straight to the
 * Material base class, the second with a theme to style the sheet.
 */
package com.alibaba.intl.android.i18n.country;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet the choosers show their pager in.
 */
public class ViewPagerBottomSheetDialog extends BottomSheetDialog {

    public ViewPagerBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    public ViewPagerBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }
}
