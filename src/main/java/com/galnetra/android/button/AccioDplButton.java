package com.galnetra.android.button;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The design-system button of the app's dialogs; the bindings find it by id and use it as a button.
 */
public class AccioDplButton extends AppCompatButton {
    public AccioDplButton(Context context) {
        super(context);
    }

    public AccioDplButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccioDplButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
