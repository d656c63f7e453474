package com.alibaba.intl.android.picture.cdn.resize;

/**
 * The sizes a CDN serves, and the choice among them for a wanted size.
 */
public abstract class ImageResizeStrategy {

    public abstract ImageResize[] getSupportImageResize();

    /**
     * The served size that scores best for width x height among those allowing the wanted cropping;
     * null when none scores above 0 (all are too small).
     */
    public ImageResize getTargetImageResize(int width, int height, boolean needXz) {
        ImageResize best = null;
        float bestScore = 0;
        for (ImageResize resize : getSupportImageResize()) {
            if (!resize.canSupportXz(needXz)) {
                continue;
            }
            float score = resize.scoreWH(width, height);
            if (score > bestScore) {
                bestScore = score;
                best = resize;
            }
        }
        return best;
    }
}
