/*
 * Draws a custom check box view with three looks: unchecked, checked with a tick, and partially
 * checked with a short horizontal bar, each also drawn in a disabled style. The constructor reads
 * XML attributes, sets up paints and paths, and installs a click listener that toggles the state.
 * onLayout computes the tick and bar points from the box size and the padding captured at
 * construction. setChecked and setPartialChecked update the flags, start checkedAnimation or
 * unCheckedAnimation, and notify the listener; the animators only move two control values between
 * 0 and 1 and request redraws. onDraw picks colors by state and draws a border ring, an inner fill
 * and the tick or bar from those values.
 */
package com.alibaba.intl.android.checkbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ColorUtil;
import com.alibaba.intl.android.header.utils.ScreenUtils;

public class DPLCheckBox extends View implements Checkable {

    /**
     * Default box size in dp, turned into pixels through ScreenUtils.dp2px when no checkBoxWidth
     * or checkBoxHeight attribute is given.
     */
    private static final int DEFAULT_CHECKBOX_WIDTH = 20;
    private static final int DEFAULT_CHECKBOX_HEIGHT = 20;

    //存储checkbox绘图点坐标
    private Point[] mTickPoints;
    /**
     * Three points each for the tick and the bar, filled in onLayout; index 1 is the shared start
     * point from which both strokes grow toward index 0 and index 2.
     */
    private Point[] mBarPoints;

    //ripple颜色
    private static final int COLOR_RIPPLE_SELECTED = Color.parseColor("#222222");
    private static final int COLOR_RIPPLE_UNSELECTED = Color.parseColor("#222222");

    /**
     * Default alpha for the ripple color, used when the rippleAlpha attribute is absent.
     */
    private static final float ALPHA_RIPPLE = 0.15f;

    private static final float DP4 = ScreenUtils.dp2px( 4.0f);
    private static final float DP2P5 = ScreenUtils.dp2px( 2.5f);

    /**
     * Eight values, an x and a y radius for each of the four corners, as Path.addRoundRect
     * expects; radii rounds the outer box and radiiIn the smaller inner rectangle.
     */
    private static final float[] radii = new float[]{DP4, DP4, DP4, DP4, DP4, DP4, DP4, DP4};
    private static final float[] radiiIn = new float[]{DP2P5, DP2P5, DP2P5, DP2P5, DP2P5, DP2P5, DP2P5, DP2P5};

    // shared drawing rectangles, reused on every draw
    private static RectF rectIn = new RectF();
    /**
     * Both rectangles are static, so every instance shares them; drawBorder and drawFill rewrite
     * all four edges before each use, so no value carries over between draws.
     */
    private static RectF rect = new RectF();

    /**
     * Durations in milliseconds; checkedAnimation splits the start duration into two halves, while
     * unCheckedAnimation uses the end duration whole.
     */
    private static final int DEFAULT_START_ANIM_DURATION = 200;
    private static final int DEFAULT_END_ANIM_DURATION = 200;

    private Paint mTickOrBarPaint;
    private Paint mSquarePaint;
    private OnCheckedChangeListener mListener;
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper,
     * normally the main thread when the view is inflated.
     */
    private Handler mHandler = new Handler();
    /**
     * When false, drawTick and drawShortBar draw nothing whatever the control value, which keeps
     * the tick hidden while the box is still filling.
     */
    private boolean mFlagDrawTickOrBar;
    private boolean mFlagShowRipple;
    private boolean hasInitTickPoints = false;
    private boolean hasInitBarPoints = false;
    private int mWidth;
    private int mHeight;

    private boolean isChecked;
    private boolean isDisabled;
    private boolean isPartialChecked;
    private int mBoxWidth;
    private int mBoxHeight;
    private int mStartAnimDuration;
    int mEndAnimDuration;

    /**
     * Padding read once in init; onLayout and the draw methods use these copies, not the live
     * padding.
     */
    private int mPaddingInsetsStart;
    private int mPaddingInsetsEnd;
    private int mPaddingInsetsTop;
    private int mPaddingInsetsBottom;

    private int mStrokeWidthDP1;
    private int mStrokeWidthDP1P5;
    private int mColorCheckboxSelected;
    private int mColorRippleSelected;
    private int mColorRippleUnSelected;
    private float mRippleAlpha;

