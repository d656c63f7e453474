package com.galnetra.android.markdown.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A list item's indent and marker. Each nesting level indents by INDENT_PER_LEVEL; the marker is
 * drawn in the marker colour on the first line of the item only.
 */
public abstract class ListMarkerSpan implements LeadingMarginSpan {

    public static final int INDENT_PER_LEVEL = 48;

    protected final int level;
    protected final int markerColor;
    /**
     * The leading margin last reported by getLeadingMargin.
     */
    protected int cachedLeadingMargin;

    protected ListMarkerSpan(int level, int markerColor) {
        this.level = level;
        this.markerColor = markerColor;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        cachedLeadingMargin = INDENT_PER_LEVEL;
        return cachedLeadingMargin;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first,
                                  Layout layout) {
        if (!first || !(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        int color = paint.getColor();
        paint.setColor(markerColor);
        drawMarker(canvas, paint, x, dir, top, baseline, bottom, text, start, end, first, layout);
        paint.setColor(color);
    }

    public abstract void drawMarker(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                    int bottom, CharSequence text, int start, int end, boolean first,
                                    Layout layout);

    /**
     * The left edge of the line's text: the margins of this span and of every leading-margin span
     * around it on the line.
     */
    public int resolveLineLeadingMargin(CharSequence text, int start, int end, boolean first) {
        if (!(text instanceof Spanned)) {
            return getLeadingMargin(first);
        }
        Spanned spanned = (Spanned) text;
        int ownStart = spanned.getSpanStart(this);
        int ownEnd = spanned.getSpanEnd(this);
        int margin = 0;
        for (LeadingMarginSpan span : spanned.getSpans(start, end, LeadingMarginSpan.class)) {
            if (spanned.getSpanStart(span) <= ownStart && spanned.getSpanEnd(span) >= ownEnd) {
                margin += span.getLeadingMargin(first);
            }
        }
        return margin;
    }
}
