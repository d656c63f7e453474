package com.galnetra.android.markdown.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Draws a vertical bar before every line of a quote and indents the text past it.
 */
public class MarkDownQuoteBlockSpan implements LeadingMarginSpan {

    public static final int BAR_WIDTH = 6;
    public static final int GAP_WIDTH = 24;

    private final int color;

    public MarkDownQuoteBlockSpan(int color) {
        this.color = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return BAR_WIDTH + GAP_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first,
                                  Layout layout) {
        Paint.Style style = paint.getStyle();
        int paintColor = paint.getColor();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(x, top, x + dir * BAR_WIDTH, bottom, paint);
        paint.setStyle(style);
        paint.setColor(paintColor);
    }
}
