package com.alibaba.im.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * A container that shows a grey loading placeholder with a light sweep across it while its content
 * is still loading. {@link #start(boolean)} shows it, {@link #finish()} removes it; the children are
 * drawn over it, so a card placed in the layout covers the placeholder once it is there.
 */
public class SkeletonLayout extends FrameLayout {

    private static final long SWEEP_DURATION_MS = 1200L;
    private static final int BASE_COLOR = 0xFFEEEEEE;
    private static final int SHINE_COLOR = 0xFFF7F7F7;

    private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShineMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private ValueAnimator mAnimator;
    private float mProgress;
    private boolean mShowing;

    public SkeletonLayout(Context context) {
        this(context, null);
    }

    public SkeletonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkeletonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        mBasePaint.setColor(BASE_COLOR);
    }

    /**
     * Shows the placeholder and runs the sweep. {@code restart} starts the sweep over from the
     * left edge; otherwise a sweep already running goes on where it is (a view bound again while
     * still loading does not jump).
     */
    /** Shows the placeholder, going on with a sweep already running. */
    public void start() {
        start(false);
    }

    public void start(boolean restart) {
        mShowing = true;
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(SWEEP_DURATION_MS);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(animation -> {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
        }
        if (restart) {
            mAnimator.cancel();
            mProgress = 0f;
        }
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
        invalidate();
    }

    /** Removes the placeholder and stops the sweep. */
    public void finish() {
        mShowing = false;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        invalidate();
    }

    public boolean isLoading() {
        return mShowing;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mShowing && mAnimator != null && !mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (!mShowing || width <= 0 || height <= 0) {
            return;
        }
        float radius = 8 * getResources().getDisplayMetrics().density;
        mRect.set(0, 0, width, height);
        canvas.drawRoundRect(mRect, radius, radius, mBasePaint);

        // A band a third of the width wide, moving from outside the left edge to outside the right.
        float band = width / 3f;
        LinearGradient shine = new LinearGradient(0, 0, band, 0,
                new int[]{Color.TRANSPARENT, SHINE_COLOR, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
        mShineMatrix.setTranslate(-band + (width + band) * mProgress, 0);
        shine.setLocalMatrix(mShineMatrix);
        mShinePaint.setShader(shine);
        canvas.drawRoundRect(mRect, radius, radius, mShinePaint);
    }
}
