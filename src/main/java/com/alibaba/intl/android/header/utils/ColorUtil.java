package com.alibaba.intl.android.header.utils;

import unnamed.ColorHelper;

/**
 * Colour arithmetic for the DPL widgets.
 */
public class ColorUtil {

    /** Returns color with its alpha replaced by alpha (0..1) times 255. */
    public static int getColorWithAlpha(float alpha, int color) {
        int a = Math.min(255, Math.max(0, (int) (alpha * 255)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    public static int adjustColor(int color) {
        return ColorHelper.adjustColor(color);
    }
}
