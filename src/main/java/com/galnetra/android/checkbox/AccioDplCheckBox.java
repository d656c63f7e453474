/*
 * Draws a rounded-square checkbox as a custom View, with checked (tick), partially checked (short
 * bar), unchecked and disabled looks, and animates between them. Styled attributes read during
 * construction set the starting state, box size, ripple colours and durations, and a click calls
 * toggle unless the box is disabled. setChecked and setPartialChecked update the flags and set the
 * two 0–1 control values. They then start either the checked animation here or the unchecked one
 * in UncheckedAnimationTask, and notify the listener. onDraw maps the flags and control values to
 * a colour scheme and shapes, using tick and bar points that onLayout computes from the box size
 * and cached padding.
 */
package com.galnetra.android.checkbox;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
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

public class AccioDplCheckBox extends View implements Checkable {

    private final static int DEFAULT_START_ANIM_DURATION = 200;
    private final static int DEFAULT_END_ANIM_DURATION = 200;
    private final static float ALPHA_RIPPLE = 0.15f;
    private final static int DEFAULT_CHECKBOX_WIDTH = 20;
    private final static int DEFAULT_CHECKBOX_HEIGHT = 20;
    /**
     * Pixel sizes are computed once when the class loads and shared by all instances.
     */
    private final static float DP4 = ScreenUtils.dp2px(4f);// 盒子圆角
    private final static float DP2P5 = ScreenUtils.dp2px(2.5f);// 选中时的圆角

    private boolean isChecked;// 是否选中
    private boolean isDisabled;// 是否禁用
    private boolean isPartialChecked;// 是否部分选中

    private int mBoxWidth;// 盒子宽度
    private int mBoxHeight;// 盒子高度
    /**
     * ripple的颜色
     */
    private int mColorRippleSelected;
    private int mColorRippleUnSelected;
    private int mStrokeWidthDP1;// 1dp对应的像素值
    private int mStrokeWidthDP1P5;// 1.5dp对应的像素值
    private float mRippleAlpha;// ripple的透明值
    private int mStartAnimDuration;    // 选中动画时间
    int mEndAnimDuration;    // 不选中时动画时间
    private boolean mFlagShowRipple;

    /**
     * Field initializers run after the View super constructor and before init, so getContext() is
     * usable and these defaults exist when obtainDefStyle reads the ripple colours.
     */
    private final int COLOR_RIPPLE_SELECTED = ContextCompat.getColor(getContext(), R.color.accio_accent_primary);
    private final int COLOR_RIPPLE_UNSELECTED = ContextCompat.getColor(getContext(), R.color.accio_accent_primary);

    private Point[] mBarPoints;// 短横条左端、中点、右端的位置
    private Point[] mTickPoints;// 小勾左端、拐角、右上端的位置
    /**
     * The eight values give x and y radii for each of the four corners; the array is static, so
     * every instance shares it.
     */
    private static final float[] radii = new float[]{DP4, DP4, DP4, DP4, DP4, DP4, DP4, DP4};// 盒子圆角
    private static final float[] radiiIn = new float[]{DP2P5, DP2P5, DP2P5, DP2P5, DP2P5, DP2P5, DP2P5, DP2P5};// 选中时的圆角
    /**
     * Scratch rectangles shared by every instance; drawBorder and drawFill overwrite all four
     * edges before each use.
     */
    private static RectF rectIn = new RectF();
    private static RectF rect = new RectF();

    private Paint mTickOrBarPaint;
    private Paint mSquarePaint;
    private Path mSquarePath;
    private Path mTickOrBarLeftPath;// 坐标点所连成的对勾 左边path
    private Path mTickOrBarRightPath;// 坐标点所连成的对勾 右边path

    private int mWidth, mHeight;// 当前View的大小
    private Point mCenterPoint;

