/*
 * Draws a fixed-size toggle switch entirely on a Canvas: a rounded track, a knob with a blurred
 * one-dp shadow ring, and, when checked, a two-stroke tick. setChecked stores the new state,
 * cancels the previous change's animations and either redraws at once or starts an animation.
 * Turning off slides the knob from 1 to 0. Turning on slides it over half the duration and then,
 * through a delayed WeakHandler post, grows the tick over the other half. onDraw reads the two
 * control values and snaps them to their end values whenever mIsDoingAnimation is false. Sizes and
 * tick geometry are static, so measurement ignores the layout's specs.
 */
package com.alibaba.intl.android.toggle;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.graphics.WeakHandler;
import com.alibaba.intl.android.header.utils.ColorUtil;
import com.alibaba.intl.android.header.utils.ScreenUtils;

/**
 * 1. 默认状态是关闭的
 * 2. 默认宽度51dp，高度31dp，上下各有1dp的padding。
 * 3. 对外提供了 {@link #setChecked(boolean)     setChecked} -> {@link #onDraw(Canvas)      onDraw}方法，如果有需求，可以后台修改状态初始化
 * 4. 建议在外部对Switch进行轻微防抖，因为开关动画切换的时间是200ms。
 *
 *
 */

public class DPLSwitch extends View implements Checkable {


    private static final int DEFAULT_ON_ANIM_DURATION = 200;
    private static final int DEFAULT_OFF_ANIM_DURATION = 200;
    /**
     * Used both as the track's corner radius and as the knob centre's resting x and y offset.
     */
    private static final int DP15P5 = ScreenUtils.dp2px(15.5f);
    /**
     * Eight values as x/y radius pairs for the four corners, the form Path.addRoundRect takes.
     */
    private static final float[] radii = new float[]{DP15P5, DP15P5, DP15P5, DP15P5, DP15P5, DP15P5, DP15P5, DP15P5};
    // 默认宽度视图宽度51dp
    private static final int DEFAULT_WIDTH = ScreenUtils.dp2px(51);
    // 默认高度视图高度31dp
    private static final int DEFAULT_HEIGHT = ScreenUtils.dp2px(31);
    // 小圆的半径 13.5dp
    private static final int DEFAULT_RADIUS = ScreenUtils.dp2px(13.5f);
    // 垂直方向的padding默认为1dp
    private static final int DEFAULT_PADDING_VERTICAL = ScreenUtils.dp2px(1);
    // view的宽高和半径
    private static int mRectWidth = DEFAULT_WIDTH;
    /**
     * These sizes are static and shared by every instance; mRect, onMeasure and the tick points
     * are derived from them.
     */
    private static int mRectHeight = DEFAULT_HEIGHT;
    private static int mRadius = DEFAULT_RADIUS;
    /**
     * Computed once at class load from mRadius, so changing mRadius later would not update it.
     */
    private static int mDiameter = mRadius * 2;
    private static int mTickOffsetX = ScreenUtils.dp2px(22);
    private static int mTickOffsetY = ScreenUtils.dp2px(2);
    // Views
    // 背景板
    private Paint mRectPaint;
    private RectF mRect;
    private Path mRectPath;
    // 可动小圆
    private Paint mShadowPaint;
    private Path mShadowPath;

    private Paint mCirclePaint;
    private Point mCircleCenter;
    private Path mCirclePath;
    /**
     * Fraction, 0 to 1, of each tick arm drawn from the shared vertex.
     */
    float mTickAnimationControlVal;
    // 👌
    private Paint mTickPaint;
    private int mTickStrokeWidth;
    private Point[] mTickPoints;
    private Path mTickLeftPath;
    private Path mTickRightPath;
    private boolean hasInitializeTickPoint = false;
    // 状态相关
    private boolean isChecked;
    private boolean isDisabled;
    // Listener
    private OnCheckedChangeListener mListener;
    // 辅助
    // 小圆位移动画控制变量
    private float mCircleAnimationControlVal;
    // Helper
    private ValueAnimator mAnimatorCircle;
    private ValueAnimator mAnimatorTick;
    /**
     * drawTick draws nothing while this is false; on animations clear it until the delayed tick
     * start sets it.
     */
    private boolean mFlagDrawTick;
    /**
     * Holds the pending tick start of an on animation; null when nothing is pending.
     */
    private WeakHandler mHandler;
    /**
     * While true, onDraw uses the animated control values instead of snapping them to the checked
     * state.
     */
    private boolean mIsDoingAnimation;
    private int mPaddingV = DEFAULT_PADDING_VERTICAL;
    private int mSwitchOnAnimDuration = DEFAULT_ON_ANIM_DURATION;
    private int mSwitchOffAnimDuration = DEFAULT_OFF_ANIM_DURATION;

