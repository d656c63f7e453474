/*
 * Draws a custom checkbox with three looks: checked (filled box with a tick), partially checked
 * (filled box with a horizontal bar), and unchecked (outlined box whose border turns to a warning
 * color on request). Clicks toggle the checked flag. setChecked and setPartialChecked redraw and
 * notify the listener only on a real change, and setting either flag to true clears the other.
 * onMeasure sizes the view to a 20dp box plus padding unless a dimension is exact. onLayout
 * precomputes the box rectangle and stroke points, which onDraw then reuses.
 */
package android.alibaba.member.login.agreement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

/**
 * Custom CheckBox for LoginAgreement.
 */

public class LoginAgreementCheckBox extends View implements Checkable{

    /**
     * Box side length in dp, converted to pixels in the constructor.
     */
    private static final int DEFAULT_CHECKBOX_SIZE = 20;  // 20dp

    private static final float CORNER_RADIUS_DP = 4f;     // 4dp

    private final int mBoxSize;
    private final float mCornerRadius;
    private final int mStrokeWidthTick;
    private final int mStrokeWidthBorder;
    /**
     * mBoxPaint switches between FILL and STROKE inside onDraw, so its style is shared state
     * across draws.
     */
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickOrBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBoxRect = new RectF();
    /**
     * Reused for every stroke and reset before each one.
     */
    private final Path mTickOrBarPath = new Path();
    private final Point[] mTickPoints = new Point[3];
    private final Point[] mBarPoints = new Point[3];

    /**
     * isChecked and isPartialChecked are never both true, because setting either one to true
     * clears the other.
     */
    private boolean isChecked;
    private boolean isPartialChecked;
    /**
     * Only affects drawing in the unchecked state, where it selects the border color.
     */
    private boolean isUncheckedBorderWarning;

    @Nullable
    private OnCheckedChangeListener mListener;

    /**
     * onCheckedChanged fires from setChecked and onPartialCheckedChanged from setPartialChecked,
     * each only when that flag actually changes.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(LoginAgreementCheckBox view, boolean isChecked);
        void onPartialCheckedChanged(LoginAgreementCheckBox view, boolean isChecked);
    }

    public LoginAgreementCheckBox(Context context) {
        this(context, null);
    }

    public LoginAgreementCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginAgreementCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = context.getResources().getDisplayMetrics().density;
        // Pixel sizes are rounded from density; at density 2.625 the box is (int)(52.5+0.5)=53px,
        // the tick stroke 3px and the border stroke (int)(3.9375+0.5)=4px.
        mBoxSize = (int) (DEFAULT_CHECKBOX_SIZE * density + 0.5f);
        mCornerRadius = CORNER_RADIUS_DP * density;
        // The tick stroke is at least 1px at low densities; density 0.4 gives max(1, 0) = 1.
        mStrokeWidthTick = Math.max(1, (int) (1 * density + 0.5f));
        mStrokeWidthBorder = (int) (1.5f * density + 0.5f);

        mBoxPaint.setStyle(Paint.Style.FILL);
        mTickOrBarPaint.setStyle(Paint.Style.STROKE);
        mTickOrBarPaint.setStrokeCap(Paint.Cap.SQUARE);

        // Points are allocated once here and only mutated in onLayout.
        for (int i = 0; i < 3; i ++) {
            mTickPoints[i] = new Point();
            mBarPoints[i] = new Point();
        }

        // The view is its own click listener; a later setOnClickListener call replaces this
        // toggle.
        setOnClickListener(v -> toggle());
    }

    /**
     * Set up the listener.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked);
    }


    //<editor-fold desc="set/get">

    /**
     * Is the current state of CheckBox selected
     */
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Is the current state of CheckBox semi-selected
     */
    public boolean isPartialChecked() {
        return isPartialChecked;
    }

