package com.alibaba.intl.android.picture.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The image of one gallery page. With keep-scale on, the whole picture is fitted into the page at
 * its own aspect ratio.
 */
public class LoadableGalleryImageView extends LoadableImageView {

    public LoadableGalleryImageView(Context context) {
        super(context);
    }

    public LoadableGalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadableGalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKeepScale(boolean keepScale) {
        setScaleType(keepScale ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
    }
}