    /**
     * At 0 nothing extends beyond the corner point; at 1 both segments of the tick or bar are
     * drawn at full length.
     */
    private float mTickOrBarAnimationControlVal;// 动画控制参数, 0-1
    /**
     * At 0 the inner rectangle collapses to the box centre, so the border colour fills the whole
     * box; at 1 it spreads to a 1.5dp inset, so only a thin ring shows.
     */
    float mSquareAnimationControlVal;// 动画控制参数, 0-1

    private boolean mFlagDrawTickOrBar;// 是否画对勾或一. 初始状态为false
    /**
     * While true, onDraw keeps the animated values; while false, it snaps them to the resting
     * values of the current state.
     */
    boolean mIsDoingAnimation = false;

    private int mPaddingInsetsStart;
    private int mPaddingInsetsEnd;
    private int mPaddingInsetsTop;
    private int mPaddingInsetsBottom;

    private OnCheckedChangeListener mListener;    // 选中事件的监听者
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    private Handler mHandler = new Handler();

    private boolean hasInitTickPoints = false;
    private boolean hasInitBarPoints = false;

    public AccioDplCheckBox(Context context) {
        this(context, null);
    }

    public AccioDplCheckBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccioDplCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read before the click listener is attached, since init derives the
        // starting control values and ripple from them.
        init(context, attrs, defStyleAttr);
        setupClickListener();
    }

    private void init(final Context context, @Nullable AttributeSet attrs, int defStyle) {
        // Runs first because the ripple, control values and sizes below depend on the attributes
        // it reads.
        obtainDefStyle(context, attrs, defStyle);

        mTickOrBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickOrBarPaint.setStyle(Paint.Style.STROKE);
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

        mTickOrBarLeftPath = new Path();
        mTickOrBarRightPath = new Path();

        mSquarePath = new Path();
        mSquarePath.setFillType(Path.FillType.EVEN_ODD);

        mStrokeWidthDP1 = ScreenUtils.dp2px(1f);
        mStrokeWidthDP1P5 = ScreenUtils.dp2px(1.5f);

        // The starting ripple colour follows the starting state: the selected colour when checked
        // or partial.
        if (mFlagShowRipple) {
            setBackgroundRipple(isChecked() || isPartialChecked() ? mColorRippleSelected : mColorRippleUnSelected);
        }

        // Resting values match the starting state, so the first draw shows no transition.
        mTickOrBarAnimationControlVal = isChecked() || isPartialChecked() ? 1.0f : 0.0f;
        mSquareAnimationControlVal = isChecked() || isPartialChecked() ? 0.0f : 1.0f;

        // Padding is cached here, and drawing and point calculations use these copies rather than
        // reading padding again.
        mPaddingInsetsStart = getPaddingStart();
        mPaddingInsetsTop = getPaddingTop();
        mPaddingInsetsEnd = getPaddingEnd();
        mPaddingInsetsBottom = getPaddingBottom();
        this.setPadding(mPaddingInsetsStart, mPaddingInsetsTop, mPaddingInsetsEnd, mPaddingInsetsBottom);
    }

    private void setBackgroundRipple(@ColorInt int color) {
        // The ripple colour is the given colour with mRippleAlpha applied, 0.15 by default.
        this.setBackground(new RippleDrawable(ColorStateList
                .valueOf(ColorUtil.getColorWithAlpha(mRippleAlpha, color)), null, null));
    }

    private void setupClickListener() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled boxes ignore clicks here as well as through setEnabled(false).
                if(!isDisabled) {
                    toggle();
                }
            }
        });
    }

    /**
     * Hides the tick or bar at once, posts the grow-back of the inner rectangle, and after
     * mEndAnimDuration switches the ripple to the unselected colour.
     */
    private synchronized void unCheckedAnimation() {
        mFlagDrawTickOrBar = false;
        mHandler.post(new UncheckedAnimationTask(this));
        if (mFlagShowRipple) {
            mHandler.postDelayed(() -> setBackgroundRipple(mColorRippleUnSelected), mEndAnimDuration);
        }
        // Cleared right after posting; the animation task sets it true again on each frame.
        mIsDoingAnimation = false;
    }

    /**
     * true：打勾状态；<br>
     * false：不打勾状态<br>
     */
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

    @Override
    public void toggle() {
        // Goes through the animated setter, so a click animates and notifies the listener.
        setChecked(!isChecked);
    }

    @Override
    public void setChecked(boolean isChecked) {
        setChecked(isChecked, true);
    }

    public void setDisabled(boolean disabled) {
        if (isDisabled != disabled) {
            isDisabled = disabled;
            // Keeps View's enabled state opposite to disabled, so a disabled View performs no
            // click.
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
     * @param isChecked 是否选中
     * @param animation 是否启动过渡动画
     */
    public void setChecked(boolean isChecked, boolean animation) {
        // Nothing happens, not even a listener call, when the value is unchanged.
        if (isChecked != this.isChecked) {
            this.isChecked = isChecked;

            // Checked and partial are exclusive; unchecking leaves isPartialChecked as it was.
            if (isChecked) {
                isPartialChecked = false;
            }

            // Sets the resting values for the new state first; the animations then drive the
            // values from their own start points.
            mTickOrBarAnimationControlVal = isChecked() ? 1.0f : 0.0f;
            mSquareAnimationControlVal = isChecked() ? 0.0f : 1.0f;
            mFlagDrawTickOrBar = isChecked();

            if (animation) {
                if (isChecked) {
                    checkedAnimation();
                } else {
                    unCheckedAnimation();
                }
            }

            // The listener fires after state and animations are set, whether or not animation was
            // requested.
            if (mListener != null) {
                mListener.onCheckedChanged(this, this.isChecked);
            }
        }
    }

    public void setPartialChecked(boolean isPartialChecked, boolean animation) {
        if (this.isPartialChecked != isPartialChecked) {
            this.isPartialChecked = isPartialChecked;

            // isChecked is cleared directly, so onCheckedChanged is not fired for that change.
            if (isPartialChecked) {
                isChecked = false;
            }

            mTickOrBarAnimationControlVal = isChecked() || isPartialChecked() ? 1.0f : 0.0f;
            mSquareAnimationControlVal = isChecked() || isPartialChecked() ? 0.0f : 1.0f;
            mFlagDrawTickOrBar = isPartialChecked();

            if (animation) {
                // Partial uses the same fill-then-grow animation as checked; onDraw chooses bar or
                // tick by state.
                if (isPartialChecked) {
                    checkedAnimation();
                } else {
                    unCheckedAnimation();
                }
            }

            if (mListener != null) {
                mListener.onPartialCheckedChanged(this, this.isPartialChecked);
            }
        }
    }

    /**
     * 选中动画
     */
    private void checkedAnimation() {
        // Runs in two halves of mStartAnimDuration: first the inner rectangle shrinks from 1 to 0
        // so the box fills, then the tick or bar grows from 0 to 1. With the default 200 ms each
        // half lasts 100 ms, and the ripple turns to the selected colour at 200 ms.
        synchronized (this) {
            // Hides the tick or bar during the fill half so it does not appear over the filling
            // square.
            mFlagDrawTickOrBar = false;

            ValueAnimator translateValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            translateValueAnimator.setDuration(mStartAnimDuration / 2);
            translateValueAnimator.setInterpolator(new LinearInterpolator());
            translateValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Stops the fill early if the box becomes disabled or is no longer checked or
                    // partial mid-animation, leaving onDraw to draw the new state.
                    if (isDisabled || !(isChecked || isPartialChecked)) {
                        mIsDoingAnimation = false;
                        animation.cancel();
                        postInvalidate();
                        return;
                    }
                    // True on every frame but the last, so onDraw keeps the animated fill value
                    // only while the fill runs.
                    mIsDoingAnimation = animation.getAnimatedFraction() < 1.0f;
                    mSquareAnimationControlVal = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            translateValueAnimator.start();

            // Delayed by half the duration so the tick or bar starts as the fill ends.
            mHandler.postDelayed(() -> {
                mFlagDrawTickOrBar = true;

                ValueAnimator tickOrBarAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                tickOrBarAnimator.setDuration(mStartAnimDuration / 2);
                tickOrBarAnimator.setInterpolator(new LinearInterpolator());
                synchronized (AccioDplCheckBox.this) {
                    tickOrBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mTickOrBarAnimationControlVal = (Float) animation.getAnimatedValue();
                            postInvalidate();
                        }
                    });
                    tickOrBarAnimator.start();
                }
            }, mStartAnimDuration / 2);

            if (mFlagShowRipple) {
                // The ripple colour changes only once the full checked animation time has passed.
                mHandler.postDelayed(() -> setBackgroundRipple(mColorRippleSelected), mStartAnimDuration);
            }

            // Cleared once the animators are scheduled. The update listener above sets it true
            // again on each frame of the fill half, and false on its last frame or once the box is
            // disabled or unchecked.
            mIsDoingAnimation = false;
        }
    }

    /**
     * 获取自定义属性
     */
    public void obtainDefStyle(Context context, AttributeSet attrs, int defStyle) {
        // Reads the DPLCheckBox styleable with defStyle as the default style attribute and no
        // default style resource.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DPLCheckBox, defStyle, 0);
        try {

            isChecked = typedArray.getBoolean(R.styleable.DPLCheckBox_checked, false);

            isDisabled = typedArray.getBoolean(R.styleable.DPLCheckBox_disabled, false);
            // setEnabled is called only when disabled, since enabled is View's default.
            if (isDisabled) {
                setEnabled(!isDisabled);
            }

            isPartialChecked = typedArray.getBoolean(R.styleable.DPLCheckBox_partialChecked, false);

            // The default size is 20dp, converted to pixels, for each side.
            mBoxWidth = typedArray.getDimensionPixelSize(R.styleable.DPLCheckBox_checkBoxWidth,
                    ScreenUtils.dp2px(DEFAULT_CHECKBOX_WIDTH));

            mBoxHeight = typedArray.getDimensionPixelSize(R.styleable.DPLCheckBox_checkBoxHeight,
                    ScreenUtils.dp2px(DEFAULT_CHECKBOX_HEIGHT));

            mColorRippleSelected = typedArray.getColor(R.styleable.DPLCheckBox_colorRippleSelected,
                    COLOR_RIPPLE_SELECTED);

            mColorRippleUnSelected = typedArray.getColor(R.styleable.DPLCheckBox_colorRippleUnSelected,
                    COLOR_RIPPLE_UNSELECTED);

            // 选中动画时间
            mStartAnimDuration = typedArray.getInt(R.styleable.DPLCheckBox_startAnimDuration,
                    DEFAULT_START_ANIM_DURATION);

            // 不选中时动画时间
            mEndAnimDuration = typedArray.getInt(R.styleable.DPLCheckBox_endAnimDuration,
                    DEFAULT_END_ANIM_DURATION);

            mRippleAlpha = typedArray.getFloat(R.styleable.DPLCheckBox_rippleAlpha, ALPHA_RIPPLE);

            // Ripple backgrounds are shown unless showRipple is set false.
            mFlagShowRipple = typedArray.getBoolean(R.styleable.DPLCheckBox_showRipple, true);

        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            typedArray.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Branch order picks the look: enabled checked, disabled checked, disabled unchecked,
        // enabled partial, then everything else as plain unchecked. That last case includes
        // disabled partial, which draws with no bar.
        if (!isDisabled() && !isPartialChecked() && isChecked()) {// 默认的check状态
            // Outside an animation, the values snap to a filled box with a full tick.
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 0.0f;
                mTickOrBarAnimationControlVal = 1.0f;
                mFlagDrawTickOrBar = true;
            }
            // With the control at 0, the border path fills the whole box in accio_on_primary,
            // drawFill paints a zero-size inner rectangle, and the tick goes on top.
            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.accio_on_primary));
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.accio_inverse_on));
            drawTick(canvas, ContextCompat.getColor(getContext(), R.color.accio_inverse_on));
        } else if (isDisabled() && !isPartialChecked() && isChecked()) {// disable check状态
            if (!mIsDoingAnimation) {
                // Disabled checked keeps the ring shape (1.0) with a grey surface fill instead of
                // a solid box.
                mSquareAnimationControlVal = 1.0f;
                mTickOrBarAnimationControlVal = 1.0f;
                mFlagDrawTickOrBar = true;
            }
            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.accio_outline_light_grey));
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.accio_surface_2));
            drawTick(canvas, ContextCompat.getColor(getContext(), R.color.accio_outline_light_grey));
        } else if (isDisabled() && !isPartialChecked() && !isChecked()) {// disable 状态
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 1.0f;
            }
            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.accio_outline_light_grey));
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.accio_surface_2));
        } else if (!isDisabled() && isPartialChecked() && !isChecked()) {// 部分选中状态
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 0.0f;
                mTickOrBarAnimationControlVal = 1.0f;
                mFlagDrawTickOrBar = true;
            }
            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.accio_on_primary));
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.accio_inverse_on));
            drawShortBar(canvas, ContextCompat.getColor(getContext(), R.color.accio_inverse_on));
        } else {// 默认状态
            if (!mIsDoingAnimation) {
                mSquareAnimationControlVal = 1.0f;
            }
            drawBorder(canvas, ContextCompat.getColor(getContext(), R.color.accio_outline_light_grey));
            drawFill(canvas, ContextCompat.getColor(getContext(), R.color.accio_inverse_on));
        }
    }

    /**
     * 边框
     */
    private void drawBorder(Canvas canvas, int color) {
        // The border is a ring: the outer box and the inner rectangle are filled with EVEN_ODD, so
        // only the area between them is painted.
        mSquarePath.reset();
        rect.left = mPaddingInsetsStart;
        rect.right = mBoxWidth + mPaddingInsetsStart;
        rect.top = mPaddingInsetsTop;
        rect.bottom = mBoxHeight + mPaddingInsetsTop;

        // The inner edge moves from the centre at control 0 to the stroke inset at 1. For a 60px
        // box with a 3px inset and no padding, left is 30 + (3 − 30) × 0.5 = 16.5 at control 0.5,
        // 3 at 1 and 30 at 0.
        rectIn.left = (mBoxWidth / 2.0f)
                + (mStrokeWidthDP1P5 - mBoxWidth / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsStart;
        rectIn.top = (mBoxHeight / 2.0f)
                + (mStrokeWidthDP1P5 - mBoxHeight / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsTop;
        rectIn.right = (mBoxWidth / 2.0f)
                + (-mStrokeWidthDP1P5 + mBoxWidth / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsStart;
        rectIn.bottom = (mBoxHeight / 2.0f)
                + (-mStrokeWidthDP1P5 + mBoxHeight / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsTop;

        mSquarePath.addRoundRect(rect, radii, Path.Direction.CW);
        mSquarePath.addRoundRect(rectIn, radiiIn, Path.Direction.CW);
        mSquarePaint.setColor(color);
        canvas.drawPath(mSquarePath, mSquarePaint);
    }

    /**
     * 填充
     */
    private void drawFill(Canvas canvas, int color) {
        // Same inner rectangle as drawBorder, painted solid, so together they show a ring of
        // border colour around a fill of this colour.
        mSquarePath.reset();
        rectIn.left = (mBoxWidth / 2.0f)
                + (mStrokeWidthDP1P5 - mBoxWidth / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsStart;
        rectIn.top = (mBoxHeight / 2.0f)
                + (mStrokeWidthDP1P5 - mBoxHeight / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsTop;
        rectIn.right = (mBoxWidth / 2.0f)
                + (-mStrokeWidthDP1P5 + mBoxWidth / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsStart;
        rectIn.bottom = (mBoxHeight / 2.0f)
                + (-mStrokeWidthDP1P5 + mBoxHeight / 2.0f) * mSquareAnimationControlVal
                + mPaddingInsetsTop;

        mSquarePath.addRoundRect(rectIn, radiiIn, Path.Direction.CW);
        mSquarePaint.setColor(color);
        canvas.drawPath(mSquarePath, mSquarePaint);
    }

    /**
     * 短bar
     */
    private void drawShortBar(Canvas canvas, int color) {
        // The flag is false during the fill half of the checked animation and after unchecking, so
        // nothing is drawn then.
        if (mFlagDrawTickOrBar) {
            mTickOrBarLeftPath.reset();
            mTickOrBarPaint.setColor(color);
            mTickOrBarPaint.setStrokeWidth(mStrokeWidthDP1P5);
            // Both halves start at the middle point and grow outward, so at control 0.5 each
            // reaches halfway and the bar stays centred.
            mTickOrBarLeftPath.moveTo(mBarPoints[1].x, mBarPoints[1].y);
            mTickOrBarLeftPath.lineTo(mBarPoints[1].x + (mBarPoints[0].x - mBarPoints[1].x)
                            * mTickOrBarAnimationControlVal,
                    mBarPoints[1].y + (mBarPoints[0].y - mBarPoints[1].y)
                            * mTickOrBarAnimationControlVal);
            canvas.drawPath(mTickOrBarLeftPath, mTickOrBarPaint);

            mTickOrBarRightPath.reset();
            mTickOrBarRightPath.moveTo(mBarPoints[1].x, mBarPoints[1].y);
            mTickOrBarRightPath.lineTo(mBarPoints[1].x + (mBarPoints[2].x - mBarPoints[1].x)
                            * mTickOrBarAnimationControlVal,
                    mBarPoints[1].y + (mBarPoints[2].y - mBarPoints[1].y)
                            * mTickOrBarAnimationControlVal);
            canvas.drawPath(mTickOrBarRightPath, mTickOrBarPaint);
        }
    }

    /**
     * 勾
     */
    private void drawTick(Canvas canvas, int color) {
        if (mFlagDrawTickOrBar) {
            mTickOrBarLeftPath.reset();
            mTickOrBarPaint.setColor(color);
            // The tick uses a 1dp stroke, while the bar uses 1.5dp.
            mTickOrBarPaint.setStrokeWidth(mStrokeWidthDP1);
            // The tick grows from the corner point [1] toward the left end [0] and the upper-right
            // end [2]. For a 20px box without padding, at control 0.5 the left stroke ends at (8 +
            // (5 − 8) × 0.5, 13 + (10 − 13) × 0.5) = (6.5, 11.5).
            mTickOrBarLeftPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
            mTickOrBarLeftPath.lineTo(mTickPoints[1].x + (mTickPoints[0].x - mTickPoints[1].x)
                            * mTickOrBarAnimationControlVal,
                    mTickPoints[1].y + (mTickPoints[0].y - mTickPoints[1].y)
                            * mTickOrBarAnimationControlVal);
            canvas.drawPath(mTickOrBarLeftPath, mTickOrBarPaint);

            mTickOrBarRightPath.reset();
            mTickOrBarRightPath.moveTo(mTickPoints[1].x, mTickPoints[1].y);
            mTickOrBarRightPath.lineTo(mTickPoints[1].x + (mTickPoints[2].x - mTickPoints[1].x)
                            * mTickOrBarAnimationControlVal,
                    mTickPoints[1].y + (mTickPoints[2].y - mTickPoints[1].y)
                            * mTickOrBarAnimationControlVal);
            canvas.drawPath(mTickOrBarRightPath, mTickOrBarPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        mCenterPoint.x = getMeasuredWidth() / 2;
        mCenterPoint.y = getMeasuredHeight() / 2;

        // Points are fractions of a 20-unit grid plus padding; a 20px square box with no padding
        // gives a tick of (5,10), (8,13), (15,6).
        if (mBoxWidth == mBoxHeight) {
            mTickPoints[0].x = Math.round(mBoxWidth / 20.0f * 5.0f + mPaddingInsetsStart);
            mTickPoints[0].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);

            mTickPoints[1].x = Math.round(mBoxWidth / 20.0f * 8.0f + mPaddingInsetsStart);
            mTickPoints[1].y = Math.round(mBoxHeight / 20.0f * 13.0f + mPaddingInsetsTop);

            mTickPoints[2].x = Math.round(mBoxWidth / 20.0f * 15.0f + mPaddingInsetsStart);
            mTickPoints[2].y = Math.round(mBoxHeight / 20.0f * 6.0f + mPaddingInsetsTop);
        } else {
            // For a non-square box the tick is scaled by the shorter side and centred; a 40×20 box
            // gives (15,10), (18,13), (25,6).
            int checkedWidth = Math.min(mBoxWidth, mBoxHeight);

            mTickPoints[0].x = Math.round(mBoxWidth / 2.0f - checkedWidth / 20.0f * 5.0f + mPaddingInsetsStart);
            mTickPoints[0].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);

            mTickPoints[1].x = Math.round(mBoxWidth / 2.0f - checkedWidth / 20.0f * 2.0f + mPaddingInsetsStart);
            mTickPoints[1].y = Math.round(mBoxHeight / 2.0f + checkedWidth / 20.0f * 3.0f + mPaddingInsetsTop);

            mTickPoints[2].x = Math.round(mBoxWidth / 2.0f + checkedWidth / 20.0f * 5.0f + mPaddingInsetsStart);
            mTickPoints[2].y = Math.round(mBoxHeight / 2.0f - checkedWidth / 20.0f * 4.0f + mPaddingInsetsTop);
        }

        // The bar runs at mid-height from 4/20 to 16/20 of the width; a 20px box gives (4,10),
        // (10,10), (16,10).
        mBarPoints[0].x = Math.round(mBoxWidth / 20.0f * 4.0f + mPaddingInsetsStart);
        mBarPoints[0].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);

        mBarPoints[1].x = Math.round(mBoxWidth / 2.0f + mPaddingInsetsStart);
        mBarPoints[1].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);

        mBarPoints[2].x = Math.round(mBoxWidth / 20.0f * 16.0f + mPaddingInsetsStart);
        mBarPoints[2].y = Math.round(mBoxHeight / 2.0f + mPaddingInsetsTop);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Spec sizes are used as given, without checking their mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The wrap-content size is the box plus current padding, e.g. 20 + 4 + 4 = 28 for a 20px
        // box with 4px padding on each side.
        int originDesiredWidth = mBoxWidth + getPaddingStart() + getPaddingEnd();
        int originDesiredHeight = mBoxHeight + getPaddingTop() + getPaddingBottom();

        // When neither dimension is wrap_content, the size set by super.onMeasure stands.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(originDesiredWidth, originDesiredHeight);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(originDesiredWidth, heightSize);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(widthSize, originDesiredHeight);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        hasInitTickPoints = false;
        hasInitBarPoints = false;

        // The layout request makes onLayout recompute the tick and bar points for the new size
        // before the redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Callbacks fire from setChecked and setPartialChecked, and only when the value changes.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(AccioDplCheckBox square, boolean isChecked);

        void onPartialCheckedChanged(AccioDplCheckBox square, boolean isPartialChecked);
    }
}
