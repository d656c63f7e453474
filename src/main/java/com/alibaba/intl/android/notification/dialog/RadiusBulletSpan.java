/*
 * Draws a filled round bullet of a chosen color and radius in a paragraph's leading margin,
 * reserving room for the dot plus a gap. The dot is drawn only on the paragraph's first line,
 * centred vertically on that line. The paint's color and style are restored afterwards, so the
 * text draws unchanged.
 */
package com.alibaba.intl.android.notification.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;

public class RadiusBulletSpan extends BulletSpan {
    private static Path sBulletPath = null;

    private int mGapWidth;

    private int mRadius;

    private int mColor;

    private boolean mWantColor;

    /**
     * Gap and radius are in pixels as passed. A radius of zero or less falls back to 3 pixels.
     */
    public RadiusBulletSpan(int gapWidth, int color, int radius) {
        super(gapWidth, color);
        mGapWidth = gapWidth;
        mWantColor = true;
        mColor = color;
        /*Default radius*/
        if (radius > 0) {
            mRadius = radius;
        } else {
            mRadius = 3;
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Every line of the paragraph reserves the same width: a radius of 6 and a gap of 15
        // reserve 2 * 6 + 15 = 27 pixels.
        return 2 * mRadius + mGapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout l) {
        // Only the line where this span starts gets a dot; wrapped lines after it keep the margin
        // but stay blank.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = p.getStyle();
            int oldcolor = 0;

            if (mWantColor) {
                oldcolor = p.getColor();
                p.setColor(mColor);
            }

            p.setStyle(Paint.Style.FILL);

            if (c.isHardwareAccelerated()) {
                // The path is static and is rebuilt for each span drawn with hardware
                // acceleration, with 1.2 times that span's own radius.
                if (sBulletPath == null) {
                    sBulletPath = new Path();
                }
                sBulletPath.reset();
                // radius is a little bigger than mRadius
                sBulletPath.addCircle(0.0f, 0.0f, 1.2f * mRadius, Path.Direction.CW);

                c.save();
                // dir is the paragraph direction, so the centre lies one radius into the margin
                // from x on either side. The translate moves the origin to that centre, and
                // restore undoes it before text drawing continues.
                c.translate(x + dir * mRadius, (top + bottom) / 2.0f);
                c.drawPath(sBulletPath, p);
                c.restore();
            } else {
                // The software path draws the circle directly at the exact radius, without the
                // enlarged path.
                c.drawCircle(x + dir * mRadius, (top + bottom) / 2.0f, mRadius, p);
            }

            if (mWantColor) {
                p.setColor(oldcolor);
            }

            p.setStyle(style);
        }
    }
}
