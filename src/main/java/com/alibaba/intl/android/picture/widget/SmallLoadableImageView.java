package com.alibaba.intl.android.picture.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A small remote image (icons, animated hints), loaded like any other remote image.
 */
public class SmallLoadableImageView extends LoadableImageView {

    public SmallLoadableImageView(Context context) {
        super(context);
    }

    public SmallLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
