/*
 * Draws the whole price line on one canvas. updateContent stores every text, pixel size, colour
 * and visibility flag, then asks for a redraw. onDraw places the visible parts left to right with
 * a running x offset, and each drawText call returns the x where the next part starts. The view
 * only draws: whether each part fits is decided by the caller and arrives as a flag.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

/**
 * The view of the batch-price widget (DXALISRComplexPriceWidgetNode): on one line the price (bold),
 * then the minimum order quantity, then a 1dp divider and the recommendation tag, each part shown
 * only when the node's measuring found room for it. Parts are 4dp apart, as the node measures them.
 */
public class DXNativeSRComplexPrice extends View {

    /**
     * One paint is shared by all three texts, so drawText sets bold, size and colour again on
     * every call and no part inherits another's settings.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();

    private String price;
    private int priceTextSize;
    private int priceTextColor;
    private boolean priceVisible;
    private String moq;
    private int moqTextSize;
    private int moqTextColor;
    private boolean moqVisible;
    private String tag;
    private int tagTextSize;
    private int tagTextColor;
    private boolean tagVisible;
    private int dividerColor;

    public DXNativeSRComplexPrice(Context context) {
        super(context);
    }

    public void updateContent(String price, int priceTextSize, int priceTextColor, boolean priceVisible,
                              String moq, int moqTextSize, int moqTextColor, boolean moqVisible,
                              String tag, int tagTextSize, int tagTextColor, boolean tagVisible,
                              int dividerColor) {
        this.price = price;
        this.priceTextSize = priceTextSize;
        this.priceTextColor = priceTextColor;
        this.priceVisible = priceVisible;
        this.moq = moq;
        this.moqTextSize = moqTextSize;
        this.moqTextColor = moqTextColor;
        this.moqVisible = moqVisible;
        this.tag = tag;
        this.tagTextSize = tagTextSize;
        this.tagTextColor = tagTextColor;
        this.tagVisible = tagVisible;
        this.dividerColor = dividerColor;
        // Only a redraw is requested, not a new layout, so the view's size does not follow its
        // content.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // margin is the divider's width and padding the gap between parts, converted by screen
        // density on each draw; at density 3 these are 3px and 12px.
        float margin = dp(1);
        float padding = dp(4);
        float x = 0;
        if (priceVisible) {
            x = drawText(canvas, price, priceTextSize, priceTextColor, true, x);
        }
        if (moqVisible) {
            // The gap is added even when the price is hidden, so the quantity then starts one gap
            // in from the left edge.
            x = drawText(canvas, moq, moqTextSize, moqTextColor, false, x + padding);
        }
        if (tagVisible) {
            // With a quantity before it, the tag follows a gap, a divider and another gap. For
            // example, a quantity ending at x=100 with 12px gaps and a 3px divider puts the bar at
            // 112 to 115 and the tag at 127.
            if (moqVisible) {
                x += padding;
                dividerPaint.setColor(dividerColor);
                // The bar covers the middle half of the height; at a height of 40 it runs from 10
                // to 30.
                float inset = getHeight() / 4f;
                canvas.drawRect(x, inset, x + margin, getHeight() - inset, dividerPaint);
                x += margin + padding;
            } else {
                x += padding;
            }
            drawText(canvas, tag, tagTextSize, tagTextColor, false, x);
        }
    }

    /** Draws text vertically centred from x; returns where the next part starts. */
    private float drawText(Canvas canvas, String text, int textSize, int textColor, boolean bold, float x) {
        // Empty or null text draws nothing and moves nothing, although the caller has already
        // added its gap.
        if (TextUtils.isEmpty(text)) {
            return x;
        }
        textPaint.setFakeBoldText(bold);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Puts the middle of the font's top..bottom span at the view's middle; height 40, top -30
        // and bottom 8 give baseline 31, so the text spans 1 to 39.
        float baseline = (getHeight() - metrics.bottom - metrics.top) / 2f;
        canvas.drawText(text, x, baseline, textPaint);
        return x + textPaint.measureText(text);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
