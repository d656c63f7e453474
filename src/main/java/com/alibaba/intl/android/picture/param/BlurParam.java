package com.alibaba.intl.android.picture.param;

/**
 * Blur applied to a loaded image: radius in pixels and the down-sampling factor used before blurring.
 */
public class BlurParam {

    public int radius;
    public int sampling;
}