    /**
     * Set the selected state of the CheckBox
     */
    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }


    public void setChecked(boolean checked, boolean animate) {
        // Unchanged state is a no-op, with no redraw and no callback.
        if (checked != isChecked) {
            isChecked = checked;
            // Checking clears the partial state without firing onPartialCheckedChanged.
            if (checked) {
                isPartialChecked = false;
            }

            // animate is not supported
            invalidate();

            if (mListener != null) {
                mListener.onCheckedChanged(this, isChecked);
            }
        }
    }

    /**
     * Set the semi-selected state of the CheckBox
     */
    public void setPartialChecked(boolean partialChecked) {
        setPartialChecked(partialChecked, false);
    }

    public void setPartialChecked(boolean partialChecked, boolean animate) {
        if (partialChecked != isPartialChecked) {
            isPartialChecked = partialChecked;
            // Entering the partial state clears isChecked without firing onCheckedChanged.
            if (partialChecked) {
                isChecked = false;
            }

            // animate is not supported
            invalidate();

            if (mListener != null) {
                mListener.onPartialCheckedChanged(this, isPartialChecked);
            }
        }
    }

    /**
     * Set whether to display a warning state when unchecked
     */
    public void setUncheckedBorderWarning(boolean warning) {
        if (isUncheckedBorderWarning != warning) {
            isUncheckedBorderWarning = warning;
            invalidate();
        }
    }
    //</editor-fold desc="set/get">

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int desiredHeight;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The desired size is the box plus padding; a 53px box with 8px on each side gives 69px.
        desiredWidth = mBoxSize + getPaddingStart() + getPaddingEnd();
        desiredHeight = mBoxSize + getPaddingTop() + getPaddingBottom();

        // Any non-EXACTLY mode, including AT_MOST, takes the desired size as is, without clamping
        // it to the spec size.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Neither dimension exact
            setMeasuredDimension(desiredWidth, desiredHeight);
        } else if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // Only height exact
            setMeasuredDimension(desiredWidth, heightSize);
        } else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Only width exact
            setMeasuredDimension(widthSize, desiredHeight);
        } else {
            // EXACTLY - EXACTLY
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The box is anchored at the top-left padding corner, so any extra space from an exact
        // measure lies to its right and below it.
        int l = getPaddingLeft();
        int t = getPaddingTop();

        mBoxRect.set(l, t, l + mBoxSize, t + mBoxSize);

        // ====P1->P2->P3====
        mTickPoints[0].x = l + Math.round(mBoxSize / 20f * 5);
        // Tick points sit on a 20-unit grid; for a 53px box, P1=(13,26), P2=(21,34) and
        // P3=(40,16), relative to the padding.
        mTickPoints[0].y = t + mBoxSize / 2;
        mTickPoints[1].x = l + Math.round(mBoxSize / 20f * 8);
        mTickPoints[1].y = t + Math.round(mBoxSize / 20f * 13);
        mTickPoints[2].x = l + Math.round(mBoxSize / 20f * 15);
        mTickPoints[2].y = t + Math.round(mBoxSize / 20f * 6);

        // ====P1->P2->P3====
        mBarPoints[0].x = l + Math.round(mBoxSize / 20f * 4);
        // The bar runs at mid-height from 4/20 to 16/20 of the box, which is x=11 to 42 for a 53px
        // box.
        mBarPoints[0].y = t + mBoxSize / 2;
        mBarPoints[1].x = l + mBoxSize / 2;
        mBarPoints[1].y = t + mBoxSize / 2;
        mBarPoints[2].x = l + Math.round(mBoxSize / 20f * 16);
        mBarPoints[2].y = t + mBoxSize / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Colors are looked up on every draw rather than cached in fields.
        int colorPrimaryBg = ContextCompat.getColor(getContext(), R.color.accio_on_primary);
        int colorOnPrimary = ContextCompat.getColor(getContext(), R.color.accio_inverse_on);
        if (isChecked) {
            // ==============Checked==============
            // 1. Paint Box
            mBoxPaint.setColor(colorPrimaryBg);
            canvas.drawRoundRect(mBoxRect, mCornerRadius, mCornerRadius, mBoxPaint);
            // 2. Draw Tick
            drawTick(canvas, colorOnPrimary);
        } else if (isPartialChecked) {
            // ==============Partial Checked==============
            // 1. Paint Box
            mBoxPaint.setColor(colorPrimaryBg);
            canvas.drawRoundRect(mBoxRect, mCornerRadius, mCornerRadius, mBoxPaint);
            // 2. Draw Bar
            drawBar(canvas, colorOnPrimary);
        } else {
            // ==============Unchecked==============
            // 1. Draw Border
            mBoxPaint.setStyle(Paint.Style.STROKE);
            // The stroke is centered on the rect edge, so half the border width falls outside
            // mBoxRect.
            mBoxPaint.setStrokeWidth(mStrokeWidthBorder);
            int borderColor = isUncheckedBorderWarning
                    ? ContextCompat.getColor(getContext(), R.color.accio_functional_warning)
                    : ContextCompat.getColor(getContext(), R.color.accio_outline_light_grey);
            mBoxPaint.setColor(borderColor);
            canvas.drawRoundRect(mBoxRect, mCornerRadius, mCornerRadius, mBoxPaint);
            // 2. Fill
            mBoxPaint.setStyle(Paint.Style.FILL);
            // Restoring FILL here matters, because the checked and partial branches draw with
            // mBoxPaint without setting its style.
            mBoxPaint.setColor(colorOnPrimary);
            // The fill is inset by half the stroke, so it meets the inner edge of the border
            // without covering it; a 4px border gives a 2px inset.
            float halfStroke = mStrokeWidthBorder / 2f;
            canvas.drawRoundRect(
                    mBoxRect.left + halfStroke,
                    mBoxRect.top + halfStroke,
                    mBoxRect.right - halfStroke,
                    mBoxRect.bottom - halfStroke,
                    mCornerRadius, mCornerRadius, mBoxPaint
            );
        }
    }

    private void drawBar(Canvas canvas, int color) {
        mTickOrBarPaint.setColor(color);
        // The bar uses the thicker border stroke width, while the tick uses mStrokeWidthTick.
        mTickOrBarPaint.setStrokeWidth(mStrokeWidthBorder);
        mTickOrBarPath.reset();
        mTickOrBarPath.moveTo(mBarPoints[0].x, mBarPoints[0].y);
        mTickOrBarPath.lineTo(mBarPoints[2].x, mBarPoints[2].y);
        canvas.drawPath(mTickOrBarPath, mTickOrBarPaint);
    }

    /**
     * Draw tick
     */
    private void drawTick(Canvas canvas, int color) {
        mTickOrBarPaint.setColor(color);
        mTickOrBarPaint.setStrokeWidth(mStrokeWidthTick);
        mTickOrBarPath.reset();
        // The tick is two separate segments, P2 to P1 and then P2 to P3, each drawn with SQUARE
        // caps that extend past its ends by half the stroke.
        mTickOrBarPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
        mTickOrBarPath.lineTo(mTickPoints[0].x, mTickPoints[0].y);
        canvas.drawPath(mTickOrBarPath, mTickOrBarPaint);

        // P2-P3
        mTickOrBarPath.reset();
        mTickOrBarPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
        mTickOrBarPath.lineTo(mTickPoints[2].x, mTickPoints[2].y);
        canvas.drawPath(mTickOrBarPath, mTickOrBarPaint);
    }
}