    /**
     * Scales the inner rectangle: 1 leaves it inset by mStrokeWidthDP1P5 from the box edge so only
     * a ring shows, and 0 shrinks it to the box center so the border color fills the whole box.
     */
    float mSquareAnimationControlVal;
    /**
     * Fraction of each tick or bar stroke that is drawn, from 0 (nothing) to 1 (full length).
     */
    private float mTickOrBarAnimationControlVal;

    private Point mCenterPoint;

    private Path mTickOrBarLeftPath, mTickOrBarRightPath;
    private Path mSquarePath;

    public DPLCheckBox(Context context) {
        this(context, null);
    }

    public DPLCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DPLCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);

        setupClickListener();
    }

    /**
     * Runs in two halves of mStartAnimDuration. First the square animator moves the control value
     * from 1 to 0 so the inner hole closes into a solid box. Then a runnable posted after the same
     * half starts the tick animator from 0 to 1. With the default 200 ms each half lasts 100 ms;
     * integer division means 201 also gives 100. Any running square animator is cancelled first so
     * two never write the same value.
     */
    synchronized private void checkedAnimation() {
        // Hide the tick during the first half; setChecked has already set this flag to true.
        mFlagDrawTickOrBar = false;

        ValueAnimator squareValueAnimator = ValueAnimator.ofFloat(1, 0f);
        squareValueAnimator.setDuration(mStartAnimDuration / 2);
        squareValueAnimator.setInterpolator(new LinearInterpolator());
        synchronized(this) {
            // Each frame sets mIsDoingAnimation so onDraw keeps the animated value instead of
            // pinning the final one.
            squareValueAnimator.addUpdateListener(animation -> {
                //动画过程中时，不进行onDraw线程中的空矩形绘制
                mIsDoingAnimation = true;
                mSquareAnimationControlVal = (float) animation.getAnimatedValue();
                //刷新
                postInvalidate();
            });
            if (mSquareValueAnimator != null) {
                mSquareValueAnimator.cancel();
            }
            mSquareValueAnimator = squareValueAnimator;
            squareValueAnimator.start();
        }

        // Starts the tick only after the square half has had time to run, so the tick appears on a
        // filled box.
        mHandler.postDelayed(() -> {
            mFlagDrawTickOrBar = true;

            ValueAnimator tickValueAnimator = ValueAnimator.ofFloat(0f, 1);
            tickValueAnimator.setDuration(mStartAnimDuration / 2);
            tickValueAnimator.setInterpolator(new LinearInterpolator());

            synchronized(this) {
                //添加刷新监听
                tickValueAnimator.addUpdateListener(animation -> {

                    mTickOrBarAnimationControlVal = (float) animation.getAnimatedValue();
                    //刷新
                    postInvalidate();
                });
                // Clearing the flag at the end lets later redraws fall back to the fixed values
                // onDraw sets for the state.
                tickValueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsDoingAnimation = false;
                        postInvalidate();
                    }
                });
                tickValueAnimator.start();
            }
        }, mStartAnimDuration / 2);

        //波纹动画
        if (mFlagShowRipple) {
            // Switches the ripple to the selected color once the whole check animation is over.
            mHandler.postDelayed(() -> setBackgroundRipple(mColorRippleSelected), mStartAnimDuration);
        }

        mIsDoingAnimation = false;
    }

    /**
     * Builds a path from the outer rounded box plus the scaled inner rectangle. With the path's
     * even-odd fill the overlap stays empty, so the result is a ring that thickens as
     * mSquareAnimationControlVal falls. For a 40 px box at inset 0 with a 3 px stroke, the inner
     * left is 20 + (3 - 20) * v: 3 at v = 1, 11.5 at v = 0.5, and 20 at v = 0, where the ring
     * becomes a solid box.
     */
    private void drawBorder(Canvas canvas, @ColorInt int color) {

        mSquarePath.reset();

        RectF rect = DPLCheckBox.rect;
        rect.left = mPaddingInsetsStart;
        rect.right = mPaddingInsetsStart + mBoxWidth;
        rect.top = mPaddingInsetsTop;
        rect.bottom = mPaddingInsetsTop + mBoxHeight;

        RectF rectIn = DPLCheckBox.rectIn;
        // Each edge moves linearly between the box center (v = 0) and the box edge inset by
        // mStrokeWidthDP1P5 (v = 1).
        rectIn.left = mPaddingInsetsStart + mBoxWidth / 2.0f + (mStrokeWidthDP1P5 - mBoxWidth / 2.0f) * mSquareAnimationControlVal;
        rectIn.top = mPaddingInsetsTop + mBoxHeight / 2.0f + (mStrokeWidthDP1P5 - mBoxHeight / 2.0f) * mSquareAnimationControlVal;
        rectIn.right = mPaddingInsetsStart + mBoxWidth / 2.0f + (-mStrokeWidthDP1P5 + mBoxWidth / 2.0f) * mSquareAnimationControlVal;
        rectIn.bottom = mPaddingInsetsTop + mBoxHeight / 2.0f + (-mStrokeWidthDP1P5 + mBoxHeight / 2.0f) * mSquareAnimationControlVal;

        mSquarePath.addRoundRect(rect, radii, Path.Direction.CW);
        mSquarePath.addRoundRect(rectIn, radiiIn, Path.Direction.CW);

        mSquarePaint.setColor(color);

        canvas.drawPath(mSquarePath, mSquarePaint);
    }

    /**
     * Paints only the inner rectangle, using the same formula as drawBorder, so the fill shows
     * inside the ring and vanishes as the rectangle collapses to the center.
     */
    private void drawFill(Canvas canvas, @ColorInt int color) {
        mSquarePath.reset();

        RectF rectIn = DPLCheckBox.rectIn;

        rectIn.left = mPaddingInsetsStart + mBoxWidth / 2.0f + (mStrokeWidthDP1P5 - mBoxWidth / 2.0f) * mSquareAnimationControlVal;
        rectIn.top = mPaddingInsetsTop + mBoxHeight / 2.0f + (mStrokeWidthDP1P5 - mBoxHeight / 2.0f) * mSquareAnimationControlVal;
        rectIn.right = mPaddingInsetsStart + mBoxWidth / 2.0f + (-mStrokeWidthDP1P5 + mBoxWidth / 2.0f) * mSquareAnimationControlVal;
        rectIn.bottom = mPaddingInsetsTop + mBoxHeight / 2.0f + (-mStrokeWidthDP1P5 + mBoxHeight / 2.0f) * mSquareAnimationControlVal;

        mSquarePath.addRoundRect(rectIn, radiiIn, Path.Direction.CW);

        mSquarePaint.setColor(color);

        canvas.drawPath(mSquarePath, mSquarePaint);
    }

    /**
     * Draws two strokes from the center bar point out to the left and right points, each scaled by
     * mTickOrBarAnimationControlVal, so the bar grows from the middle. For a 20 px box at zero
     * inset the points are (4,10), (10,10) and (16,10); at 0.5 the strokes reach x = 7 and x = 13.
     */
    private void drawShortBar(Canvas canvas, @ColorInt int color) {

        if (mFlagDrawTickOrBar) {
            mTickOrBarLeftPath.reset();

            mTickOrBarPaint.setColor(color);
            // The bar uses the wider stroke; the tick in drawTick uses the narrower
            // mStrokeWidthDP1.
            mTickOrBarPaint.setStrokeWidth(mStrokeWidthDP1P5);
            mTickOrBarLeftPath.moveTo(mBarPoints[1].x, mBarPoints[1].y);

            mTickOrBarLeftPath.lineTo(
                    mBarPoints[1].x + (mBarPoints[0].x - mBarPoints[1].x) * mTickOrBarAnimationControlVal,
                    mBarPoints[1].y + (mBarPoints[0].y - mBarPoints[1].y) * mTickOrBarAnimationControlVal);
            canvas.drawPath(mTickOrBarLeftPath, mTickOrBarPaint);

            mTickOrBarRightPath.reset();
            mTickOrBarRightPath.moveTo(mBarPoints[1].x, mBarPoints[1].y);

            mTickOrBarRightPath.lineTo(
                    mBarPoints[1].x + (mBarPoints[2].x - mBarPoints[1].x) * mTickOrBarAnimationControlVal,
                    mBarPoints[1].y + (mBarPoints[2].y - mBarPoints[1].y) * mTickOrBarAnimationControlVal);

            canvas.drawPath(mTickOrBarRightPath, mTickOrBarPaint);
        }
    }

    /**
     * Draws the tick as two strokes from the corner point mTickPoints[1] toward the short arm end
     * [0] and the long arm end [2], both scaled by the control value. With a 20 px box at zero
     * inset the points are (5,10), (8,13) and (15,6); at 0.5 the arms end at (6.5,11.5) and
     * (11.5,9.5).
     */
    private void drawTick(Canvas canvas, @ColorInt int color) {
        //只有在控制对勾的布尔值为true时才进行对勾的绘画
        //避免界面刷新时自动绘画对勾，即：onDraw()自动被调用时
        if (mFlagDrawTickOrBar) {
            mTickOrBarLeftPath.reset();

            mTickOrBarPaint.setColor(color);
            mTickOrBarPaint.setStrokeWidth(mStrokeWidthDP1);
            mTickOrBarLeftPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);

            mTickOrBarLeftPath.lineTo(
                    mTickPoints[1].x + (mTickPoints[0].x - mTickPoints[1].x) * mTickOrBarAnimationControlVal,
                    mTickPoints[1].y + (mTickPoints[0].y - mTickPoints[1].y) * mTickOrBarAnimationControlVal);

            canvas.drawPath(mTickOrBarLeftPath, mTickOrBarPaint);

            mTickOrBarRightPath.reset();
            mTickOrBarRightPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);

            mTickOrBarRightPath.lineTo(
                    mTickPoints[1].x + (mTickPoints[2].x - mTickPoints[1].x) * mTickOrBarAnimationControlVal,
                    mTickPoints[1].y + (mTickPoints[2].y - mTickPoints[1].y) * mTickOrBarAnimationControlVal);

            canvas.drawPath(mTickOrBarRightPath, mTickOrBarPaint);
        }
    }

    /**
     * Reads attributes first, because the initial ripple and control values below depend on the
     * checked, partial and ripple flags that obtainDefStyle sets.
     */
    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        obtainDefStyle(context, attrs, defStyleAttr);

        //初始化Paint()
        mTickOrBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickOrBarPaint.setStyle(Paint.Style.STROKE);
        // Square caps extend each stroke end by half the stroke width, so the two tick arms
        // overlap at their shared corner point.
        mTickOrBarPaint.setStrokeCap(Paint.Cap.SQUARE);
        mSquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSquarePaint.setStyle(Paint.Style.FILL);

        mCenterPoint = new Point();

        mTickPoints = new Point[3];
        mBarPoints = new Point[3];

        for (int i = 0; i < 3; i++) {
            mTickPoints[i] = new Point();
            mBarPoints[i] = new Point();
        }

        //初始化path
        mTickOrBarLeftPath = new Path();
        mTickOrBarRightPath = new Path();

        mSquarePath = new Path();
        // Even-odd filling makes the inner rectangle in drawBorder cut a hole in the outer one
        // instead of filling over it.
        mSquarePath.setFillType(Path.FillType.EVEN_ODD);

        mStrokeWidthDP1 = ScreenUtils.dp2px( 1.0f);
        mStrokeWidthDP1P5 = ScreenUtils.dp2px( 1.5f);

        //ripple样式
        if (mFlagShowRipple) {
            setBackgroundRipple(isChecked() || isPartialChecked() ?
                    mColorRippleSelected : mColorRippleUnSelected);
        }

        //初始状态下
        mTickOrBarAnimationControlVal = isChecked() || isPartialChecked() ? 1.0f : 0.0f;
        // Starting control values match the XML state, so a view inflated as checked or partial
        // shows its final look without animating.
        mSquareAnimationControlVal = isChecked() || isPartialChecked() ? 0.0f : 1.0f;

        // The padding is copied here once; later padding changes are not seen by onLayout or the
        // draw methods.
        mPaddingInsetsStart = getPaddingStart();
        mPaddingInsetsTop = getPaddingTop();
        mPaddingInsetsEnd = getPaddingEnd();
        mPaddingInsetsBottom = getPaddingBottom();
        setPadding(mPaddingInsetsStart, mPaddingInsetsTop, mPaddingInsetsEnd, mPaddingInsetsBottom);
    }

    /**
     * Set by animator frames and cleared when an animation ends; while true, onDraw leaves the
     * control values as the animator last set them.
     */
    boolean mIsDoingAnimation;

    /**
     * The square animator currently running, kept so that a new check or uncheck animation can
     * cancel it.
     */
    private ValueAnimator mSquareValueAnimator;

    /**
     * Replaces the background with a ripple that has no content or mask; its color is built from
     * the given color and mRippleAlpha by ColorUtil.getColorWithAlpha.
     */
    private void setBackgroundRipple(@ColorInt int color) {
        setBackground(new RippleDrawable(ColorStateList.valueOf(
                ColorUtil.getColorWithAlpha(mRippleAlpha, color)), null, null));
    }

    private void setupClickListener() {
        // 处理选中状态
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a disabled box leave the state alone.
                if (!isDisabled) {
                    toggle();
                }
            }
        });
    }

    /**
     * Hides the tick at once and posts a runnable that animates the square value from 0 to 1 over
     * mEndAnimDuration, reopening the inner hole until only the ring is left. The ripple color
     * switches back after the same duration.
     */
    synchronized private void unCheckedAnimation() {
        mFlagDrawTickOrBar = false;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ValueAnimator squareValueAnimator = ValueAnimator.ofFloat(0, 1);
                squareValueAnimator.setDuration(mEndAnimDuration);
                squareValueAnimator.addUpdateListener(animation -> {
                    synchronized (this) {
                    mIsDoingAnimation = true;
                    mSquareAnimationControlVal = (float) (animation.getAnimatedValue());
                    //不断更新View，使得画面流畅
                    postInvalidate();
                    }
                });
                squareValueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsDoingAnimation = false;
                        postInvalidate();
                    }
                });
                // Cancels a check animation that is still shrinking the square, so it does not
                // overwrite this animation's values.
                if (mSquareValueAnimator != null) {
                    mSquareValueAnimator.cancel();
                }
                mSquareValueAnimator = squareValueAnimator;
                squareValueAnimator.start();
            }
        });


        // ripple animation
        if (mFlagShowRipple) {
            mHandler.postDelayed(() -> setBackgroundRipple(mColorRippleUnSelected), mEndAnimDuration);
        }

        mIsDoingAnimation = false;

    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public boolean isPartialChecked() {
        return isPartialChecked;
    }

    /**
     * Reads the DPLCheckBox attributes into fields, falling back to the defaults above; the
     * checkbox color falls back to the ripple default. The typed array is recycled in finally even
     * when a read throws.
     */
    public void obtainDefStyle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        //自定义属性值
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DPLCheckBox, defStyleAttr, 0);
        try {
            //设置勾选状态，由XML文件中的参数定义
            isChecked = typedArray.getBoolean(R.styleable.DPLCheckBox_checked, false);
            isDisabled = typedArray.getBoolean(R.styleable.DPLCheckBox_disabled, false);
            // A disabled box is also set not enabled, matching what setDisabled does later.
            if (isDisabled) {
                setEnabled(!isDisabled);
            }
            isPartialChecked = typedArray.getBoolean(R.styleable.DPLCheckBox_partialChecked, false);

            // Pixel sizes from XML are used as given; only the dp defaults go through
            // ScreenUtils.dp2px.
            mBoxWidth = typedArray.getDimensionPixelSize(R.styleable.DPLCheckBox_checkBoxWidth, ScreenUtils.dp2px(DEFAULT_CHECKBOX_WIDTH));
            mBoxHeight = typedArray.getDimensionPixelSize(R.styleable.DPLCheckBox_checkBoxHeight, ScreenUtils.dp2px(DEFAULT_CHECKBOX_HEIGHT));

            //颜色
            mColorCheckboxSelected = typedArray.getColor(R.styleable.DPLCheckBox_colorCheckboxSelected,
                    COLOR_RIPPLE_SELECTED);
            mColorRippleSelected = typedArray.getColor(R.styleable.DPLCheckBox_colorRippleSelected,
                    COLOR_RIPPLE_SELECTED);
            mColorRippleUnSelected = typedArray.getColor(R.styleable.DPLCheckBox_colorRippleUnSelected,
                    COLOR_RIPPLE_UNSELECTED);

            mStartAnimDuration = typedArray.getInt(R.styleable.DPLCheckBox_startAnimDuration, DEFAULT_START_ANIM_DURATION);
            mEndAnimDuration = typedArray.getInt(R.styleable.DPLCheckBox_endAnimDuration, DEFAULT_END_ANIM_DURATION);

            mRippleAlpha = typedArray.getFloat(R.styleable.DPLCheckBox_rippleAlpha, ALPHA_RIPPLE);

            // Ripples are on unless showRipple is set to false.
            mFlagShowRipple = typedArray.getBoolean(R.styleable.DPLCheckBox_showRipple, true);

        } finally {
            typedArray.recycle();
        }

    }

    /**
     * Chooses one of five looks from the disabled, partial and checked flags. Any other
     * combination takes the final unchecked branch, such as disabled while partially checked, or
     * checked and partial both set from XML. When no animation is running, each branch pins the
     * control values to the state's final look, so an ordinary redraw never shows a half-drawn
     * tick or ring.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Checked
        if(!isDisabled() && !isPartialChecked() && isChecked()) {
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 0;
                mTickOrBarAnimationControlVal = 1;
                mFlagDrawTickOrBar = true;
            }

            drawBorder(canvas, mColorCheckboxSelected);
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.S1_1));
            drawTick(canvas, ContextCompat.getColor(getContext(), R.color.S1_1));
        } else //Disabled Checked
        if(isDisabled() && !isPartialChecked() && isChecked()) {
            if (!mIsDoingAnimation) {
                // Disabled checked keeps the inner rectangle at full size, so a ring in the border
                // color surrounds the fill and the tick sits on top.
                mSquareAnimationControlVal = 1;
                mTickOrBarAnimationControlVal = 1;
                mFlagDrawTickOrBar = true;
            }

            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.L1_1));
            drawFill(canvas, ContextCompat.getColor(getContext(),R.color.S1_2) );
            drawTick(canvas, ContextCompat.getColor(getContext(), R.color.L1_1));
        } else //Disabled UnChecked
        if(isDisabled() && !isPartialChecked() && !isChecked()) {
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 1;
            }

            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.L1_1));
            drawFill(canvas, ContextCompat.getColor(getContext(),R.color.S1_2));
        } else //Partial Checked
        if(!isDisabled() && isPartialChecked() && !isChecked()) {
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 0;
                mTickOrBarAnimationControlVal = 1;
                mFlagDrawTickOrBar = true;
            }

            drawBorder(canvas, mColorCheckboxSelected);
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.S1_1));
            // Partial uses the same filled box as checked but draws the bar instead of the tick.
            drawShortBar(canvas, ContextCompat.getColor(getContext(), R.color.S1_1));
        } else
        ///UnChecked
        {
            if (!mIsDoingAnimation) {
                // Only the square value is pinned, because this branch never draws the tick.
                mSquareAnimationControlVal = 1;
            }
            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.L1_1));
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.S1_1));
        }
    }


    /**
     * Recomputes the tick and bar points on every layout from the box size and the padding saved
     * in init. The center point is the middle of the measured view, not of the box.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        mCenterPoint.x = getMeasuredWidth() / 2;
        mCenterPoint.y = getMeasuredHeight() / 2;

        // A square box places the tick on a 20-unit grid of its own size; for a 20 px box with no
        // inset that gives (5,10), (8,13) and (15,6).
        if (mBoxWidth == mBoxHeight) {
            //六个关键坐标点位选择(mTickPoints)
            mTickPoints[0].x = Math.round(mBoxWidth / 20.0f * 5 + mPaddingInsetsStart);
            mTickPoints[0].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);
            mTickPoints[1].x = Math.round(mBoxWidth / 20.0f * 8 + mPaddingInsetsStart);
            mTickPoints[1].y = Math.round(mBoxHeight / 20.0f * 13 + mPaddingInsetsTop);
            mTickPoints[2].x = Math.round(mBoxWidth / 20.0f * 15 + mPaddingInsetsStart);
            mTickPoints[2].y = Math.round(mBoxHeight / 20.0f * 6 + mPaddingInsetsTop);
        } else {

            // A non-square box scales the tick by its shorter side and centers it in the box. For
            // a 40 by 20 box, offSet is 20 and the points are (15,10), (18,13) and (25,6).
            int offSet = Math.min(mBoxWidth, mBoxHeight);

            mTickPoints[0].x = Math.round(mBoxWidth / 2.0f - offSet / 20.0f * 5 + mPaddingInsetsStart);
            mTickPoints[0].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);
            mTickPoints[1].x = Math.round(mBoxWidth / 2.0f - offSet / 20.0f * 2 + mPaddingInsetsStart);
            mTickPoints[1].y = Math.round(mBoxHeight / 2.0f + offSet / 20.0f * 3 + mPaddingInsetsTop);
            mTickPoints[2].x = Math.round(mBoxWidth / 2.0f + offSet / 20.0f * 5 + mPaddingInsetsStart);
            mTickPoints[2].y = Math.round(mBoxHeight / 2.0f - offSet / 20.0f * 4 + mPaddingInsetsTop);
        }

        //六个关键坐标点位选择(mBarPoints)
        mBarPoints[0].x = Math.round(mBoxWidth / 20.0f * 4 + mPaddingInsetsStart);
        // The bar runs at mid-height from 4/20 to 16/20 of the box width, with index 1 at the
        // exact center.
        mBarPoints[0].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);
        mBarPoints[1].x = Math.round(mBoxWidth / 2.0f + mPaddingInsetsStart);
        mBarPoints[1].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);
        mBarPoints[2].x = Math.round(mBoxWidth / 20.0f * 16 + mPaddingInsetsStart);
        mBarPoints[2].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);
    }

    /**
     * Only a WRAP_CONTENT dimension is replaced, using the box size plus the current padding;
     * other dimensions keep what super.onMeasure chose. For a 60 px box with 8 px padding on each
     * side, a wrapped width is 76 px.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = mBoxWidth + getPaddingStart() + getPaddingEnd();
        int height = mBoxHeight + getPaddingTop() + getPaddingBottom();

        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(width, height);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(width, heightSize);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, height);
        }
    }

    /**
     * Requests a new layout so onLayout recomputes the points for the new size, then a redraw.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        hasInitTickPoints = false;
        hasInitBarPoints = false;

        requestLayout();
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * Changes only the look and the enabled flag. The listener is not called, and the checked and
     * partial flags stay as they were.
     */
    public void setDisabled(boolean disabled) {
        if (isDisabled != disabled) {
            isDisabled = disabled;

            setEnabled(!disabled);

            invalidate();
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void setPartialChecked(boolean partialChecked) {
        setPartialChecked(partialChecked, true);
    }

    /**
     * From the partial state isChecked is false, so a toggle checks the box, and setChecked clears
     * the partial flag.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked);
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls neither animate nor notify.
     * Checking clears the partial flag without calling onPartialCheckedChanged. The control values
     * are set to the final look first. When animate is true, the animation then overrides them
     * frame by frame; when false, the next redraw shows the final look directly. The listener is
     * called once the animation is started or posted, without waiting for it to end.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (checked != isChecked) {
            isChecked = checked;

            if (isChecked) {
                isPartialChecked = false;
            }

            mTickOrBarAnimationControlVal = (isChecked() ? 1.0f : 0.0f);
            mSquareAnimationControlVal = (!isChecked() ? 1.0f : 0.0f);
            mFlagDrawTickOrBar = isChecked();

            if (animate) {
                if (checked) {
                    checkedAnimation();
                } else {
                    unCheckedAnimation();
                }
            }

            if (mListener != null) {
                mListener.onCheckedChanged(DPLCheckBox.this, isChecked);
            }
        }
    }

    /**
     * Mirrors setChecked: turning partial on clears isChecked without calling onCheckedChanged,
     * and turning it off plays the uncheck animation. onDraw's partial branch draws the bar, and
     * the tick half of checkedAnimation drives it through the shared control value.
     */
    public void setPartialChecked(boolean partialChecked, boolean animate) {
        if (isPartialChecked != partialChecked) {
            isPartialChecked = partialChecked;

            if (isPartialChecked) {
                isChecked = false;
            }

            mTickOrBarAnimationControlVal = (isChecked() || isPartialChecked() ? 1.0f : 0.0f);
            mSquareAnimationControlVal = (isChecked() || isPartialChecked() ? 0.0f : 1.0f);
            mFlagDrawTickOrBar = isPartialChecked();

            if (animate) {
                if (partialChecked) {
                    checkedAnimation();
                } else {
                    unCheckedAnimation();
                }
            }

            if (mListener != null) {
                mListener.onPartialCheckedChanged(DPLCheckBox.this, isPartialChecked);
            }
        }
    }

    /**
     * Called from setChecked and setPartialChecked on the calling thread, and only when the
     * matching flag actually changes.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(DPLCheckBox checkBox, boolean isChecked);

        void onPartialCheckedChanged(DPLCheckBox checkBox, boolean isPartialChecked);
    }
}
