/*
 * Draws a chip button with an unselected and a selected look, an optional start icon and an end
 * icon that can be a close icon. Construction reads the XML attributes and then runs
 * buildChipButton, which sets size values, builds the color state lists and applies the
 * background, text style and compound drawables in that order. Each public setter reruns that same
 * build through invalidateAfterAttrsChanged, but only when the value actually changes. On Q and
 * above, onMeasure works out its own width from text bounds, icon widths and horizontal padding,
 * capped at CHIP_MAX_WIDTH. That capped width also decides whether the text is ellipsized.
 */
package com.galnetra.android.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.header.shape.ShapeDrawable;
import com.alibaba.intl.android.header.utils.ScreenUtils;

import java.util.Objects;

import unnamed.ColorHelper;

/**
 * 用于加载包含未选中+已选中状态的按钮控件
 */
public class AccioDplChipButton extends AppCompatButton {
    /**
     * Values for mSizeType, usually taken from the chipSizeType attribute. Any other integer
     * leaves the height and padding unset by initChipSizeParams.
     */
    public static final int NORMAL = 0;
    public static final int LARGE = 1;
    private static final int DEFAULT_SIZE_TYPE = LARGE;

    /**
     * Upper bound on the chip's total width: 60% of the screen width, computed once when the class
     * loads. For example, a 1080 px screen gives 648.
     */
    public static int CHIP_MAX_WIDTH = (int) (ScreenUtils.getScreenWidth() * 0.6);

    private final String TAG = "BaseParentChipButton";
    private Context mContext;
    private Resources mResources;

    protected int mSizeType;
    private int mChipHeight;
    private int mTextSize;

    /**
     * Measured text width plus a small margin, filled in by initMeasureParams. It stays 0 until
     * the first measure on Q and above, so an ellipsize check made during construction only sees
     * padding and icons.
     */
    private int mTextWidth;
    /**
     * Width parts summed by getCurrentContentRealWidth: horizontal padding, a 20 dp slot for each
     * icon, and the compound padding next to each icon.
     */
    private int mPaddingH = 0, mIconStartWidth = 0, mIconEndWidth = 0, mCpStart = 0, mCpEnd = 0;

    protected boolean mWithCloseIcon = true, mWithIconStartLeft = false, mWithIconEndRight = false,
            isSelected = false, isInImmersive = false;
    private boolean initiatedSizeParams = false;
    /**
     * Each array holds three lists, built from the solid, stroke and text color arrays in that
     * order. Consumers check for a length of 3 before indexing.
     */
    private ColorStateList[] mNormalColorStateLists, mSelectedColorStateLists;

    protected Drawable mIconStart, mIconEnd;

    protected ShapeDrawable mBackgroundDrawable;

    public AccioDplChipButton(@NonNull Context context) {
        this(context, null);
    }

    public AccioDplChipButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AccioDplChipButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        mContext = getContext();
        mResources = mContext.getResources();

