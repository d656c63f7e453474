package com.galnetra.android.markdown.span;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Scales the text size and sets the typeface style and the text colour.
 */
public class FontSpan extends MetricAffectingSpan {

    private final float scale;
    private final int style;
    private final int color;

    public FontSpan(float scale, int style, int color) {
        this.scale = scale;
        this.style = style;
        this.color = color;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
        paint.setColor(color);
    }

    private void apply(TextPaint paint) {
        paint.setTextSize(paint.getTextSize() * scale);
        Typeface typeface = paint.getTypeface();
        paint.setTypeface(Typeface.create(typeface, style));
    }
}
