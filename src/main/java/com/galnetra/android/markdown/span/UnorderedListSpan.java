package com.galnetra.android.markdown.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;

/**
 * An unordered list item: the marker is a dot centred on the first line, before the text.
 */
public class UnorderedListSpan extends ListMarkerSpan {

    public static final float DOT_RADIUS = 6f;
    public static final int MARKER_GAP = 18;

    public UnorderedListSpan(int level, int markerColor) {
        super(level, markerColor);
    }

    @Override
    public void drawMarker(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                           int bottom, CharSequence text, int start, int end, boolean first,
                           Layout layout) {
        float centerX = resolveLineLeadingMargin(text, start, end, first) - MARKER_GAP - DOT_RADIUS;
        canvas.drawCircle(centerX, (top + bottom) / 2f, DOT_RADIUS, paint);
    }
}
