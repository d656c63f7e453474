/*
 * Draws an on/off switch: a rounded track, a sliding circular thumb with a soft shadow ring, and,
 * when on, a two-stroke tick. It implements Checkable, so every state change goes through
 * setChecked. Sizes and colours are read from XML attributes in obtainDefStyle before init builds
 * the paints and paths, and onLayout places the tick points once. onDraw and the animators share
 * two float fields, the thumb position and the tick progress, each from 0 to 1. setChecked snaps
 * them to the end state, cancels running work, then either starts an animation that rewrites them
 * each frame or just redraws.
 */
package com.galnetra.android.toggle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.graphics.WeakHandler;
import com.alibaba.intl.android.header.utils.ColorUtil;
import com.alibaba.intl.android.header.utils.ScreenUtils;

import unnamed.ColorHelper;

public class AccioDPLSwitch extends View implements Checkable {

    /**
     * Default sizes are computed once by ScreenUtils.dp2px when the class loads, not per instance.
     */
    private static final int DEFAULT_WIDTH = ScreenUtils.dp2px(51f);
    private static final int DEFAULT_HEIGHT = ScreenUtils.dp2px(31f);
    private static final int DEFAULT_RADIUS = ScreenUtils.dp2px(13.5F);
    /**
     * The on duration is split in two halves, thumb then tick; the off duration drives the thumb
     * slide alone.
     */
    private static final int DEFAULT_ON_ANIM_DURATION = 200;
    private static final int DEFAULT_OFF_ANIM_DURATION = 200;
    private static final int DEFAULT_PADDING_VERTICAL = ScreenUtils.dp2px(0f);

    /**
     * Each switch keeps the sizes read from its own XML attributes.
     */
    private int mRectWidth = DEFAULT_WIDTH;
    private int mRectHeight = DEFAULT_HEIGHT;
    /**
     * Recomputed from mRectHeight in obtainDefStyle. It is the thumb's x at the left end and its y
     * centre above the padding.
     */
    private int mRectHalfHeight = DEFAULT_HEIGHT / 2;
    /**
     * Filled at construction from the default height, before the XML sizes are read, so they do
     * not reach these corner radii.
     */
    private final float[] radii = {
            mRectHalfHeight, mRectHalfHeight,
            mRectHalfHeight, mRectHalfHeight,
            mRectHalfHeight, mRectHalfHeight,
            mRectHalfHeight, mRectHalfHeight};
    /**
     * The thumb radius is independent of the track height and also scales the tick points in
     * onLayout.
     */
    private int mRadius = DEFAULT_RADIUS;
    /**
     * These are static, so every switch shares them. They shift the tick points computed in
     * onLayout.
     */
    private static int mTickOffsetX = ScreenUtils.dp2px(22f);
    private static int mTickOffsetY = ScreenUtils.dp2px(2f);
    private RectF mRect;
    private Paint mRectPaint;
    private Paint mTickPaint;
    private Path mRectPath;
    private Path mCirclePath;
    /**
     * While this is true, onDraw leaves the progress values alone. When it is false, onDraw forces
     * them to the end state.
     */
    private boolean mIsDoingAnimation;
    private Point mCircleCenter;
    private Paint mCirclePaint;
    private Paint mShadowPaint;
    private Path mShadowPath;

    private int mPaddingV = DEFAULT_PADDING_VERTICAL;

    /**
     * true if the switch is turned on.
     */
    private boolean isChecked;
    private boolean isDisabled;
    private OnCheckedChangeListener mListener;
    /**
     * Thumb position, from 0 at the left end to 1 at the right end, read by drawCircle.
     */
    private float mCircleAnimationControlVal;
    private int mSwitchOnAnimDuration = DEFAULT_ON_ANIM_DURATION;
    private int mSwitchOffAnimDuration = DEFAULT_OFF_ANIM_DURATION;
    private WeakHandler mHandler; //Handler for animation of circle and tick

    private @ColorInt
    int mSwitchColor;
    private @ColorInt
    int mSwitchCircleColor;
    private @ColorInt
    int mSwitchColorDisable;
    private @ColorInt
    int mSwitchCircleColorDisable;
    private int mTickStrokeWidth;
    private Path mTickLeftPath;
    private Path mTickRightPath;
    private @ColorInt
    int mSwitchTickleColor;
    private @ColorInt
    int mSwitchTickleColorDisable;
    private Point mTickPoints[];
    /**
     * Hides the tick while the thumb moves. It becomes true when the tick animator starts or when
     * pending tick work is dropped.
     */
    private boolean mFlagDrawTick;
    /**
     * Makes onLayout compute the tick points only on the first layout pass.
     */
    private boolean hasInitializeTickPoint = false;
    /**
     * When true, onDraw never draws the tick.
     */
    private boolean noTickle;

