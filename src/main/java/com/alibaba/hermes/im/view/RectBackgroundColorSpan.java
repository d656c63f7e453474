/*
 * Replaces its text with a rounded box in one colour and draws the text on it in another, the box
 * as wide as the text plus the left and right padding.
 */
package com.alibaba.hermes.im.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

/**
 * Draws its text in a colour on a rounded rectangle of another colour, with padding around the
 * text (a mention of the reader).
 */
public class RectBackgroundColorSpan extends ReplacementSpan {

    private final int mBgColor;
    private final int mTextColor;
    private final float mRadius;
    private float mPaddingLeft;
    private float mPaddingTop;
    private float mPaddingRight;
    private float mPaddingBottom;

    public RectBackgroundColorSpan(int bgColor, int textColor, float radius) {
        mBgColor = bgColor;
        mTextColor = textColor;
        mRadius = radius;
    }

    public void setPadding(float left, float top, float right, float bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width the layout reserves is the text width plus the horizontal padding, rounded;
        // e.g. 40.4 + 6 + 6 gives 52. fm is left alone, so the line keeps its height.
        return Math.round(paint.measureText(text, start, end) + mPaddingLeft + mPaddingRight);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     @NonNull Paint paint) {
        float width = paint.measureText(text, start, end);
        // The paint is shared with the rest of the text, so its colour is saved here and restored
        // once drawing is done.
        int color = paint.getColor();
        paint.setColor(mBgColor);
        // The box spans the line's top to bottom minus the vertical padding, which only shrinks
        // it; the text stays on baseline y, shifted right by the left padding.
        RectF rect = new RectF(x, top + mPaddingTop, x + width + mPaddingLeft + mPaddingRight, bottom - mPaddingBottom);
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x + mPaddingLeft, y, paint);
        paint.setColor(color);
    }
}
