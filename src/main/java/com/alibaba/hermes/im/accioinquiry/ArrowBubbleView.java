/*
 * Draws the bubble in one pass with one paint, so the card and the arrow merge into one shape with
 * one shadow. The rounded rectangle is inset by the shadow padding on every side. Its bottom edge
 * is also raised by half the arrow square's diagonal. The square is then rotated 45 degrees about
 * a point on that edge, so its lower corner sticks out as a point. Each setter only stores its
 * value and invalidates, so onDraw always uses the current values; setShadowPadding also changes
 * the paint's shadow.
 */
package com.alibaba.hermes.im.accioinquiry;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of the inquiry bubble: a rounded card with a soft shadow around it and a rotated
 * rounded square under its bottom edge as the arrow, centred at the given x.
 */
public class ArrowBubbleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mCornerRadius;
    private float mArrowSquareSize;
    private float mArrowSquareCornerRadius;
    private int mShadowPadding;
    /**
     * A negative value means no position was set, and onDraw then centres the arrow on the view's
     * width.
     */
    private float mArrowCenterX = -1;

    public ArrowBubbleView(Context context) {
        this(context, null);
    }

    public ArrowBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer is needed because hardware rendering does not draw a paint's shadow
        // layer around shapes on every Android version.
        setLayerType(LAYER_TYPE_SOFTWARE, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setBubbleColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidate();
    }

    public void setArrowSquareSize(float size) {
        mArrowSquareSize = size;
        invalidate();
    }

    public void setArrowSquareCornerRadius(float radius) {
        mArrowSquareCornerRadius = radius;
        invalidate();
    }

    public void setShadowPadding(int padding) {
        mShadowPadding = padding;
        // The blur radius is half the padding (padding 16 gives radius 8) and has no offset, so
        // the translucent black shadow stays inside the margin.
        mPaint.setShadowLayer(padding / 2f, 0, 0, 0x22000000);
        invalidate();
    }

    public void setArrowCenterX(float x) {
        mArrowCenterX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // the arrow's half diagonal hangs below the card, above the bottom shadow margin
        float halfDiagonal = (float) (mArrowSquareSize * Math.sqrt(2.0) / 2);
        // Example: height 100, padding 8, square size 20 gives half diagonal about 14.14 and
        // bottom about 77.86; the rotated square's lowest corner is then at 92, which is height
        // minus padding.
        float bottom = getHeight() - mShadowPadding - halfDiagonal;
        mRect.set(mShadowPadding, mShadowPadding, getWidth() - mShadowPadding, bottom);
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        if (mArrowSquareSize > 0) {
            float cx = mArrowCenterX < 0 ? getWidth() / 2f : mArrowCenterX;
            float half = mArrowSquareSize / 2;
            canvas.save();
            // Rotating about (cx, bottom) turns the square centred there into a diamond; its upper
            // half overlaps the card in the same colour, so only the lower point shows.
            canvas.rotate(45, cx, bottom);
            mRect.set(cx - half, bottom - half, cx + half, bottom + half);
            canvas.drawRoundRect(mRect, mArrowSquareCornerRadius, mArrowSquareCornerRadius, mPaint);
            // Restoring stops the rotation from affecting anything drawn after this view.
            canvas.restore();
        }
    }
}
