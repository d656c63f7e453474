/*
 * Describes one CDN size variant as a width-height pair, with flags for the cropped "xz" form and
 * for whether both forms exist. It renders the variant as a URL suffix such as "_200x200xz", and
 * scoreWH rates from 0 to 100 how well its area fits a requested size.
 */
package com.alibaba.intl.android.picture.cdn.resize;

/**
 * 图片大小
 *
 */
public class ImageResize {

    public static float MIN_SCALE = 0.9f;
    /**
     * Computed once at class load from MIN_SCALE, giving 0.81; later changes to MIN_SCALE do not
     * update it.
     */
    public static float MIN_SCALE2 = MIN_SCALE * MIN_SCALE;

    private final int width;

    private final int height;

    /**
     * 是否是裁剪
     */
    private final boolean xz;

    /**
     * true: 既支持获取原始 大小的 URL, 也支持裁剪好的URL
     * false: 只支持裁剪好的URL
     */
    private final boolean supportBothType;

    public ImageResize(int width, int height, boolean xz, boolean supportBothType) {
        this.width = width;
        this.height = height;
        this.xz = xz;
        this.supportBothType = supportBothType;

    }

    public boolean canSupportXz(boolean wantXz) {
        if(supportBothType) {
            return true;
        }
        return xz == wantXz;
    }

    public int getHeight() {
        return height;
    }

    public String getResizeValue(boolean xz) {
        StringBuilder builder = new StringBuilder();
        builder.append("_");
        builder.append(width);
        builder.append("x");
        builder.append(height);
        if(xz && canSupportXz(xz)) {
            builder.append("xz");
        }
        return builder.toString();
    }

    public int getWidth() {
        return width;
    }

    /**
     * 评估这个宽、高是否适合当前分辨率下图片的图片大小.
     * @param esizeWidth
     * @param esizeHeight
     * @return 分数, 宽或高不大于 0 时为 100
     */
    public float scoreWH(int esizeWidth, int esizeHeight) {
        if(esizeHeight <= 0 || esizeWidth <= 0) {
            return 100;
        }
        float score;
        // s is the variant's area over the requested area. The score peaks at 100 when s is 0.81,
        // falls linearly to 81 at s = 1 and to 0 at s = 1000, where s is clamped, and is 0 below
        // 0.81. Example: 310x310 for a 320x320 request gives s ≈ 0.9385 and a score of about
        // 87.15.
        float s = (float)((this.width * this.height) * 1.0f / (esizeHeight * esizeWidth));
        if(s >= 1.0f) {
            if(s > 1000) {
                s = 1000;
            }
            score = (MIN_SCALE2 * 100) - (MIN_SCALE2 * 100 / 999.0f) * (s - 1.0f);

        } else if(s < MIN_SCALE2) {
            score = 0;

        } else {
            float f = MIN_SCALE2 * 100 - 100.0f;
            float d = 1 - MIN_SCALE2;
            score = 100 + (f / d) * (s - MIN_SCALE2);
        }
        return score;
    }


    @Override
    public String toString() {
        return "ImageResize{" +
                "width=" + width +
                ", height=" + height +
                ", xz=" + xz +
                ", supportBothType=" + supportBothType +
                '}';
    }
}
