package com.alibaba.intl.android.material.autocomplete;

import android.content.Context;
import android.util.AttributeSet;

/** The e-mail suffix suggestions under an account field (its items are domain suffixes). */
public class AutoCompleteEmailView extends AutoCompleteView<String> {

    public AutoCompleteEmailView(Context context) {
        super(context);
    }

    public AutoCompleteEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
