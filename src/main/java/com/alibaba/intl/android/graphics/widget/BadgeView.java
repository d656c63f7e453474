/*
 * A text view with no behaviour of its own. Its three constructors pass straight through, so it
 * can be created in code or inflated from XML with attributes and a style.
 */
package com.alibaba.intl.android.graphics.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small badge text shown over an icon (e.g. "New").
 */
public class BadgeView extends AppCompatTextView {

    public BadgeView(Context context) {
        super(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