    public DPLSwitch(Context context) {
        this(context, null);
    }

    public DPLSwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DPLSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public DPLSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }


    private void drawCircle(Canvas canvas, int circleColor) {

        mCirclePath.reset();

        // Control 0 puts the centre at 15.5dp, and 1 moves it 20dp further right. At a density of
        // 2 (15.5dp as 31px, 20dp as 40px), 0.5 gives 0.5*40+31=51px.
        mCircleCenter.x = (int) (mCircleAnimationControlVal * ScreenUtils.dp2px(20) + DP15P5);
        mCircleCenter.y = DP15P5 + mPaddingV;
        mCirclePath.addCircle(mCircleCenter.x, mCircleCenter.y, mRadius, Path.Direction.CW);
        mCirclePaint.setColor(circleColor);

        mShadowPath.reset();
        // With the EVEN_ODD fill set in init, the two circles leave only a ring 1dp outside the
        // knob, blurred into a shadow; it is drawn before the knob so the knob covers its inner
        // edge.
        mShadowPath.addCircle(mCircleCenter.x, mCircleCenter.y, mRadius + ScreenUtils.dp2px(1), Path.Direction.CW);
        mShadowPath.addCircle(mCircleCenter.x, mCircleCenter.y, mRadius, Path.Direction.CW);

        canvas.drawPath(mShadowPath, mShadowPaint);
        canvas.drawPath(mCirclePath, mCirclePaint);

    }

    private void drawRect(Canvas canvas, int rectectColor) {

        mRectPath.reset();
        // A 15.5dp radius is half the 31dp track height, giving fully round ends.
        mRectPath.addRoundRect(mRect, radii, Path.Direction.CW);
        mRectPaint.setColor(rectectColor);
        canvas.drawPath(mRectPath, mRectPaint);

    }

    private void drawTick(Canvas canvas, int tickColor) {
        if (mFlagDrawTick) {
            mTickLeftPath.reset();
            mTickLeftPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
            // Each arm starts at the vertex mTickPoints[1] and runs toward its end point scaled by
            // the control value, e.g. at 0.5 it reaches halfway to mTickPoints[0].
            mTickLeftPath.lineTo((mTickPoints[0].x - mTickPoints[1].x) * mTickAnimationControlVal + mTickPoints[1].x, (mTickPoints[0].y - mTickPoints[1].y) * mTickAnimationControlVal + mTickPoints[1].y);

            mTickRightPath.reset();
            mTickRightPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
            mTickRightPath.lineTo((mTickPoints[2].x - mTickPoints[1].x) * mTickAnimationControlVal + mTickPoints[1].x, (mTickPoints[2].y - mTickPoints[1].y) * mTickAnimationControlVal + mTickPoints[1].y);

            mTickPaint.setColor(tickColor);

            canvas.drawPath(mTickLeftPath, mTickPaint);
            canvas.drawPath(mTickRightPath, mTickPaint);
        }
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        // Runs first so the XML checked and disabled states are known before anything is drawn.
        obtainDefStyle(context, attrs, defStyleAttr);

        // 背景矩形初始化准备
        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectPaint.setStyle(Paint.Style.FILL);
        mRect = new RectF();
        mRect.left = 0;
        // The track is shifted down by the vertical padding so it sits inside the height onMeasure
        // reports.
        mRect.top = mPaddingV;
        mRect.right = mRectWidth;
        mRect.bottom = mPaddingV + mRectHeight;

        mRectPath = new Path();
        // 小球初始化
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        // 圆盘中心点坐标
        mCircleCenter = new Point();
        mCirclePath = new Path();

        // 初始化勾勾画笔
        mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.SQUARE);
        mTickStrokeWidth = ScreenUtils.dp2px(1);
        mTickPaint.setStrokeWidth(mTickStrokeWidth);

        mTickLeftPath = new Path();
        mTickRightPath = new Path();

        mTickPoints = new Point[3];
        for (int i = 0; i < mTickPoints.length; i++) {
            mTickPoints[i] = new Point();
        }

        mTickLeftPath = new Path();
        mTickRightPath = new Path();

        mShadowPath = new Path();
        mShadowPath.setFillType(Path.FillType.EVEN_ODD);
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at 12% alpha, softened by a 2dp normal blur to form the knob shadow.
        mShadowPaint.setColor(ColorUtil.getColorWithAlpha(0.12f,Color.parseColor("#000000")));
        mShadowPaint.setMaskFilter(new BlurMaskFilter(ScreenUtils.dp2px(2), BlurMaskFilter.Blur.NORMAL));
        setPadding(0, mPaddingV, 0, mPaddingV);

    }


    private void obtainDefStyle(Context context, AttributeSet attrs, int defStyleAttr) {

        // The TypedArray is recycled in finally even if reading an attribute throws.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DPLSwitch, defStyleAttr, 0);
        try {
            isChecked = array.getBoolean(R.styleable.DPLSwitch_switchChecked, false);
            isDisabled = array.getBoolean(R.styleable.DPLSwitch_switchDisabled, false);
        } finally {
            array.recycle();
        }


    }


    private void switchOffAnimation() {
        // When not visible, no animation runs; setChecked has already set the end values, so the
        // next draw shows the final state.
        if (getVisibility() != VISIBLE) {
            return;
        }
        mFlagDrawTick = false;

        // Runs the full off duration from right to left; the tick is hidden at once by the flag
        // above.
        mAnimatorCircle = ValueAnimator.ofFloat(1.0f, 0.0f);
        mAnimatorCircle.setDuration(mSwitchOffAnimDuration);
        mAnimatorCircle.setInterpolator(new LinearInterpolator());

        synchronized (this) {
            mAnimatorCircle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mIsDoingAnimation = true;
                    // Each frame re-sets the flag so onDraw keeps the animated value. When the
                    // animation ends or is cancelled, the flag clears and onDraw snaps to 0.
                    mCircleAnimationControlVal = (Float) animator.getAnimatedValue();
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
    private void switchOnAnimation() {
        if (getVisibility() != VISIBLE) {
            return;
        }
        mFlagDrawTick = false;
        // Circle位移动画
        mAnimatorCircle = ValueAnimator.ofFloat(0.0f, 1.0f);
        // The knob takes the first half; the tick starts after the same half as a delay. With the
        // 200ms default: knob 0–100ms, tick 100–200ms.
        mAnimatorCircle.setDuration(mSwitchOnAnimDuration / 2);
        mAnimatorCircle.setInterpolator(new LinearInterpolator());
        final DPLSwitch dpls = this;
        synchronized (this) {
            mAnimatorCircle.addUpdateListener(animator -> {
                dpls.mIsDoingAnimation = true;
                dpls.mCircleAnimationControlVal = (float) animator.getAnimatedValue();
                dpls.postInvalidate();
            });
            mAnimatorCircle.start();
        }

        // A new handler is made on each call. The visibility callbacks and state changes remove its
        // pending tick start and drop it.
        mHandler = new WeakHandler();
        // Runs only if neither setChecked nor a visibility callback has removed it from this
        // handler first.
        mHandler.postDelayed(() -> {
            dpls.mFlagDrawTick = true;
            dpls.mAnimatorTick = ValueAnimator.ofFloat(0.0f, 1.0f);

            dpls.mAnimatorTick.setDuration(dpls.mSwitchOnAnimDuration / 2);
            dpls.mAnimatorTick.setInterpolator(new LinearInterpolator());
            // Tick位移动画
            synchronized (dpls) {
                dpls.mAnimatorTick.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        dpls.mTickAnimationControlVal = (float) animator.getAnimatedValue();
                        dpls.postInvalidate();
                    }
                });
                dpls.mAnimatorTick.start();
            }
        }, mSwitchOnAnimDuration / 2);
        mIsDoingAnimation = false;
    }

    @Override
    public boolean isChecked() {
        return this.isChecked;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 判断按钮状态
        if (isChecked()) {
            if (!mIsDoingAnimation) {
                // 如果当前状态为没有进行动画而且Checked=true
                // 回滚状态
                mCircleAnimationControlVal = 1.0f;
                mTickAnimationControlVal = 1.0f;
                mFlagDrawTick = true;
            }
            drawRect(canvas, ContextCompat.getColor(getContext(), isDisabled() ? R.color.L1_1 : R.color.S1_3));
            // disabled状态小球颜色是S1_2，否则是S1_1
            drawCircle(canvas, ContextCompat.getColor(getContext(), isDisabled() ? R.color.S1_2 : R.color.S1_1));
            // 绘制勾勾
            drawTick(canvas, ContextCompat.getColor(getContext(), R.color.S1_3));
        } else {
            // The unchecked branch never calls drawTick, so the tick disappears as soon as the
            // state turns off.
            if (!mIsDoingAnimation) {
                mCircleAnimationControlVal = 0.0f;
            }
            // 背景板颜色就是这两个颜色
            drawRect(canvas, ContextCompat.getColor(getContext(), isDisabled() ? R.color.L1_1 : R.color.S1_2));
            // 非active状态小球颜色都是S1_1
            drawCircle(canvas, isDisabled() ? ColorUtil.getColorWithAlpha(0.5f, ContextCompat.getColor(getContext(), R.color.S1_1)) : ContextCompat.getColor(getContext(), R.color.S1_1));
        }
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Tick points are computed once from static sizes, not from the view's bounds, so later
        // layouts never move them.
        if (!hasInitializeTickPoint) {
            // 初始化每个坐标的位置
            mTickPoints[0].x = Math.round(mDiameter * 9 / 28f + mTickOffsetX);
            mTickPoints[0].y = Math.round(mDiameter / 2f + mTickOffsetY + mPaddingV);
            mTickPoints[1].x = Math.round(mDiameter * 12 / 27f + mTickOffsetX);
            mTickPoints[1].y = Math.round(mDiameter * 17 / 27f + mTickOffsetY + mPaddingV);
            mTickPoints[2].x = Math.round(mDiameter * 19 / 27f + mTickOffsetX);
            mTickPoints[2].y = Math.round(mDiameter * 10 / 27f + mTickOffsetY + mPaddingV);
            // 设置标志位，不进行重复的动画坐标初始化
            hasInitializeTickPoint = true;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The result of super is overwritten: the size is always 51dp by 31dp plus the top and
        // bottom padding, whatever the specs ask.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 默认宽51dp，高31dp加上下padding
        setMeasuredDimension(mRectWidth, mRectHeight + mPaddingV * 2);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Hiding drops any pending tick start so it cannot fire while the view is invisible; the
        // tick is then drawn whole.
        if (!isVisible) {
            clearAnimation();
            if(mHandler!=null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
                // Set so that, once visible again, a checked switch draws its whole tick instead
                // of waiting for the dropped start.
                mFlagDrawTick = true;
            }
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Same cleanup as onVisibilityAggregated, so hiding through either callback drops the
        // pending tick start.
        if (visibility != VISIBLE) {
            clearAnimation();
            if(mHandler!=null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
                mFlagDrawTick = true;
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Animates by default, so toggle and callers of this overload get the animation.
        setChecked(checked, true);
    }

    /**
     * Change the checked state of the view
     *
     * @param checked The new checked state
     * @param usingAnimation true if we need animation, false in else conditions
     */
    public void setChecked(boolean checked, boolean usingAnimation) {
        if (checked != this.isChecked) {
            this.isChecked = checked;

            // End values are set first so that the non-animated path, or an animation skipped
            // while invisible, draws the final state.
            mCircleAnimationControlVal = isChecked() ? 1 : 0;
            mTickAnimationControlVal = isChecked() ? 1 : 0;
            // The knob animation, pending tick start and tick animation of an earlier change stop
            // here, so they cannot move the knob or tick away from the new state.
            if (mAnimatorCircle != null) {
                // Cancelling fires the off animator's end listener, which clears
                // mIsDoingAnimation.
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
            if (usingAnimation) {
                if (checked) {
                    switchOnAnimation();
                } else {
                    switchOffAnimation();
                }
            } else {
                postInvalidate();
            }
            // Called synchronously once the state changes, while any animation is only starting;
            // setting the same state again does not call it.
            if (mListener != null) {
                mListener.onCheckedChanged(this, this.isChecked);
            }
        }
    }

    public void setDisabled(boolean disabled) {
        // Keeps enabled and clickable as the inverse of the flag; onDraw also reads the flag to
        // choose track and knob colors.
        if (disabled != this.isDisabled) {
            this.isDisabled = disabled;
            setEnabled(!disabled);
            setClickable(!disabled);
        }
    }


    public void setOnCheckedChangedListener(OnCheckedChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void toggle() {
        // Goes through the animated setChecked, so it also notifies the listener.
        setChecked(!isChecked());
    }


    /**
     * Receives each real state change from setChecked or toggle, animated or not.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the switch checked state changed
         *
         * @param buttonView  the view of switch
         * @param isChecked the checked state
         */
        void onCheckedChanged(DPLSwitch buttonView, boolean isChecked);
    }

}
