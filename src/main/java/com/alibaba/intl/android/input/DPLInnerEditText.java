/*
 * Draws a floating hint label on canvas inside a text input and animates it between a centred 13dp
 * position and a raised 11dp position. Construction reads styled attributes and then calls build,
 * which creates the paint and both animators and applies background, colours and cursor. Focus
 * changes and text changes made while unfocused flip isLabelInitialState and start one animator.
 * onDraw then paints the label at the animator's current fraction and, once the label is up,
 * shifts the typed text down by the vertical padding.
 */
package com.alibaba.intl.android.input;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.TypefaceEditText;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.kpswitch.util.KeyboardUtil;

public class DPLInnerEditText extends TypefaceEditText {
    private static final String TAG = "DPLInnerEditText";
    private static final int ANIMATOR_TIME = 200;
    /**
     * These rects are static, so every instance measures into the same objects; rectLabelText is
     * also replaced by a new Rect on each label draw.
     */
    private static Rect rectLabelText = new Rect();
    private static Rect rectDP13 = new Rect();
    private static Rect rectDP11 = new Rect();
    private static boolean mDebug = false;

    private final int DP13 = ScreenUtils.dp2px(13);
    private final int DP11 = ScreenUtils.dp2px(11);
    private final int DP7 = ScreenUtils.dp2px(7);
    private final int DP1 = ScreenUtils.dp2px(1);

    private int mInnerLabelHorizontalPadding = DP1;
    private int mInnerLabelVerticalPadding = DP7;

    protected Context mContext;

    /**
     * True while the label sits centred in the field (fraction 0); false once it has moved, or is
     * moving, to its raised position (fraction 1).
     */
    private boolean isLabelInitialState = true;

    private boolean isPasswordEditText;
    private boolean isBackgroundEnable;
    private boolean isInnerLabelEditText;
    private boolean isTextAreaEditText;

    private int mCursorDrawableResId;
    private int mBackgroundDrawableResId;
    private int mTextColor;
    private int mLabelColor;
    private CharSequence mLabelText;

    private ValueAnimator mLabelMovingDownAnimator;
    private ValueAnimator mLabelMovingUpAnimator;
    private Paint mPaint;

