/*
 * A styled button that centres its text together with up to two icons, and can show a looping
 * Lottie loading animation in the end slot while it is busy. Construction reads the custom XML
 * attributes, then takes one of two paths: the regular path applies icons, padding, line breaking,
 * background and text colour at once; the loading path first loads the animation and applies the
 * same styling in the load listener. Every public setter stores its value and re-runs that same
 * choice through invalidateAfterAttrsChanged. onSizeChanged and onTextChanged recompute the text,
 * icon and content widths that onDraw uses to choose between centred custom drawing and plain
 * TextView drawing.
 */
package com.alibaba.intl.android.button;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.galnetra.android.app.R;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieProperty;

import java.util.Objects;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieTask;
import com.airbnb.lottie.model.KeyPath;

/**
 * <pre>
 *            描述: 基础父Button
 *            按钮分类: 次要按钮, 主按钮, 文字按钮
 *            <p>
 *            处理 图标 置于文字左/右两侧
 *            重写了 draw方法将 图文绘制居中
 *            内部实现了 loading 动画的 isHandling 切换, 为loading的时候将loading动画居中绘制
 *            Button 图标显示逻辑
 *            Button 图标左 = XML 图标左 or 动态图标左
 *            <p>
 *            Button 图标右 = (LoadingState ) ? 动画图标右 : XML 静态 图标右 or 动态图标右
 * </pre>
 */
public class BaseParentButton extends AppCompatButton {

    /**
     * Values for btnType; dealBackGround and dealTextColor switch on exactly these three, so any
     * other value leaves the background and text colour untouched.
     */
    public static final int MINOR_BTN_TYPE = 0; //次要按钮
    public static final int MAJOR_BTN_TYPE = 1; //主按钮
    public static final int TEXT_BTN_TYPE = 2; //文字按钮

    private static final String TAG = "BaseParentButton";

    private static final boolean isFirstInit = false;

    /**
     * Animation resources chosen by initAnimationButton from btnType and btnSize.
     */
    private static final int lottieJsonResRawId16 = R.raw.loading16_16;
    private static final int lottieJsonResRawId20 = R.raw.loading20_20;

    protected boolean isHandling; //手动改变按钮状态的时候,需要notify

    protected Context mContext;
    protected String mText;

    private Drawable mXmlBackground;//第一次设置的背景.
    private boolean isInitXmlBackground = false;//第一次setBackgroundDrawable之后置为true

    private final boolean debug = true;

    /**
     * Set to true as soon as a load task is started in loadingLottieDrawable, before the
     * composition has arrived.
     */
    public boolean animationLoaded = false;

    protected Drawable mIconLeft; //左Icon
    protected Drawable mIconRight; //右Icon
    /**
     * Stays null until the first composition finishes loading; each later load cancels the old
     * drawable and replaces it.
     */
    protected LottieDrawable mLoadingDrawable;


    /**
     * Snapshot of the relative compound drawables, taken after dealIcon installs them.
     */
    private Drawable[] drawables; //当前的compound drawables

    /**
     * Size index; dealCompoundPadding handles 0 to 3 for filled buttons and 0 to 1 for text
     * buttons, and other values leave the padding as it was.
     */
    protected int btnSize = 0;

    protected int btnType = 0;

    /**
     * -1 means no custom colour, so the per-type defaults in dealTextColor and in the loading tint
     * apply.
     */
    @ColorRes
    protected int btnTextColorResId = -1;

    /**
     * Stays -1 until setBgResColor; once set, dealBackGround uses it for every button type.
     */
    @DrawableRes
    protected int btnBgResId = -1;

    protected boolean withIcon = false;
    protected boolean withIconStartLeft = false;
    protected boolean withIconEndRight = false;
    protected boolean isBlueText = false;
    protected boolean isUnderDimBackground = false;

    /**
     * Half the width of the matching icon, set in initMeasuredParams and reset to 0 when both
     * icons are present.
     */
    int textPaddingLeft = 0; //LeftOffset
    int textPaddingRight = 0; //RightOffset

    private int textWidth = 0; //Text内容宽度
    private int textHeight = 0; //Text内容高度

    private int drawableLeftW = 0; //左Icon宽度
    private int drawableLeftH = 0; //左Icon高度

    private int drawableRightW = 0; //右Icon宽度
    private int drawableRightH = 0; //右Icon高度

    private int vWidth = 0; //ViewMinusPadding
    private int vHeight = 0; //ViewMinusPadding

    /**
     * Gap between an icon and the text, read per type and size in initMeasuredParams and used by
     * every offset in centeringIconStrategy.
     */
    private int cp = 0; //Icon与Text的间距

