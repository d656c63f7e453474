package com.alibaba.intl.android.picture.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A picture or video cover in a media grid, loaded like any other remote image.
 */
public class MediaLoadableImageView extends LoadableImageView {

    public MediaLoadableImageView(Context context) {
        super(context);
    }

    public MediaLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
