package com.alibaba.intl.android.picture.cdn;

/**
 * How a CDN image url is rewritten: whether the size is matched to the CDN's sizes, the "q" quality
 * (0 = none) and whether WebP is asked for.
 */
public class ImageStrategyConfig {

    public boolean useImageResizeStrategy = true;
    public int q;
    public boolean enableWebp = true;
}