    public DPLInnerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromXml(context, attrs);
    }

    public DPLInnerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromXml(context, attrs);
    }

    public DPLInnerEditText(Context context) {
        super(context);
        initFromXml(context, null);
    }

    /**
     * 初始化View
     */
    private void build(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        mLabelMovingDownAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(ANIMATOR_TIME);
        mLabelMovingUpAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIMATOR_TIME);

        // Exact equality with the whole input type, so any additional flag combined into the input
        // type makes this false.
        isPasswordEditText = getInputType() == 0x00000081;

        if (isBackgroundEnable) {
            setBackground(mContext.getDrawable(mBackgroundDrawableResId));
        } else {
            setBackground(null);
        }
        setTextColor(mTextColor);
        setHintTextColor(mLabelColor);

        // The label is painted in drawLabelText, so the hint is removed to avoid showing the same
        // prompt twice.
        if (isInnerLabelEditText) {
            setHint(null);
        }

        if (!isTextAreaEditText) {
            setSingleLine(true);
        }

        Drawable drawableCursor = mContext.getResources().getDrawable(mCursorDrawableResId);
        Rect padding = new Rect();
        //get padding of left、top、right、bottom
        //实现光标上移13dp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawableCursor.getPadding(padding);
            drawableCursor.setBounds(padding.left, padding.top - ScreenUtils.dp2px(13),
                    padding.right, padding.bottom);
            if (isInnerLabelEditText) {
                setTextCursorDrawable(mContext.getResources().getDrawable(R.drawable.cursor_edit_text_inner_label));
            } else {
                setTextCursorDrawable(mCursorDrawableResId);
            }
        }

        // When the IME sends the action configured in imeOptions on a single-line field, the
        // keyboard is hidden and focus cleared, which runs onFocusChanged and can drop an empty
        // label back down; the event is consumed only if the view held focus.
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == (getImeOptions() & EditorInfo.IME_MASK_ACTION) && !isTextAreaEditText) {
                    KeyboardUtil.hideKeyboard(DPLInnerEditText.this);
                    if (isFocused()) {
                        clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * While an animator runs, the label is drawn at its current fraction and invalidate schedules
     * the next frame, so the animation drives itself from onDraw; when idle, the label is drawn
     * fixed at 0 or 1.
     */
    private void drawLabel(Canvas canvas) {
        if (isLabelInitialState) {
            if (mLabelMovingDownAnimator.isRunning()) {
                drawLabelText((float) mLabelMovingDownAnimator.getAnimatedValue(), canvas);
                invalidate();
            } else {
                drawLabelText(0, canvas);
            }
        } else {
            if (mLabelMovingUpAnimator.isRunning()) {
                drawLabelText((float) mLabelMovingUpAnimator.getAnimatedValue(), canvas);
                invalidate();
            } else {
                drawLabelText(1, canvas);
                //当向上移动的动画结束，才去改变文本的大小
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }

    }

    /**
     * end jumps each animator to its final value, so a reversal never leaves two animations
     * running at once.
     */
    private void endLabelAllAnimator() {
        mLabelMovingUpAnimator.end();
        mLabelMovingDownAnimator.end();
    }

    private void drawLabelText(float percent, Canvas canvas) {

        /**
         * 目标：label的left、baseline 保持一致
         */

        //1：计算DP13这个字体大小，底部y坐标、label总高度的一半高
        mPaint.setTextSize(DP13);
        // Before API 29 only the horizontal extent is measured, with measureText on the String
        // form of the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPaint.getTextBounds(mLabelText, 0, mLabelText.length(), rectDP13);
        } else {
            rectDP13.left = 0;
            rectDP13.right = (int) mPaint.measureText(mLabelText.toString());
        }

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        float totalHeightDP13 = fontMetrics.bottom - fontMetrics.top;//高
        float bottom = fontMetrics.bottom;
        float baseline13 = totalHeightDP13 / 2 - bottom;//baseline到中线点的距离

        //2：计算DP11这个字体大小，底部y坐标、label总高度的一半高
        mPaint.setTextSize(DP11);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPaint.getTextBounds(mLabelText, 0, mLabelText.length(), rectDP11);
        } else {
            mPaint.getTextBounds(mLabelText.toString(), 0, mLabelText.length(), rectDP11);
        }

        fontMetrics = mPaint.getFontMetrics();
        float totalHeightDP11 = fontMetrics.bottom - fontMetrics.top;
        bottom = fontMetrics.bottom;
        // With percent 0 the label baseline is getHeight()/2 + baseline13, centred; with percent 1
        // the terms cancel to baseline11 + mInnerLabelVerticalPadding + rectDP11.height()/2, a
        // fixed offset from the top that no longer depends on view height.
        float baseline11 = totalHeightDP11 / 2 - bottom;

        /*
        label的baseline的y坐标，其中除以2（y=getHeight()/ 2.0f）是因为中线点的y坐标，而getHeight()是输入框整体的高度
        percent为0时位于DP13的位置，percent为1时移动到DP11的位置
         */
        float y = getHeight() / 2.0f + baseline13 /*DP13的baseline与中线点的y距离*/
                + (baseline11 /*DP11的baseline与中线点的y距离*/ + mInnerLabelVerticalPadding +
                (rectDP11.height()) / 2.0f/*DP11的最顶端和底部距离的一半*/ - baseline13 /*DP13的baseline与中线点的y距离*/ - getHeight() / 2.0f)
                * percent;

        //3：计算字体大小，字号随着 percent 变化
        //当字体从大字号变化到小字号时，字体的大小，是均匀的变化
        float textSize = DP13 - (DP13 - DP11) * percent;

        //4：设置label颜色，字体大小,重置label的抬头和底部
        mPaint.setTextSize(textSize);
        // The paint now holds the interpolated size: at density 2, DP13 is 26px and DP11 22px, so
        // percent 0.5 gives 26 - 4 × 0.5 = 24px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPaint.getTextBounds(mLabelText, 0, mLabelText.length(), rectLabelText);
        } else {
            rectLabelText.left = 0;
            rectLabelText.right = (int) mPaint.measureText(mLabelText.toString());
        }


        //label总的高度
        int height = rectLabelText.height();
        //label总的长度
        int width = rectLabelText.width();

        /**
         * 更新label当前的位置
         */
        int top = getScrollX() + mInnerLabelHorizontalPadding;
        // Despite its name, top is the x coordinate used for drawText; adding the scroll offsets
        // keeps the label fixed in the visible area while the text content scrolls.
        int bottoM = getScrollY() + getHeight() / 2 + mInnerLabelVerticalPadding;
        rectLabelText = new Rect(top, bottoM, top + width, bottoM + height + mInnerLabelVerticalPadding);

        mPaint.setColor(mLabelColor);
        // Uses the typeface from FontCompat only when it reports compatibility as enabled;
        // otherwise the paint keeps whatever typeface it already had.
        if (FontCompat.isEnableFontCompat()) {
            mPaint.setTypeface(FontCompat.getTextViewTypeface(getTypeface()));
        }

        // getScrollY is added because y is relative to the view's top, while the canvas is in
        // scrolled content coordinates.
        canvas.drawText(mLabelText, 0, mLabelText.length(), top, y + getScrollY(), mPaint);
    }

    /**
     * Styles must be read before build, since build applies the fields they fill.
     */
    private void initFromXml(Context context, AttributeSet attrs) {
        mContext = context;
        obtainStylesFromXml(context, attrs);
        build(context);
    }

    /**
     * Missing attributes fall back to the listed resources; an exception part-way leaves later
     * fields at their Java defaults, and the TypedArray is recycled in every case.
     */
    private void obtainStylesFromXml(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DPLInnerEditText);
        try {
            isBackgroundEnable = ta.getBoolean(R.styleable.DPLInnerEditText_isBackgroundEnableInner, false);
            isInnerLabelEditText = ta.getBoolean(R.styleable.DPLInnerEditText_isInnerLabelEditTextInner, false);
            isTextAreaEditText = ta.getBoolean(R.styleable.DPLInnerEditText_isTextAreaEditText, false);

            mCursorDrawableResId = ta.getResourceId(R.styleable.DPLInnerEditText_cursorDrawableResIdInner, R.drawable.cursor_edit_text);
            mBackgroundDrawableResId = ta.getResourceId(R.styleable.DPLInnerEditText_backgroundDrawableResIdInner, R.drawable.selector_edit_text);
            mLabelColor = context.getResources().getColor(ta.getResourceId(R.styleable.DPLInnerEditText_labelColorResIdInner, R.color.T1_2));
            mTextColor = context.getResources().getColor(ta.getResourceId(R.styleable.DPLInnerEditText_textColorResIdInner, R.color.L1_2));

            mLabelText = context.getString(ta.getResourceId(R.styleable.DPLInnerEditText_labelTextResIdInner, R.string.default_label));
        } catch (Exception e) {

        } finally {
            ta.recycle();
        }
    }

    /**
     * Invalidating starts the redraw loop that drawLabel continues until the animator finishes.
     */
    private void startMovingLabelUpAnimator() {
        endLabelAllAnimator();
        mLabelMovingUpAnimator.start();
        invalidate();
    }

    private void startMovingLabelDownAnimator() {
        endLabelAllAnimator();
        mLabelMovingDownAnimator.start();
        invalidate();
    }

    /**
     * 设置当前输入框是否是InnerLabel Input
     */
    public void setInnerLabelEditText(boolean isInnerLabelEditText) {
        // Does nothing while no label text is set; otherwise build runs again, which also
        // recreates the paint and both animators and reinstalls the editor-action listener.
        if (!TextUtils.isEmpty(mLabelText) && mLabelText != null) {
            if (isInnerLabelEditText != this.isInnerLabelEditText) {
                this.isInnerLabelEditText = isInnerLabelEditText;
            }
            build(mContext);
        }
    }

    public void setLabelText(CharSequence labelText) {
        // No invalidate here, so the new label appears on the next redraw.
        this.mLabelText = labelText;
    }

    /**
     * 提供外部使用此属性，得知当前输入框是否是InnerLabel
     */
    public boolean isInnerLabelEditText() {
        return this.isInnerLabelEditText;
    }

    /**
     * 当前Input是否是PasswordInputType
     */
    public boolean isPasswordEditText() {
        return this.isPasswordEditText;
    }

    /**
     * 重写View的绘制方法，满足UI要求
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The label is painted before the text; the text layer is translated by the vertical
        // padding only after the raise animation has finished, matching the size change in
        // drawLabel.
        if (isInnerLabelEditText()) {
            drawLabel(canvas);
            canvas.save();
            if (!isLabelInitialState && !mLabelMovingUpAnimator.isRunning()) {
                canvas.translate(0, mInnerLabelVerticalPadding);
            }
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * 焦点变化时，开始设置label的动画
     */
    @Override
    public void onFocusChanged(boolean focused, int focusDirection, Rect previouslyFocusedRect) {
        // Gaining focus always raises a lowered label, while losing focus lowers it only when the
        // field is empty.
        super.onFocusChanged(focused, focusDirection, previouslyFocusedRect);
        if (isInnerLabelEditText()) {
            if (focused) {
                if (isLabelInitialState) {
                    isLabelInitialState = false;
                    startMovingLabelUpAnimator();
                }
            } else if (getText().length() == 0 && !isLabelInitialState) {
                isLabelInitialState = true;
                startMovingLabelDownAnimator();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Plain delegation; measurement is unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 当文本为空时，强制恢复label初始状态
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Covers text set while unfocused, such as programmatic updates. During superclass
        // construction the flag is still false, so the not-yet-created animators are never touched
        // here.
        if (isInnerLabelEditText() && !isFocused()) {
            if (!isLabelInitialState && TextUtils.isEmpty(text)) {
                startMovingLabelDownAnimator();
                isLabelInitialState = true;
            } else if (isLabelInitialState && !TextUtils.isEmpty(text)) {
                isLabelInitialState = false;
                startMovingLabelUpAnimator();
            }
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Plain delegation; touch handling is unchanged.
        return super.onTouchEvent(event);
    }
}