    private int padX = 0; //paddingX
    private int padY = 0; //paddingY

    /**
     * Icons plus gaps plus text; onDraw compares it with mWidth to decide whether the centred
     * drawing fits.
     */
    private int contentWidth = 0; //图、文内容宽度

    private int aliFontWeight = 0;

    private int mFontWeight = 0;


    public int getAliFontWeight() {

        return aliFontWeight;
    }


    public int getBtnSize() {
        return btnSize;
    }

    public int getBtnType() {
        return btnType;
    }


    public Drawable getIconLeft() {
        return mIconLeft;
    }

    public Drawable getIconRight() {
        return mIconRight;
    }

    public boolean isBlueText() {
        return isBlueText;
    }

    public boolean isHandling() {
        return isHandling;
    }

    public boolean isUnderDimBackground() {
        return isUnderDimBackground;
    }

    public boolean isWithIcon() {
        return withIcon;
    }


    public BaseParentButton(@NonNull Context context) {
        this(context, null);
    }

    public BaseParentButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseParentButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * True when a left icon pairs with either the loading animation (only while handling) or a
     * right icon. The second case does not check isHandling, so left plus right icons count as
     * double even while loading.
     */
    public final boolean isDoubleIcon() { //双图标
        boolean D1 = mIconLeft != null && mLoadingDrawable != null && isHandling;
        boolean D2 = mIconLeft != null && mIconRight != null;
        return D1 || D2;
    }

    /**
     * True only when not handling, with a left icon and no right icon; a left icon while handling
     * is never "single left".
     */
    public final boolean isSingleLeftIcon() {
        boolean S1 = mIconLeft != null && mIconRight == null && isHandling == false;
        return S1;
    }

    /**
     * True in two cases: while handling with the animation loaded and no left icon, or while idle
     * with only a right icon. Handling before the animation loads matches neither.
     */
    public final boolean isSingleRightIcon() {
        boolean S1 = mIconLeft == null && mLoadingDrawable != null && isHandling;
        boolean S2 = mIconRight != null && mIconLeft == null && isHandling == false;
        return S1 || S2;
    }


    /**
     * 异步加载loading动画, 返回当前的loadingDrawable
     *
     * @param ctx
     * @param rawId
     */
    public final LottieDrawable loadingLottieDrawable(Context ctx, int rawId) {

        // Loading runs asynchronously, so the drawable and its styling are only set up inside the
        // success listener below.
        LottieTask<LottieComposition> task = LottieCompositionFactory.fromRawRes(ctx, rawId);

        task.addListener(new LottieListener<LottieComposition>() {
            @Override
            public void onResult(LottieComposition composition) {
                // Stops the previous animation before it is dropped, so repeated loads do not
                // leave an old one running.
                if (mLoadingDrawable != null) {
                    mLoadingDrawable.cancelAnimation();
                }
                mLoadingDrawable = new LottieDrawable();
                mLoadingDrawable.setComposition(composition);

                mLoadingDrawable.setRepeatCount(LottieDrawable.INFINITE);

                float alpha = 0.7f;
                // 0.7 * 255 = 178.5, which the int cast truncates to 178.
                mLoadingDrawable.setAlpha((int) (alpha * 255));
                mLoadingDrawable.playAnimation();

                // The "**" key path matches every layer, so the filter tints the whole animation.
                // Text buttons take the custom colour when set, otherwise F1_4 for blue text or
                // S1_1; minor buttons get no tint.
                if (btnType == TEXT_BTN_TYPE) {
                    if (btnTextColorResId != -1) {
                        mLoadingDrawable.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, frameInfo -> {
                            return new PorterDuffColorFilter(ctx.getResources().getColor(btnTextColorResId), PorterDuff.Mode.SRC_ATOP);
                        });
                    } else {
                        if (isBlueText) {
                            mLoadingDrawable.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, frameInfo -> {
                                return new PorterDuffColorFilter(ctx.getResources().getColor(R.color.F1_4), PorterDuff.Mode.SRC_ATOP);
                            });
                        } else {
                            mLoadingDrawable.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, frameInfo -> {
                                return new PorterDuffColorFilter(ctx.getResources().getColor(R.color.S1_1), PorterDuff.Mode.SRC_ATOP);
                            });
                        }
                    }
                }

                // For major buttons the colour is resolved once here and captured by the lambda,
                // while the text-button lambdas resolve theirs on every frame.
                if (btnType == MAJOR_BTN_TYPE) {
                    int color = ctx.getResources().getColor(R.color.S1_1);
                    mLoadingDrawable.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, frameInfo -> {
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    });
                }

