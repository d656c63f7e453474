package com.alibaba.intl.android.picture.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image view for a country's flag, loaded like any other remote image.
 */
public class CountryFlagImageView extends LoadableImageView {

    public CountryFlagImageView(Context context) {
        super(context);
    }

    public CountryFlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryFlagImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
