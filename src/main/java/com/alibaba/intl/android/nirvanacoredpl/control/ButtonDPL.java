/*
 * An AppCompatButton subclass that adds no behaviour; both constructors only pass the context and
 * XML attributes up to the parent.
 */
package com.alibaba.intl.android.nirvanacoredpl.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The design-system button.
 */
public class ButtonDPL extends AppCompatButton {
    public ButtonDPL(Context context) {
        super(context);
    }

    public ButtonDPL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
