/*
 * getSize widens the line's font metrics so a taller image still fits, and returns the image's
 * width. draw shifts the canvas so the image's middle lands on the middle of the text between
 * ascent and descent. The resource constructors set the drawable's bounds first, because ImageSpan
 * measures and draws with those bounds.
 */
package com.alibaba.intl.android.graphics.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

/**
 * An image span drawn centred on the line of text it sits in (badges before names and
 * countries). The size form scales the drawable to a square of that many pixels.
 */
public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    public VerticalImageSpan(Context context, int resourceId) {
        // -1 keeps the drawable's intrinsic size.
        this(bounded(ContextCompat.getDrawable(context, resourceId), -1), ALIGN_BOTTOM);
    }

    public VerticalImageSpan(Context context, int resourceId, int size) {
        this(bounded(ContextCompat.getDrawable(context, resourceId), size), ALIGN_BOTTOM);
    }

    private static Drawable bounded(Drawable d, int size) {
        if (size > 0) {
            d.setBounds(0, 0, size, size);
        } else {
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        int height = d.getBounds().height();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int textHeight = pfm.descent - pfm.ascent;
            int centre = pfm.ascent + textHeight / 2;
            // Ascent -30 and descent 10 put the text's centre at -10; a 60px image needs -40 to
            // 20, so the line grows to fit it. Writing height - height / 2 splits odd heights, so
            // 61 gives 30 above and 31 below.
            fm.ascent = Math.min(pfm.ascent, centre - height / 2);
            fm.descent = Math.max(pfm.descent, centre + height - height / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // Bounds start at 0 in these constructors, so the right edge equals the width.
        return d.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Baseline 100 with ascent -30 and descent 10 puts the text's middle at 90, so a 60px
        // image starts at 60.
        int transY = y + (fm.descent + fm.ascent) / 2 - d.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
