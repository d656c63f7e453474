package com.alibaba.intl.android.material.dialog.internal;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One action button of a dialog: a clickable label.
 */
public class MDButton extends AppCompatTextView {

    public MDButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
    }
}
