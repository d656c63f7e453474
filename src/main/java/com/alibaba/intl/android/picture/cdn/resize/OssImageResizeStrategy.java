/*
 * Supplies the fixed list of size variants for its CDN as one array built in the static
 * initializer; getSupportImageResize returns that same array instance on every call.
 */
package com.alibaba.intl.android.picture.cdn.resize;

/**
 * 支持的图片大小集合
 *
 */
public class OssImageResizeStrategy extends ImageResizeStrategy {

    final static ImageResize[] sSupportImageResize;

    @Override
    public ImageResize[] getSupportImageResize() {
        return sSupportImageResize;
    }
    static {
        // Fifteen plain variants, including the non-square 80x40, and six cropped ones, including
        // 560x840. None sets supportBothType, so getResizeValue appends "xz" only for the cropped
        // entries.
        sSupportImageResize = new ImageResize[] {
                //非 xz 的大小
                new ImageResize(960, 960, false, false),
                new ImageResize(720, 720, false, false),
                new ImageResize(670, 670, false, false),
                new ImageResize(430, 430, false, false),
                new ImageResize(310, 310, false, false),
                new ImageResize(250, 250, false, false),
                new ImageResize(210, 210, false, false),
                new ImageResize(160, 160, false, false),
                new ImageResize(120, 120, false, false),
                new ImageResize(100, 100, false, false),
                new ImageResize(80, 80, false, false),
                new ImageResize(60, 60, false, false),
                new ImageResize(40, 40, false, false),
		new ImageResize(24, 24, false, false),
                new ImageResize(80, 40, false, false),
                
                //xz 的大小
                new ImageResize(200, 200, true, false),
                new ImageResize(360, 360, true, false),
                new ImageResize(88, 88, true, false),
                new ImageResize(580, 580, true, false),
                new ImageResize(640, 640, true, false),
                new ImageResize(560, 840, true, false),
            };
    }
}