    public AccioDPLSwitch(Context context) {
        this(context, null);
    }

    public AccioDPLSwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccioDPLSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both full constructors end here; the one- and two-argument ones chain in with
        // defStyleAttr 0.
        init(context, attrs, defStyleAttr);

    }

    public AccioDPLSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);

    }

    /**
     * Recomputes the thumb centre on every draw, so x moves linearly from mRectHalfHeight to
     * mRectWidth - mRectHalfHeight. With width 102 px and height 62 px, progress 0 gives x 31 and
     * progress 1 gives 40 + 31 = 71. The thumb therefore sits centred in each rounded end.
     */
    private void drawCircle(Canvas canvas, int color) {
        mCirclePath.reset();
        mCircleCenter.x = (int) (mCircleAnimationControlVal * (mRectWidth - mRectHeight) + mRectHalfHeight);
        mCircleCenter.y = mRectHalfHeight + mPaddingV;
        mCirclePath.addCircle(mCircleCenter.x, mCircleCenter.y, mRadius, Path.Direction.CW);
        mCirclePaint.setColor(color);

        // With EVEN_ODD filling, the second circle cuts out the inside of the first, leaving a
        // ring mPaddingV wide around the thumb that the blur softens. The shadow is painted first,
        // so the thumb covers any blur that spreads inward.
        mShadowPath.reset();
        mShadowPath.addCircle(mCircleCenter.x, mCircleCenter.y, mRadius + mPaddingV, Path.Direction.CW);
        mShadowPath.addCircle(mCircleCenter.x, mCircleCenter.y, mRadius, Path.Direction.CW);

        canvas.drawPath(mShadowPath, mShadowPaint);
        canvas.drawPath(mCirclePath, mCirclePaint);
    }

    /**
     * Rebuilds the track path from mRect and the fixed radii on every draw; only the colour
     * differs between states.
     */
    private void drawRect(Canvas canvas, int color) {
        mRectPath.reset();
        mRectPath.addRoundRect(mRect, radii, Path.Direction.CW);
        mRectPaint.setColor(color);
        canvas.drawPath(mRectPath, mRectPaint);
    }

    /**
     * Draws both arms outward from the vertex mTickPoints[1], toward points 0 and 2, each scaled
     * by mTickAnimationControlVal. With vertex x 30, point 0 x 20 and progress 0.5, the left arm
     * ends at x 25, which is half its full length.
     */
    private void drawTick(Canvas canvas, int color){
        if (mFlagDrawTick) {
            mTickLeftPath.reset();
            mTickLeftPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
            mTickLeftPath.lineTo(
                    (mTickPoints[0].x - mTickPoints[1].x) * mTickAnimationControlVal + mTickPoints[1].x,
                    (mTickPoints[0].y - mTickPoints[1].y) * mTickAnimationControlVal + mTickPoints[1].y);

            mTickRightPath.reset();
            mTickRightPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
            mTickRightPath.lineTo(
                    (mTickPoints[2].x - mTickPoints[1].x) * mTickAnimationControlVal + mTickPoints[1].x,
                    (mTickPoints[2].y - mTickPoints[1].y) * mTickAnimationControlVal + mTickPoints[1].y);

            mTickPaint.setColor(color);
            canvas.drawPath(mTickLeftPath, mTickPaint);
            canvas.drawPath(mTickRightPath, mTickPaint);
        }
    }

    /**
     * Tick progress from 0 to 1. It is package-private so TickAnimationListener can write it on
     * each animation frame.
     */
    float mTickAnimationControlVal;

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Must run first, because the track rectangle below is built from the sizes and padding it
        // reads.
        obtainDefStyle(context, attrs, defStyleAttr);
        //rect init
        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectPaint.setStyle(Paint.Style.FILL);
        // The track spans the full width and is pushed down by the vertical padding, matching the
        // size reported in onMeasure.
        mRect = new RectF();
        mRect.left = 0f;
        mRect.top = mPaddingV;
        mRect.right = mRectWidth;
        mRect.bottom = mRectHeight + mPaddingV;
        mRectPath = new Path();
        //circle init
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCircleCenter = new Point();
        mCirclePath = new Path();
        //tick init
        mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.SQUARE);
        mTickStrokeWidth = ScreenUtils.dp2px(1f);
        mTickPaint.setStrokeWidth(mTickStrokeWidth);
        mTickLeftPath = new Path();
        mTickRightPath = new Path();
        // Holds the end of one arm, the shared vertex, and the end of the other arm; onLayout
        // fills them in.
        mTickPoints = new Point[3];
        for (int i = 0; i < mTickPoints.length; i++) {
            mTickPoints[i] = new Point();
        }
        mTickLeftPath = new Path();
        mTickRightPath = new Path();

        //shadow init
        mShadowPath = new Path();
        mShadowPath.setFillType(Path.FillType.EVEN_ODD);
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at 12% alpha, passed through ColorHelper.adjustColor like the default colours.
        mShadowPaint.setColor(ColorUtil.getColorWithAlpha(0.12f, ColorHelper.adjustColor(Color.parseColor("#000000"))));
        mShadowPaint.setMaskFilter(new BlurMaskFilter(ScreenUtils.dp2px(2f), BlurMaskFilter.Blur.NORMAL));

        // Copies mPaddingV into the View padding; onMeasure adds the same amount above and below
        // the track.
        setPadding(0, mPaddingV, 0, mPaddingV);
    }

    /**
     * Each attribute falls back to its default when absent. The TypedArray is recycled in finally
     * even if a read throws.
     */
    private void obtainDefStyle(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AccioDPLSwitch, defStyle, 0);
        try {
            mRectWidth = ta.getDimensionPixelSize(R.styleable.AccioDPLSwitch_switchWidth, DEFAULT_WIDTH);
            mRectHeight = ta.getDimensionPixelSize(R.styleable.AccioDPLSwitch_switchHeight, DEFAULT_HEIGHT);
            mRadius = ta.getDimensionPixelSize(R.styleable.AccioDPLSwitch_switchRadius, DEFAULT_RADIUS);
            // Derived after the height is read, so the thumb centre follows the XML height.
            mRectHalfHeight = mRectHeight / 2;
            isChecked = ta.getBoolean(R.styleable.AccioDPLSwitch_switchChecked, false);
            isDisabled = ta.getBoolean(R.styleable.AccioDPLSwitch_switchDisabled, false);
            noTickle = ta.getBoolean(R.styleable.AccioDPLSwitch_noTickle, false);
            mSwitchColor = ta.getColor(R.styleable.AccioDPLSwitch_switchColor, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.S1_3)));
            mSwitchCircleColor = ta.getColor(R.styleable.AccioDPLSwitch_switchCircleColor, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.S1_1)));
            mSwitchTickleColor = ta.getColor(R.styleable.AccioDPLSwitch_switchTickleColor, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.S1_3)));
            mSwitchColorDisable = ta.getColor(R.styleable.AccioDPLSwitch_switchDisabledColor, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.L1_1)));
            mSwitchCircleColorDisable = ta.getColor(R.styleable.AccioDPLSwitch_switchDisabledCircleColor, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.S1_2)));
            mSwitchTickleColorDisable = ta.getColor(R.styleable.AccioDPLSwitch_switchDisabledTickleColor, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.S1_3)));
        } finally {
            ta.recycle();
        }
    }


    /**
     * Skipped when the view is not visible; setChecked has already set the progress to 0, so the
     * next draw shows the thumb at the left. Otherwise the thumb slides linearly from 1 to 0 over
     * the full off duration. Each frame stores the value and posts a redraw.
     */
    private void switchOffAnimation() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        // The tick is hidden as soon as the slide starts.
        mFlagDrawTick = false;
        mAnimatorCircle = ValueAnimator.ofFloat(1, 0);
        mAnimatorCircle.setDuration(mSwitchOffAnimDuration);
        mAnimatorCircle.setInterpolator(new LinearInterpolator());
        synchronized(this) {
            mAnimatorCircle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mIsDoingAnimation = true;
                    mCircleAnimationControlVal = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            mAnimatorCircle.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsDoingAnimation = false;
                }
            });
            mAnimatorCircle.start();
        }
    }

    /**
     * Runs in two halves of mSwitchOnAnimDuration: the thumb slides from 0 to 1 over the first
     * half, then a delayed task grows the tick over the second. With 200 ms, each phase lasts 100
     * ms, so the tick appears once the thumb has arrived. Nothing runs when the view is not
     * visible.
     */
    private void switchOnAnimation() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        mFlagDrawTick = false;
        mAnimatorCircle = ValueAnimator.ofFloat(0, 1);
        mAnimatorCircle.setDuration(mSwitchOnAnimDuration / 2);
        mAnimatorCircle.setInterpolator(new LinearInterpolator());

        synchronized (this) {
            mAnimatorCircle.addUpdateListener(animation -> {
                mIsDoingAnimation = true;
                mCircleAnimationControlVal = (float) animation.getAnimatedValue();
                postInvalidate();
            });
            mAnimatorCircle.start();
        }
        // The handler is kept so visibility and state changes can drop the pending tick start.
        mHandler = new WeakHandler();
        mHandler.postDelayed(() -> {
            mFlagDrawTick = true;
            mAnimatorTick = ValueAnimator.ofFloat(0, 1);
            mAnimatorTick.setDuration(mSwitchOnAnimDuration / 2);
            mAnimatorTick.setInterpolator(new LinearInterpolator());
            synchronized (this) {
                // TickAnimationListener writes mTickAnimationControlVal on each frame and posts a
                // redraw.
                mAnimatorTick.addUpdateListener(new TickAnimationListener(this));
                mAnimatorTick.start();
            }
        }, mSwitchOnAnimDuration / 2);
        mIsDoingAnimation = false;
    }

    private ValueAnimator mAnimatorCircle;
    private ValueAnimator mAnimatorTick;

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    /**
     * When no animator is active, the progress values are forced to the end state of isChecked, so
     * a redraw after a skipped or finished animation still shows the right picture. The checked
     * branch uses the configured colours and may draw the tick. The unchecked branch reads fixed
     * colour resources, halves the thumb alpha when disabled, and never draws the tick.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            if (!mIsDoingAnimation) {
                mCircleAnimationControlVal = 1f;
                mTickAnimationControlVal = 1f;
                mFlagDrawTick = true;
            }
            drawRect(canvas, isDisabled() ? mSwitchColorDisable : mSwitchColor);
            drawCircle(canvas, isDisabled() ? mSwitchCircleColorDisable : mSwitchCircleColor);
            if (!noTickle) {
                drawTick(canvas, mSwitchTickleColor);
            }
        } else {
            if (!mIsDoingAnimation) {
                mCircleAnimationControlVal = (float) 0;
            }
            drawRect(canvas, ColorHelper.adjustColor(ContextCompat.getColor(getContext(), isDisabled() ? R.color.L1_1 : R.color.S1_2)));
            int color = ColorHelper.adjustColor(ContextCompat.getColor(getContext(), R.color.S1_1));
            drawCircle(canvas, isDisabled() ? ColorUtil.getColorWithAlpha(0.5f, color) : color);
        }
    }

    /**
     * Tick coordinates depend only on mRadius, the static offsets and mPaddingV, all set during
     * construction. They are therefore computed on the first layout and reused.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!hasInitializeTickPoint){
            mTickPoints[0].x = Math.round(9f * mRadius * 2 / 28 + mTickOffsetX);
            mTickPoints[0].y = Math.round((float) mRadius + mTickOffsetY + mPaddingV);
            mTickPoints[1].x = Math.round(12f * mRadius * 2 / 27 + mTickOffsetX);
            mTickPoints[1].y = Math.round(17f * mRadius * 2 / 27 + mTickOffsetY + mPaddingV);
            mTickPoints[2].x = Math.round(19f * mRadius * 2 / 27 + mTickOffsetX);
            mTickPoints[2].y = Math.round(10f * mRadius * 2 / 27 + mTickOffsetY + mPaddingV);
            hasInitializeTickPoint = true;
        }
    }

    /**
     * The parent's measure specs do not affect the final size: the view reports the track width,
     * and the track height plus the padding above and below.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mRectWidth, mRectHeight + mPaddingV * 2);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Cancels the pending tick start so it cannot begin while the view is hidden; the tick is
        // then drawn whole.
        if (!isVisible) {
            clearAnimation();
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
                mFlagDrawTick = true;
            }
        }
    }

    /**
     * Repeats the clean-up in onVisibilityAggregated; it runs when this view or an ancestor
     * changes visibility.
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            clearAnimation();
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
                mFlagDrawTick = true;
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.setChecked(checked, true);
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls neither animate nor notify.
     * Otherwise the progress values jump to the new end state first, so a skipped animation
     * (animate false, or the view hidden) still draws the final state. The listener is told after
     * the animation has started or the redraw was requested.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (checked != isChecked) {
            isChecked = checked;
            if (isChecked()) {
                mCircleAnimationControlVal = 1;
                mTickAnimationControlVal = 1;
            } else {
                mCircleAnimationControlVal = 0;
                mTickAnimationControlVal = 0;
            }
            // The thumb animation, pending tick start and tick animation of an earlier change stop
            // here, so they cannot move the thumb or tick away from the new state.
            if (mAnimatorCircle != null) {
                mAnimatorCircle.cancel();
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
                mFlagDrawTick = true;
            }
            if (mAnimatorTick != null) {
                mAnimatorTick.cancel();
            }
            if (animate) {
                if (checked) {
                    switchOnAnimation();
                } else {
                    switchOffAnimation();
                }
            } else {
                invalidate();
            }
            if (mListener != null) {
                mListener.onCheckedChanged(this, isChecked);
            }
        }
    }

    /**
     * Keeps the View enabled and clickable flags in step with the disabled flag; onDraw reads
     * isDisabled() to choose colours.
     */
    public void setDisabled(boolean disabled) {
        if (disabled != isDisabled) {
            isDisabled = disabled;
            setEnabled(!disabled);
            setClickable(!disabled);
        }
    }


    public void setOnCheckedChangedListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * Flips the state with animation through the one-argument setChecked.
     */
    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Called synchronously from setChecked after each real state change, with the new value.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(AccioDPLSwitch view, boolean checked);
    }

}