        // Sets the default before the attributes are read, so the chipSizeType attribute can
        // override it.
        mSizeType = DEFAULT_SIZE_TYPE;
        getDefStyle(context, attrs, defStyleAttr);
        buildChipButton();
    }

    private void getDefStyle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Each attribute below replaces its field only when present in XML. The icon flags become
        // true only if the drawable actually resolves to non-null. The finally block recycles the
        // TypedArray even if a read throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseParentChipButton, defStyleAttr, 0);
        try {
            if (typedArray.hasValue(R.styleable.BaseParentChipButton_withCloseIcon)) {
                mWithCloseIcon = typedArray.getBoolean(R.styleable.BaseParentChipButton_withCloseIcon, true);
            }
            if (typedArray.hasValue(R.styleable.BaseParentChipButton_drawableStart)) {
                mIconStart = typedArray.getDrawable(R.styleable.BaseParentChipButton_drawableStart);
                if (mIconStart != null) {
                    mWithIconStartLeft = true;
                }
            }
            if (typedArray.hasValue(R.styleable.BaseParentChipButton_drawableEnd)) {
                mIconEnd = typedArray.getDrawable(R.styleable.BaseParentChipButton_drawableEnd);
                if (mIconEnd != null) {
                    mWithIconEndRight = true;
                }
            }
            if (typedArray.hasValue(R.styleable.BaseParentChipButton_isInImmersive)) {
                isInImmersive = typedArray.getBoolean(R.styleable.BaseParentChipButton_isInImmersive, false);
            }
            if (typedArray.hasValue(R.styleable.BaseParentChipButton_chipSizeType)) {
                mSizeType = typedArray.getInteger(R.styleable.BaseParentChipButton_chipSizeType, DEFAULT_SIZE_TYPE);
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Only LARGE and NORMAL set values, and they differ only in height (36 vs 32 dp) and side
     * padding (16 vs 12 dp). The flag is set in every case, which lets configTextStyle and
     * onMeasure use these fields.
     */
    private void initChipSizeParams() {
        if (mSizeType == LARGE) {
            mChipHeight = ScreenUtils.dp2px(36);
            mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_body2);
            mPaddingH = ScreenUtils.dp2px(16);
        } else if (mSizeType == NORMAL) {
            mChipHeight = ScreenUtils.dp2px(32);
            mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_body2);
            mPaddingH = ScreenUtils.dp2px(12);
        }
        initiatedSizeParams = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void initMeasureParams() {
        // Reapplies the text size, padding and typeface before measuring, so the text bounds
        // reflect the current selected state.
        configTextStyle();

        Rect bounds = new Rect();
        getPaint().getTextBounds(getText(), 0, getText().length(), bounds);
        // The extra 3 dp keeps the measured width a little wider than the tight glyph bounds.
        mTextWidth = bounds.width() + ScreenUtils.dp2px(3);

        int compoundDrawablePadding = getCompoundDrawablePadding();
        if (mIconEnd != null) {
            mIconEndWidth = ScreenUtils.dp2px(20);
            mCpEnd = compoundDrawablePadding;
        }
        // Unlike the end icon, the start icon's width and padding are cleared when there is no
        // icon, so removing it shrinks the chip.
        if (mIconStart != null) {
            mIconStartWidth = ScreenUtils.dp2px(20);
            mCpStart = compoundDrawablePadding;
        } else {
            mIconStartWidth = 0;
            mCpStart = 0;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets gravity on every measure, so centered content is kept even if gravity was changed
        // elsewhere.
        setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            initMeasureParams();
            if (initiatedSizeParams) {
                // Width is padding on both sides plus the capped content width. Height ignores the
                // text and is always mChipHeight, resolved against the parent's spec.
                int contentWidth = getCurrentContentRealWidth();
                int measuredWidth = getPaddingStart() + getPaddingEnd() + contentWidth;
                setMeasuredDimension(
                        resolveSizeAndState(measuredWidth, widthMeasureSpec, 1),
                        resolveSizeAndState(mChipHeight, heightMeasureSpec, 0));
            }
        } else {
            // Below Q the width comes from the default text measurement, while the height is
            // still mChipHeight.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidthAndState()
                    , resolveSizeAndState(mChipHeight, heightMeasureSpec, 0));
        }
    }

    private int getCurrentContentRealWidth() {
        // Unselected chips exclude the end icon and its padding. Example: with no start icon,
        // padding 48 px and text width 209 px, content is 209 px and the total is 305 px, under a
        // cap of 648. With text width 700 px, 96 + 700 ≥ 648, so content becomes 648 − 96 = 552
        // px.
        int contentWidth = mIconStartWidth + mCpStart + mTextWidth + mCpEnd + mIconEndWidth;
        if (!isSelected) {
            contentWidth = mIconStartWidth + mCpStart + mTextWidth;
        }
        if ((mPaddingH * 2 + contentWidth) >= CHIP_MAX_WIDTH) {
            contentWidth = CHIP_MAX_WIDTH - mPaddingH * 2;
        }
        return contentWidth;
    }

    private void buildChipButton() {
        // Size values must be set first, because configTextStyle reads mTextSize and mPaddingH.
        // The color lists must exist before configBackGround and configTextStyle, which fall back
        // to fixed resources when the lists are null.
        initChipSizeParams();

        mNormalColorStateLists = buildNormalChipButtonColorStateList();
        mSelectedColorStateLists = buildSelectedChipButtonColorStateLists();

        configBackGround();
        configTextStyle();
        configEndDrawable();
    }

    private ColorStateList[] buildNormalChipButtonColorStateList() {
        int[] solidColors = new int[4];
        int[] strokeColors = new int[4];
        int[] textColors = new int[4];
        // ColorStateList picks the first spec that matches the view's state, so the empty spec
        // must come last as the catch-all. The order gives pressed, then active, then disabled,
        // then default.
        int[][] states = new int[4][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{android.R.attr.state_active};
        states[2] = new int[]{-android.R.attr.state_enabled};
        states[3] = new int[]{};
        // Immersive mode uses its own palette and a transparent stroke for the disabled and
        // default states. The non-immersive branch keeps a stroke in all four states.
        if (isInImmersive) {
            solidColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1_FF));
            strokeColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.M1_1));
            textColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_1));
            solidColors[1] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1_FF));
            strokeColors[1] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.M1_1));
            textColors[1] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_1));
            solidColors[2] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.T1_2));
            strokeColors[2] = Color.TRANSPARENT;
            textColors[2] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.T1_2));
            solidColors[3] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1));
            strokeColors[3] = Color.TRANSPARENT;
            textColors[3] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1));
        } else {
            solidColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.T1_1));
            strokeColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_2_FF));
            textColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_1));
            solidColors[1] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_2));
            strokeColors[1] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_2_FF));
            textColors[1] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_1));
            solidColors[2] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.T1_2));
            strokeColors[2] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_2_FF));
            textColors[2] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_1));
            solidColors[3] = ContextCompat.getColor(mContext, R.color.T1_1);
            strokeColors[3] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1_FF));
            textColors[3] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.L1_1));
        }

        return new ColorStateList[]{new ColorStateList(states, solidColors), new ColorStateList(states, strokeColors), new ColorStateList(states, textColors)};
    }

    private ColorStateList[] buildSelectedChipButtonColorStateLists() {
        int[] solidColors = new int[1];
        int[] strokeColors = new int[1];
        int[] textColors = new int[1];
        int[][] states = new int[1][];
        // A single empty state set matches every view state, so a selected chip keeps the same
        // colors whether pressed, disabled or idle.
        states[0] = new int[]{};
        if (isInImmersive) {
            solidColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1_FF));
            strokeColors[0] = Color.TRANSPARENT;
            textColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_1_FF));
        } else {
            solidColors[0] = ContextCompat.getColor(mContext, R.color.T1_1);
            strokeColors[0] = ColorHelper.adjustColor(ContextCompat.getColor(mContext, R.color.S1_2_FF));
            textColors[0] = ContextCompat.getColor(mContext, R.color.T1_1);
        }

        return new ColorStateList[]{new ColorStateList(states, solidColors), new ColorStateList(states, strokeColors), new ColorStateList(states, textColors)};
    }

    private void configBackGround() {
        // Removes any state list animator the button theme supplies, so pressing only changes the
        // drawable's colors.
        setStateListAnimator(null);

        mBackgroundDrawable = new ShapeDrawable();
        // The color lists are always built before this runs, so the resource-drawable branch is
        // reached only if that build order changes.
        if (mSelectedColorStateLists != null && mNormalColorStateLists != null &&
                mSelectedColorStateLists.length == 3 && mNormalColorStateLists.length == 3) {
            if (isSelected) {
                // Selected chips get a 2 dp stroke and unselected ones a 1 dp stroke. Both use a
                // semicircle shape and take their colors from the lists built above.
                int strokeWidth = 0;
                mBackgroundDrawable.setSolidData(mSelectedColorStateLists[1]);
                mBackgroundDrawable.setIsSemicircle(true);
                strokeWidth = ScreenUtils.dp2px(2);
                mBackgroundDrawable.setStrokeData(strokeWidth, mSelectedColorStateLists[2], 0, 0);
            } else {
                int strokeWidth = 0;
                mBackgroundDrawable.setSolidData(mNormalColorStateLists[1]);
                mBackgroundDrawable.setIsSemicircle(true);
                strokeWidth = ScreenUtils.dp2px(1);
                mBackgroundDrawable.setStrokeData(strokeWidth, mNormalColorStateLists[2], 0, 0);
            }
            setBackground(mBackgroundDrawable);
        } else {
            if (isSelected) {
                setBackground(isInImmersive ? ContextCompat.getDrawable(mContext, R.drawable.bg_chip_button_immersive_selected)
                        : ContextCompat.getDrawable(mContext, R.drawable.bg_chip_button_normal_selected));
            } else {
                if (isInImmersive) {
                    setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_chip_button_immersive));
                }
                setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_chip_button_normal));
            }
        }
    }

    /**
     * With the close icon enabled, mIconEnd is replaced by the close drawable, discarding any end
     * drawable from XML or setIconEnd. That icon is attached only while selected. Without the
     * close icon, the given end icon is shown in both states. All icons are bounded to 20 dp, with
     * an 8 dp gap.
     */
    private void configEndDrawable() {
        int cp_gap = ScreenUtils.dp2px(8);
        int iconSize = ScreenUtils.dp2px(20);
        if (mWithCloseIcon) {
            mIconEnd = isInImmersive ? ContextCompat.getDrawable(mContext, R.drawable.immclose3x) :
                    ContextCompat.getDrawable(mContext, R.drawable.normalclose3x);
            if (mIconEnd != null) {
                mIconEnd.setBounds(0, 0, iconSize, iconSize);
            }
            if (mIconStart != null) {
                mIconStart.setBounds(0, 0, iconSize, iconSize);
            }
            if (isSelected) {
                setCompoundDrawablesRelative(mIconStart, null, mIconEnd, null);
            } else {
                setCompoundDrawablesRelative(mIconStart, null, null, null);
            }
            setCompoundDrawablePadding(cp_gap);
        } else {
            if (mIconStart != null) {
                mIconStart.setBounds(0, 0, iconSize, iconSize);
            }
            if (mIconEnd != null) {
                mIconEnd.setBounds(0, 0, iconSize, iconSize);
            }
            setCompoundDrawablesRelative(mIconStart, null, mIconEnd, null);
            setCompoundDrawablePadding(cp_gap);
        }
    }

    private void configTextStyle() {
        // Before the size values exist, the text size falls back to the same body2 dimension. Top
        // and bottom padding are zero because height comes from mChipHeight in onMeasure.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, initiatedSizeParams ? mTextSize : mResources.getDimensionPixelSize(R.dimen.dimen_font_size_body2));
        setPaddingRelative(mPaddingH, 0, mPaddingH, 0);
        if (isSelected) {
            setTypeface(FontCompat.getTextViewTypeface(null), Typeface.BOLD);
            if (mSelectedColorStateLists != null && mSelectedColorStateLists.length == 3) {
                setTextColor(mSelectedColorStateLists[0]);
            } else {
                // These fallback colors use isEnabled() at build time, so they do not follow later
                // enabled changes without another rebuild.
                setTextColor(isInImmersive ? ContextCompat.getColor(mContext, R.color.S1_1_FF) : ContextCompat.getColor(mContext, R.color.T1_1));
            }
        } else {
            setTypeface(FontCompat.getTextViewTypeface(null), Typeface.NORMAL);
            if (mNormalColorStateLists != null && mNormalColorStateLists.length == 3) {
                setTextColor(mNormalColorStateLists[0]);
            } else {
                if (isInImmersive) {
                    setTextColor(isEnabled() ? ContextCompat.getColor(mContext, R.color.S1_1_FF) : ContextCompat.getColor(mContext, R.color.T1_2));
                } else {
                    setTextColor(isEnabled() ? ContextCompat.getColor(mContext, R.color.T1_1) : ContextCompat.getColor(mContext, R.color.T1_2));
                }
            }
        }
        setAllCaps(false);
        // A single line plus end ellipsis keeps long text inside the width cap that onMeasure
        // applies.
        setMaxLines(1);
        if (isContentEllipsize()) {
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setEllipsize(null);
        }
    }

    /**
     * Uses the same sum and threshold as getCurrentContentRealWidth: true exactly when that method
     * clips the content width.
     */
    public boolean isContentEllipsize() {
        return (mPaddingH * 2 + getCurrentContentRealWidth()) >= CHIP_MAX_WIDTH;
    }

    /**
     * Rebuilds the full appearance, then asks for a redraw and a new layout so the width and
     * height are measured again. A missing resource ends the rebuild early and silently, skipping
     * invalidate and requestLayout.
     */
    public final void invalidateAfterAttrsChanged() {
        try {
            buildChipButton();
            invalidate();
            requestLayout();
        } catch (Resources.NotFoundException e) {
            // ignore
        }
    }

    public boolean isChipSelected() {
        return this.isSelected;
    }

    public void setChipSelected(boolean selected) {
        if (this.isSelected != selected) {
            this.isSelected = selected;
            invalidateAfterAttrsChanged();
        }
    }

    public boolean isWithCloseIcon() {
        return this.mWithCloseIcon;
    }

    public void setWithCloseIcon(boolean withCloseIcon) {
        if (this.mWithCloseIcon != withCloseIcon) {
            this.mWithCloseIcon = withCloseIcon;
            invalidateAfterAttrsChanged();
        }
    }

    public void setIsInImmersive(boolean isInImmersive) {
        if (this.isInImmersive != isInImmersive) {
            this.isInImmersive = isInImmersive;
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * Equality is checked with Objects.equals, so passing the current drawable does nothing. The
     * flag is set to true even when null is passed.
     */
    public void setIconStart(Drawable iconStart) {
        if (!Objects.equals(mIconStart, iconStart)) {
            this.mIconStart = iconStart;
            this.mWithIconStartLeft = true;
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * When the close icon is enabled, the rebuild immediately overwrites this drawable with the
     * close icon.
     */
    public void setIconEnd(Drawable iconEnd) {
        if (!Objects.equals(mIconEnd, iconEnd)) {
            this.mIconEnd = iconEnd;
            this.mWithIconEndRight = true;
            invalidateAfterAttrsChanged();
        }
    }
}