                // Restyles now that mLoadingDrawable is set, which lets dealIcon install it as the
                // end compound drawable.
                dealWithAnimButtonAttrs(ctx);

            }
        });

        task.addFailureListener(new LottieListener<Throwable>() {
            @Override
            public void onResult(Throwable throwable) {
                Objects.toString(throwable);
            }
        });

        // Set once the task is registered, whether or not it later succeeds.
        animationLoaded = true;

        // Returns whatever the field holds at this point: null or the previous drawable if the
        // listener has not run yet.
        return mLoadingDrawable;
    }

    /**
     * 初始化xml属性.
     *
     * @param attrs
     * @param defStyleAttr
     */
    private final void init(Context ctx, AttributeSet attrs, int defStyleAttr) {

        // getDefStyle always returns true here, so the styling below always runs.
        boolean isHappy = getDefStyle(ctx, attrs, defStyleAttr);

        if (isHappy) {

            // Height is handled before the loading-or-regular branch, so both paths start from the
            // same height.
            ButtonDPLAttrUtil.dealBtnHeight(ctx, attrs, this, btnType, btnSize);

            /**
             * xml define isHandling = true 走loading动画的初始化.
             */
            if (isHandling) {
                initAnimationButton(ctx);
            } else {
                initRegularButton(ctx);
            }

        }

    }


    /**
     * 初始化 & 开始载入Loading动画
     *
     * @param ctx
     */
    private final void initAnimationButton(Context ctx) {
        if (btnType == TEXT_BTN_TYPE) {
            if (btnSize == 1) {
                loadingLottieDrawable(ctx, lottieJsonResRawId20);
            } else {
                loadingLottieDrawable(ctx, lottieJsonResRawId16);
            }
        } else {
            if (btnSize == 3) {
                loadingLottieDrawable(ctx, lottieJsonResRawId20);
            } else {
                loadingLottieDrawable(ctx, lottieJsonResRawId16);
            }
        }
    }

    /**
     * Recomputes all layout numbers that centeringIconStrategy and onDraw read. It runs from
     * onSizeChanged and onTextChanged, so it sees the measured size of the latest layout pass.
     */
    private void initMeasuredParams() {
        // Applied first because it can change the text size, which the text bounds below depend
        // on.
        dealBtnSize();
        Rect bounds = new Rect();
        Paint textPaint = getPaint();//所有的text通用是用这里的paint
        String text = this.mText;
        // mText is captured in getDefStyle and refreshed in onTextChanged. An empty string gives
        // textWidth 0.
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        textWidth = bounds.width();
        textHeight = bounds.height();

        if (mIconLeft != null) {
            drawableLeftW = mIconLeft.getIntrinsicWidth();
            drawableLeftH = mIconLeft.getIntrinsicHeight();
            // Half the icon width, used to pull a single icon back toward the text in
            // centeringIconStrategy.
            textPaddingLeft = mIconLeft.getIntrinsicWidth() / 2;
        }
        if (mIconRight != null) {
            drawableRightW = mIconRight.getIntrinsicWidth();
            drawableRightH = mIconRight.getIntrinsicHeight();
            textPaddingRight = mIconRight.getIntrinsicWidth() / 2;
        }
        if (isHandling) {
            if (mLoadingDrawable != null) {
                drawableRightW = mLoadingDrawable.getIntrinsicWidth();
                drawableRightH = mLoadingDrawable.getIntrinsicHeight();
                textPaddingRight = mLoadingDrawable.getIntrinsicWidth() / 2;
            }
        }


        // With both icons, the double-icon branch places each icon from the text edges, so the
        // half-width offsets are cleared.
        if (this.mIconLeft != null && this.mIconRight != null) {
            textPaddingLeft = 0;
            textPaddingRight = 0;
        }


        // Compound padding includes the compound drawables, so padX grows with the icons that
        // dealIcon installed.
        this.padX = this.getCompoundPaddingLeft() + this.getCompoundPaddingRight();
        this.padY = this.getCompoundPaddingTop() + this.getCompoundPaddingBottom();

        this.cp = ButtonDPLAttrUtil.initCompoundPaddingToBtnSize(btnType, btnSize, getContext());
        // The measured size is stored in mWidth and mHeight, which onDraw later compares with
        // contentWidth.
        this.mWidth = this.getMeasuredWidth();
        this.mHeight = this.getMeasuredHeight();

        this.vWidth = this.mWidth - padX;
        this.vHeight = this.mHeight - padY;

        // Example: left icon 16, cp 8, text 60 gives 84; with a 16 px right icon too, the double
        // case gives 16 + 8 + 60 + 8 + 16 = 108.
        if (isSingleLeftIcon()) { //只有icon-Left情况
            this.contentWidth = this.drawableLeftW + this.cp + this.textWidth;
        } else if (isSingleRightIcon()) { //只有Icon-Right情况
            this.contentWidth = this.drawableRightW + this.cp + this.textWidth;
        } else if (isDoubleIcon()) {
            this.contentWidth = this.drawableLeftW + this.cp + this.textWidth + this.cp + this.drawableRightW;
        } else { //无图标情况
            this.contentWidth = this.textWidth;
        }

    }

    /**
     * Regular, non-loading path. It stops any running animation so that an animation left over
     * from a loading state does not keep running once the button returns to normal.
     */
    private void initRegularButton(Context ctx) {
        if (mLoadingDrawable != null) {
            mLoadingDrawable.cancelAnimation();
        }
        // A missing resource stops styling part-way. The exception is swallowed, so the view keeps
        // whatever was already applied; clickable and alpha are still set.
        try {
            dealStyle(ctx, isHandling);
        } catch (Resources.NotFoundException e) {

        }
        // The regular state is always clickable; the loading path in dealWithAnimButtonAttrs sets
        // it to false.
        setClickable(true);
        if (isEnabled()) { //enable 时正常显示, 否则半透明
            ButtonDPLAttrUtil.dealBtnRegularSetAlpha(ctx, this, isHandling, 1.0F);
        } else {
            ButtonDPLAttrUtil.dealBtnRegularSetAlpha(ctx, this, isHandling, 0.5F);
        }
    }

    /**
     * Height comes from the type and size table in ButtonDPLAttrUtil, not from the text. The width
     * asked for is the horizontal padding plus the suggested minimum, which the width spec can
     * then override.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text width is not part of this minimum.
        int minimumWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int measuredWidth = View.resolveSizeAndState(minimumWidth, widthMeasureSpec, 1);
        int measuredHeight = ButtonDPLAttrUtil.initBtnHeight(btnType, btnSize, getContext());
        this.setMeasuredDimension(measuredWidth, View.resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
    }

    private int mWidth;
    private int mHeight;

    /**
     * Each size change refreshes the measured numbers, so contentWidth and mWidth stay in step
     * with the view's real size.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initMeasuredParams();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // mText is still null while the superclass constructor sets the initial text, because
        // getDefStyle has not run yet. That skips measuring before the fields are ready.
        if (mText != null) {
            mText = text.toString();
            initMeasuredParams();
        }
    }

    public final void drawText(Canvas canvas, float offsetX) {
        Layout layout = getLayout();
        // Shift binds more loosely than subtraction, so this halves the leftover height. Example:
        // measured 40, paddings 0, layout 20 gives 10, which centres the text vertically.
        int height = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom() - layout.getHeight() >> 1;
        canvas.save();
        canvas.translate(offsetX, getExtendedPaddingTop() + height);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws icons and text itself instead of through TextView's compound-drawable drawing. The
     * text paint colour is set first, because drawText uses the layout's paint directly.
     */
    public final void centeringIconStrategy(Canvas canvas) {

        //图标与文字整体居中绘制.

        ButtonDPLAttrUtil.setBtnTextPaintColor(btnType, btnTextColorResId, isBlueText, isUnderDimBackground, getPaint(), getContext());

        // Static right icon. The offset starts at the text's right edge and pulls back half the
        // icon width. Example: width 200, text 60, icon 16, cp 8 gives 100 + 30 - 8 + 4 = 126.
        if (isSingleRightIcon()) {
            if (mIconRight != null && !isHandling) {
                Rect positions = mIconRight.getBounds();
                float offX = getWidth() / 2
                        + textWidth / 2
                        - textPaddingRight
                        + cp / 2;
                // If the icon would run past the right edge, it is pinned inside the right padding
                // instead.
                if ((offX + positions.width()) >= getWidth()) {
                    offX = getWidth() - positions.width() - getPaddingRight();
                }
                canvas.save();
                // Bounds come from dealIcon as (0, 0, intrinsic size), so bottom is the icon
                // height and this centres it vertically.
                canvas.translate(offX, (getHeight() / 2 - positions.bottom / 2));

                mIconRight.draw(canvas);

                canvas.restore();
                drawText(canvas, getPaddingLeft());
            }
        }

        if (isSingleRightIcon()) { //loading动画作为右图标
            // The animation is drawn here while isHandling; the block above draws mIconRight only
            // when not handling.
            if (mLoadingDrawable != null && isHandling) {
                Rect positions = mLoadingDrawable.getBounds();
                float offX = getWidth() / 2
                        + textWidth / 2
                        - textPaddingRight
                        + cp / 2;
                if ((offX + positions.width()) >= getWidth()) {
                    offX = getWidth() - positions.width() - getPaddingRight();
                }
                canvas.save();
                canvas.translate(offX, (getHeight() / 2 - positions.bottom / 2));

                mLoadingDrawable.draw(canvas);

                canvas.restore();
                // The text is shifted left by one cp to make room for the animation on its right.
                drawText(canvas, getPaddingLeft() - cp);
            }
        }


        if (isSingleLeftIcon()) {
            Rect positions = mIconLeft.getBounds();
            // Centres the icon and text as one group. Example: width 200, text 60, icon 16, cp 8
            // gives 100 - 30 - 8 - 4 = 58.
            float offX = getWidth() / 2 -
                    textWidth / 2 -
                    drawableLeftW / 2 -
                    cp / 2;

            // If the icon overflows, it falls back to the left padding.
            if ((offX + positions.width()) >= getWidth()) {
                offX = getPaddingLeft();
            }

            canvas.save();
            canvas.translate(offX, (getHeight() / 2 - positions.bottom / 2));
            mIconLeft.draw(canvas);
            canvas.restore();

            // The text layout is translated past the icon and its gap.
            drawText(canvas, getPaddingLeft() + drawableLeftW + cp);
        } else if (mIconLeft != null && (isHandling ? mLoadingDrawable : mIconRight) != null) {//双图标情况,

            Drawable rightIcon = isHandling ? mLoadingDrawable : mIconRight;
            Rect positions = mIconLeft.getBounds();
            Rect rightIconPositions = rightIcon.getBounds();

            // The left icon ends one cp before the text and the right drawable starts two cp after it.
            // With width 200, text 60, icon 16 and cp 8: 100 - 30 - 16 - 8 = 46 and 100 + 30 + 16
            // = 146.
            float offX = getWidth() / 2 - textWidth / 2 - drawableLeftW - cp;
            float offX2 = getWidth() / 2 + textWidth / 2 + cp + cp;//compoundDrawablePadding

            // Each icon is clamped separately: the right one against the right padding, the left
            // one to the left padding.
            if ((offX2 + rightIconPositions.width()) >= getWidth()) {
                offX2 = getWidth() - rightIconPositions.width() - getPaddingRight();
            }
            if ((offX + positions.width()) >= getWidth()) {
                offX = getPaddingLeft();
            }

            canvas.save();
            // The left icon is centred on the taller of the two icon bounds, while the right one
            // is centred on its own height.
            canvas.translate(offX, (getHeight() / 2 - Math.max(rightIconPositions.bottom / 2, positions.bottom / 2)));
            mIconLeft.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.translate(offX2, (getHeight() / 2 - rightIconPositions.bottom / 2));
            rightIcon.draw(canvas);
            canvas.restore();

            drawText(canvas, getPaddingLeft() + cp + cp);
        }


    }

    /**
     * Icon buttons always get one line. Others get two, except size 0 filled buttons, which are
     * forced back to one. Example: a text button of size 0 without icons keeps two lines. Overflow
     * is always ellipsized at the end.
     */
    public final void dealBreakStrategy() {
        if (withIcon) {
            setMaxLines(1);//限制Icon文字单行不折行
        } else {
            setMaxLines(2);
        }
        // Runs after the icon rule, so it overrides the two-line limit for small non-text buttons.
        if (btnSize == 0
                && btnType != TEXT_BTN_TYPE) {
            setMaxLines(1);
        }
        setEllipsize(TextUtils.TruncateAt.END);
    }


    /**
     * 获取自定义属性,并 动态设置
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @return
     */
    private boolean getDefStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads the custom attributes into fields. Each attribute only overwrites its default when
        // present, except isUnderDimBackground, which is always read with a false default.
        this.mContext = context;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BaseParentButton, defStyleAttr, 0);

        // The initial text is captured here, and from then on onTextChanged keeps it current.
        this.mText = getText().toString();

        try {

            if (typedArray.hasValue(R.styleable.BaseParentButton_btnType)) {
                this.btnType = typedArray.getInteger(R.styleable.BaseParentButton_btnType, 0);
            }
            if (typedArray.hasValue(R.styleable.BaseParentButton_btnTextColor)) {
                // Read as a colour resource id; -1 means none
                // set.
                this.btnTextColorResId = typedArray.getResourceId(R.styleable.BaseParentButton_btnTextColor, -1);
            }
            if (typedArray.hasValue(R.styleable.BaseParentButton_btnIsBlueText)) {
                this.isBlueText = typedArray.getBoolean(R.styleable.BaseParentButton_btnIsBlueText, false);
            }

            // Read without hasValue, so an absent attribute resets the flag to false.
            this.isUnderDimBackground = typedArray.getBoolean(R.styleable.BaseParentButton_btnIsUnderDimBackground, false);

            if (typedArray.hasValue(R.styleable.BaseParentButton_btnSize)) {
                this.btnSize = typedArray.getInteger(R.styleable.BaseParentButton_btnSize, 0);
            }

            if (typedArray.hasValue(R.styleable.BaseParentButton_btnWithIcon)) {
                this.withIcon = typedArray.getBoolean(R.styleable.BaseParentButton_btnWithIcon, false);
            }

            // A successfully loaded XML icon also forces withIcon on, whatever btnWithIcon said.
            if (typedArray.hasValue(R.styleable.BaseParentButton_btnIconLeft)) {
                this.mIconLeft = typedArray.getDrawable(R.styleable.BaseParentButton_btnIconLeft);
                if (this.mIconLeft != null) {
                    this.withIconStartLeft = true;
                    this.withIcon = true;
                }
            }
            if (typedArray.hasValue(R.styleable.BaseParentButton_btnIconRight)) {
                this.mIconRight = typedArray.getDrawable(R.styleable.BaseParentButton_btnIconRight);
                if (this.mIconRight != null) {
                    this.withIconEndRight = true;
                    this.withIcon = true;
                }
            }
            if (typedArray.hasValue(R.styleable.BaseParentButton_btnIsHandling)) {
                this.isHandling = typedArray.getBoolean(R.styleable.BaseParentButton_btnIsHandling, false);
            }

            if (typedArray.hasValue(R.styleable.BaseParentButton_aliFontWeight)) {
                this.aliFontWeight = typedArray.getInt(R.styleable.BaseParentButton_aliFontWeight, 0);
            }

            // The platform textFontWeight attribute is read only on API 26 and up; older devices
            // keep mFontWeight at 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (typedArray.hasValue(R.styleable.BaseParentButton_android_textFontWeight)) {
                    this.mFontWeight = typedArray.getInt(R.styleable.BaseParentButton_android_textFontWeight, -1);
                }
            }

        } finally {
            typedArray.recycle(); //这个务必有
        }
        // Always true, so init never skips styling.
        return true;
    }

    /**
     * 处理按钮样式: 图标, 尺寸, 折行, 背景, 文字颜色
     *
     * @param context
     * @param isHandling
     */
    private final void dealStyle(Context context, boolean isHandling) {
        // dealIcon runs first so that the compound drawables and padding are in place before size,
        // line breaking, background and colour are applied.
        dealIcon(isHandling);
        dealBtnSize();
        dealBreakStrategy();
        setAllCaps(false);
        // Removing the state list animator drops the platform's press elevation animation.
        setStateListAnimator(null);
        dealBackGround(context);
        dealTextColor(context);
    }

    /**
     * @param context
     */
    public void dealBackGround(Context context) {
        // A background set with setBgResColor wins for every type. The minor and text types then
        // choose a dim variant when isUnderDimBackground is set.
        switch (btnType) {
            case MINOR_BTN_TYPE:
                if (btnBgResId != -1) {
                    setBackgroundDrawable(getResources().getDrawable(btnBgResId));
                } else if (isUnderDimBackground) {
                    setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_minor_dim));
                } else {
                    setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_minor));
                }
                break;

            case MAJOR_BTN_TYPE:
                if (btnBgResId != -1) {
                    setBackgroundDrawable(getResources().getDrawable(btnBgResId));
                } else {
                    setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_major));
                }
                break;

            case TEXT_BTN_TYPE:
                if (btnBgResId != -1) {
                    setBackgroundDrawable(getResources().getDrawable(btnBgResId));
                } else if (isUnderDimBackground) {
                    setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_text_dim));
                } else {
                    setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_text));
                }
                break;
        }
    }

    public void dealTextColor(Context context) {
        switch (btnType) {
            case MINOR_BTN_TYPE:
                // A custom colour is applied as a single colour, so pressed and disabled states no
                // longer change the text colour; the defaults are state lists. Dim minor and dim
                // text buttons reuse the major colour list.
                if (btnTextColorResId != -1) {
                    setTextColor(getResources().getColor(btnTextColorResId));
                } else if (isUnderDimBackground) {
                    setTextColor(getResources().getColorStateList(R.color.selector_btn_text_color_major));
                } else {
                    setTextColor(getResources().getColorStateList(R.color.selector_btn_text_color_minor));
                }
                break;

            case MAJOR_BTN_TYPE:
                if (btnTextColorResId != -1) {
                    setTextColor(getResources().getColor(btnTextColorResId));
                } else {
                    setTextColor(getResources().getColorStateList(R.color.selector_btn_text_color_major));
                }
                break;

            case TEXT_BTN_TYPE:
                if (btnTextColorResId != -1) {
                    setTextColor(getResources().getColor(btnTextColorResId));
                } else if (isUnderDimBackground) {
                    setTextColor(getResources().getColorStateList(R.color.selector_btn_text_color_major));
                } else if (isBlueText) {
                    setTextColor(getResources().getColorStateList(R.color.selector_btn_text_color_blue));
                } else {
                    setTextColor(getResources().getColorStateList(R.color.selector_btn_text_color_minor));
                }
                break;
        }
    }

    /**
     * loading 动画加载完成后处理样式与透明度.
     *
     * @param context
     */
    public void dealWithAnimButtonAttrs(Context context) {
        try {
            dealStyle(context, isHandling);
            setClickable(false);
            ButtonDPLAttrUtil.dealBtnIsHandlingSetAlpha(context, this, isHandling);
        } catch (Resources.NotFoundException e) {

        }
    }

    /**
     * 设置左右图标: loading 时右侧为loading动画, 否则为右Icon
     */
    private final void dealIcon(boolean isHandling) {
        // Loading state: the end slot holds the animation instead of mIconRight, but only once the
        // animation has loaded. Before that the compound drawables stay as they were.
        if (isHandling) {

            // Setting the callback to this lets a drawable, the running animation included, ask
            // the view to redraw itself.
            if (mLoadingDrawable != null) {
                if (mIconLeft != null) {
                    mIconLeft.setBounds(0, 0, mIconLeft.getIntrinsicWidth(), mIconLeft.getIntrinsicHeight());
                    mIconLeft.setCallback(this);
                }
                if (mLoadingDrawable != null) {
                    mLoadingDrawable.setBounds(0, 0, mLoadingDrawable.getIntrinsicWidth(), mLoadingDrawable.getIntrinsicHeight());
                    mLoadingDrawable.setCallback(this);
                }
                // Relative setters put the first drawable at the start and the third at the end,
                // which swaps sides in right-to-left layouts.
                setCompoundDrawablesRelativeWithIntrinsicBounds(mIconLeft, null, mLoadingDrawable, null);
                drawables = getCompoundDrawablesRelative();
            }

        } else {

            if (mIconLeft != null) {
                mIconLeft.setBounds(0, 0, mIconLeft.getIntrinsicWidth(), mIconLeft.getIntrinsicHeight());
                mIconLeft.setCallback(this);
            }
            if (mIconRight != null) {
                mIconRight.setBounds(0, 0, mIconRight.getIntrinsicWidth(), mIconRight.getIntrinsicHeight());
                mIconRight.setCallback(this);
            }
            setCompoundDrawablesRelativeWithIntrinsicBounds(mIconLeft, null, mIconRight, null);

            drawables = getCompoundDrawablesRelative();
        }
        // Padding is reapplied and a layout requested on both branches, even when the loading
        // branch changed no drawables.
        dealCompoundPadding(btnSize);
        requestLayout();
    }

    public void dealBtnSize() {
        ButtonDPLAttrUtil.dealBtnSizeWithWeight(this, this.btnType, this.btnSize, aliFontWeight, mFontWeight);
    }


    /**
     * 按btnSize设置图标与文字的间距及左右内边距
     *
     * @param size
     */
    public final void dealCompoundPadding(int size) {
        // Text buttons lose all padding and use 4 dp or 8 dp gaps. Filled buttons use 8, 8, 12 and
        // 24 dp side padding for sizes 0 to 3, with an 8 dp gap only at size 3. Top and bottom
        // padding are always zeroed.
        if (this.btnType == TEXT_BTN_TYPE) {
            if (size == 0) {
                setCompoundDrawablePadding(dip2pixel(4));
                setPadding(0, 0, 0, 0);
            } else if (size == 1) {
                setCompoundDrawablePadding(dip2pixel(8));
                setPadding(0, 0, 0, 0);
            }
        } else {
            if (size == 0) {
                setCompoundDrawablePadding(dip2pixel(4));
                setPadding(dip2pixel(8), 0, dip2pixel(8), 0);
            } else if (size == 1) {
                setCompoundDrawablePadding(dip2pixel(4));
                setPadding(dip2pixel(8), 0, dip2pixel(8), 0);
            } else if (size == 2) {
                setCompoundDrawablePadding(dip2pixel(4));
                setPadding(dip2pixel(12), 0, dip2pixel(12), 0);
            } else if (size == 3) {
                setCompoundDrawablePadding(dip2pixel(8));
                setPadding(dip2pixel(24), 0, dip2pixel(24), 0);
            }
        }
    }


    /**
     * dp转px
     *
     * @param dipValue
     * @return
     */
    public int dip2pixel(int dipValue) {
        // applyDimension returns a float and the cast truncates. Example: 4 dp at density 2.625 is
        // 10.5, which becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dipValue, getContext().getResources().getDisplayMetrics());
    }

    /**
     * 属性变化后重新初始化按钮
     */

    public final void invalidateAfterAttrsChanged(Context context) {
        // Re-runs the same choice as init. In the loading state this starts a fresh load task on
        // every call.
        if (isHandling) {
            initAnimationButton(context);
        } else {
            initRegularButton(context);
        }
    }

    /**
     * Returns early on an unchanged weight, so a full restyle runs only on a real change.
     */
    public void setAliFontWeight(int aliFontWeight) {
        if (this.aliFontWeight == aliFontWeight) {
            return; // do nothing
        }
        this.aliFontWeight = aliFontWeight;
        invalidateAfterAttrsChanged(mContext);
    }

    /**
     * 记录第一次设置的背景
     *
     * @param bg
     */
    @Override
    public void setBackgroundDrawable(@Nullable Drawable bg) {
        // Only the first call records mXmlBackground; later calls still change the visible
        // background but not the recorded one.
        super.setBackgroundDrawable(bg);
        if (!isInitXmlBackground) {
            this.mXmlBackground = bg;
        }
        isInitXmlBackground = true;
    }

    /**
     * 设置背景资源
     *
     * @param btnBgResId
     */
    public void setBgResColor(int btnBgResId) {
        this.btnBgResId = btnBgResId;
        // The background is set right away and then reapplied by dealBackGround during the
        // restyle.
        setBackgroundDrawable(getResources().getDrawable(btnBgResId));
        invalidateAfterAttrsChanged(mContext);
    }

    /**
     * 设置是否蓝色文字
     *
     * @param isBlueText
     */
    public void setBlueText(Boolean isBlueText) {
        this.isBlueText = isBlueText;
        invalidateAfterAttrsChanged(mContext);
    }

    /**
     * @param btnSize
     */
    public void setBtnSize(int btnSize) {
        this.btnSize = btnSize;
        invalidateAfterAttrsChanged(mContext);
    }

    /**
     * @param btnType
     */
    public void setBtnType(int btnType) {
        this.btnType = btnType;
        invalidateAfterAttrsChanged(mContext);
    }

    public void setCustomTextColor(@ColorRes int btnTextColor) {
        this.btnTextColorResId = btnTextColor;
        // The colour is shown at once, then dealTextColor reapplies it from the stored id during
        // the restyle.
        setTextColor(getResources().getColor(btnTextColor));
        invalidateAfterAttrsChanged(mContext);
    }

    /**
     * 自定义向Button中传递图标
     *
     * @param iconLeft
     */
    public void setIconLeft(Drawable iconLeft) {
        this.mIconLeft = iconLeft;
        invalidateAfterAttrsChanged(mContext);
    }

    /**
     * @param iconRight
     */
    public void setIconRight(Drawable iconRight) {
        this.mIconRight = iconRight;
        invalidateAfterAttrsChanged(mContext);
    }


    /**
     * Only a real change restyles. Switching on starts an animation load; switching off cancels
     * the animation and restores the regular, clickable look.
     */
    public void setIsHandling(boolean isHandling) {
        if (this.isHandling != isHandling) {
            this.isHandling = isHandling;
            invalidateAfterAttrsChanged(mContext);
        }
    }

    /**
     * Declared final so subclasses cannot change how typefaces are applied; both overloads only
     * delegate to the superclass.
     */
    @Override
    public final void setTypeface(@Nullable Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public final void setTypeface(@Nullable Typeface tf, int style) {
        super.setTypeface(tf, style);
    }

    public void setUnderDimBackground(boolean isUnderDimBackground) {
        if (this.isUnderDimBackground != isUnderDimBackground) {
            this.isUnderDimBackground = isUnderDimBackground;
            invalidateAfterAttrsChanged(mContext);
        }
    }

    public void setWithIcon(boolean btnWithIcon) {
        this.withIcon = btnWithIcon;
        invalidateAfterAttrsChanged(mContext);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Custom centred drawing runs, once the loading animation has loaded, when loading without
        // icons or when the content fits inside the measured width; when not loading, it runs when
        // icons are set and the content fits. Otherwise TextView draws normally, including its
        // compound drawables.
        if ((isHandling && mLoadingDrawable != null && (contentWidth < this.mWidth))
                ||
                isHandling && mLoadingDrawable != null && withIcon == false)
        {
            centeringIconStrategy(canvas);
        } else if (!isHandling && contentWidth < this.mWidth && withIcon) {
            centeringIconStrategy(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

}
