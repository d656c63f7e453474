package com.galnetra.android.markdown.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;

/**
 * An ordered list item: the marker is the item's number and a dot, right-aligned before the text.
 */
public class OrderedListSpan extends ListMarkerSpan {

    public static final int MARKER_GAP = 12;

    protected final int pointIndex;

    public OrderedListSpan(int level, int markerColor, int pointIndex) {
        super(level, markerColor);
        this.pointIndex = pointIndex;
    }

    @Override
    public void drawMarker(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                           int bottom, CharSequence text, int start, int end, boolean first,
                           Layout layout) {
        String marker = pointIndex + ".";
        float markerX = resolveLineLeadingMargin(text, start, end, first) - MARKER_GAP
                - paint.measureText(marker);
        canvas.drawText(marker, markerX, baseline, paint);
    }
}
