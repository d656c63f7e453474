package com.alibaba.im.common.utils;

import android.graphics.Color;

public class ColorUtils {
    /**
     * 按alpha比例缩放颜色的透明度
     *
     * @param transparentColor 原颜色
     * @param alpha            透明度缩放比例
     * @return 转换后的颜色
     */
    public static int convertColorToTransparent(int transparentColor, float alpha) {
        // Scales the existing alpha rather than replacing it. For example, alpha 128 at 0.5
        // becomes 64. Keep the scale within 0 to 1 so the result stays within 0 to 255.
        int a = Math.round(Color.alpha(transparentColor) * alpha);
        int r = Color.red(transparentColor);
        int g = Color.green(transparentColor);
        int b = Color.blue(transparentColor);
        return Color.argb(a, r, g, b);
    }

    /**
     * 渐变颜色：透明度为0的color，transparentColor，最后为color。
     *
     * @param transparentColor 中间的颜色
     * @param color            首尾使用的颜色
     * @return 线性渐变颜色
     */
    public static int[] generateColorTransparent011(int transparentColor, int color) {
        // The first stop is the same colour fully transparent, so the gradient fades in from
        // nothing.
        int[] colors = {convertColorToTransparent(color, 0), transparentColor, color};
        return colors;
    }

    /**
     * 渐变颜色：透明度为0的color，transparentColor，最后为透明度为0的color。
     *
     * @param transparentColor 中间的颜色
     * @param color            首尾使用的颜色
     * @return 线性渐变颜色
     */
    public static int[] generateColorTransparent010(int transparentColor, int color) {
        int[] colors = {convertColorToTransparent(color, 0), transparentColor, convertColorToTransparent(color, 0)};
        return colors;
    }
}
