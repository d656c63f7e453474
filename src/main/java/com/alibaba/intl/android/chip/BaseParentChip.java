/*
 * A single-line, centered text chip whose look comes from two integer codes: a color type picking
 * text color and a rounded background, and a size type picking height and text size. Construction
 * sets defaults, lets XML attributes override them, then runs buildChip, which derives the size
 * values, applies text size, typeface, padding and truncation, and last the colors. onMeasure
 * keeps TextView's width but replaces the height with the chip height once those values exist. The
 * two setters rebuild, invalidate and relayout only when the code actually changes.
 */
package com.alibaba.intl.android.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.header.shape.ShapeDrawable;
import com.alibaba.intl.android.header.utils.ScreenUtils;

public class BaseParentChip extends AppCompatTextView {
    private final String TAG = "BaseParentChip";
    /**
     * default color type
     */
    public static final int BLACK = 0;
    /**
     * red color type
     */
    public static final int RED = 1;
    /**
     * success color type
     */
    public static final int GREEN = 2;
    /**
     * Color type of notification
     */
    public static final int BLUE = 3;

    /**
     * normal hierarchy
     */
    public static final int NORMAL = 0;
    /**
     * Large hierarchy
     */
    public static final int LARGE = 1;

    /**
     * The color configuration of the widget is not specified
     */
    private static final int DEFAULT_COLOR_TYPE = BLACK;

    /**
     * Widget level is not specified
     */
    private static final int DEFAULT_SIZE_TYPE = NORMAL;

    /**
     * Default size
     */
    private static final int DEFAULT_TEXT_SIZE_DIP = 11;

    /**
     * Color level of the widget
     */
    private int mColorType;

    /**
     * Size level of the widget
     */
    private int mSizeType;

    /**
     * Text color
     */
    private int mTextColor;

    /**
     * Background color
     */
    private int mBackgroundColor;

    /**
     * Horizontal start and end padding in px, fixed at 3 dp by initChipSizeParams.
     */
    private int mPaddingH;

    /**
     * size,unit:px
     */
    private int mTextSize;

    /**
     * Tab height,unit:px
     */
    private int mChipHeight;

    private Resources mResources;

    private Context mContext;

    /**
     * False until initChipSizeParams has run; until then onMeasure measures as a plain TextView,
     * since mChipHeight has no value yet.
     */
    private boolean initiatedSizeParams = false;


    public BaseParentChip(@NonNull Context context) {
        this(context, null);
    }

    public BaseParentChip(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseParentChip(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }


    /**
     * Method: Chip installation method to display style attributes
     *
     * @return: void
     */
    private void buildChip() {
        //Set text to layout center
        setGravity(Gravity.CENTER);
        //initialize configuration size parameters
        initChipSizeParams();
        //Configure form factor
        configChipSize();
        //Configure color
        configChipColors();
    }

    /**
     * color selection
     */
    private void configChipColors() {
        // Any code other than the four known ones gets the same colors as BLACK.
        switch (mColorType) {
            case BLACK: {
                //black text
                mTextColor = ContextCompat.getColor(mContext, R.color.L1_2);
                mBackgroundColor = ContextCompat.getColor(mContext, R.color.S1_2_FF);
                break;
            }
            case RED: {
                mTextColor = ContextCompat.getColor(mContext, R.color.F1_1);

                mBackgroundColor = ContextCompat.getColor(mContext, R.color.FB1_1);
                break;
            }
            case GREEN: {
                mTextColor = ContextCompat.getColor(mContext, R.color.F1_2);

                mBackgroundColor = ContextCompat.getColor(mContext, R.color.FB1_2);
                break;
            }
            case BLUE: {
                mTextColor = ContextCompat.getColor(mContext, R.color.F1_4);

                mBackgroundColor = ContextCompat.getColor(mContext, R.color.FB1_4);
                break;

            }
            default: {
                mTextColor = ContextCompat.getColor(mContext, R.color.L1_2);
                mBackgroundColor = ContextCompat.getColor(mContext, R.color.S1_2_FF);
            }
        }
        //Setting Text Color
        ColorStateList textColorList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},

                },
                new int[]{mTextColor}
        );
        // With a single enabled entry, a disabled chip falls back to the list's default, which is
        // this same color.
        setTextColor(textColorList);
        //Setting the background color
        ColorStateList backgroundColorList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled},

                },
                new int[]{mBackgroundColor}
        );
        ShapeDrawable chipBackground = new ShapeDrawable();
        chipBackground.setSolidData(backgroundColorList);
        // A new background drawable with 4 dp corners is created on every call.
        chipBackground.setCornerRadius(ScreenUtils.dp2px(4));
        setBackgroundDrawable(chipBackground);
    }

    /**
     * properties style installation
     */
    private void configChipSize() {
        //Setting text size
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        //Setting the font weight
        setTypeface(FontCompat.getTextViewTypeface((Typeface) null, Typeface.NORMAL, 0, -1));
        //remove case change
        setAllCaps(false);
        // One line with an end ellipsis keeps long text inside the fixed chip height.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        // Relative padding mirrors in right-to-left layouts; vertical padding is 0 because
        // onMeasure sets the height and gravity centers the text.
        setPaddingRelative(mPaddingH, 0, mPaddingH, 0);
    }

    /**
     * Read of view properties
     *
     * @param attrs
     */
    private void getDefStyle(Context context, AttributeSet attrs, int defStyle) {
        // Reads through getContext() rather than the context argument; hasValue guards leave a
        // field untouched when its attribute is absent, and finally ensures recycling even if a
        // read throws.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BaseParentChip, defStyle, 0);
        try {
            if (typedArray.hasValue(R.styleable.BaseParentChip_colorType)) {
                mColorType = typedArray.getInteger(R.styleable.BaseParentChip_colorType, DEFAULT_COLOR_TYPE);
            }

            if (typedArray.hasValue(R.styleable.BaseParentChip_chipSizeType)) {
                mSizeType = typedArray.getInteger(R.styleable.BaseParentChip_chipSizeType, DEFAULT_SIZE_TYPE);
            }

        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Parameter initialization
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = getContext();
        mResources = mContext.getResources();
        mColorType = DEFAULT_COLOR_TYPE;
        mSizeType = DEFAULT_SIZE_TYPE;

        // This 11 dp size survives only when the size type is neither NORMAL nor LARGE, since
        // initChipSizeParams overwrites it otherwise.
        mTextSize = ScreenUtils.dp2px(DEFAULT_TEXT_SIZE_DIP);

        // The defaults above must be set first, because absent attributes leave the fields as they
        // are.
        getDefStyle(context, attrs, defStyle);

        //build tab
        buildChip();
    }

    /**
     * Method: initialize chip height, text size and horizontal padding
     *
     * @return: void
     */
    private void initChipSizeParams() {
        // For an unknown size type neither branch runs, so height and text size keep their
        // previous values; on the first build that means a height of 0 and the 11 dp text size.
        // Example: LARGE at density 2 gives a 40 px height.
        if (mSizeType == LARGE) {
            mChipHeight = ScreenUtils.dp2px(20);
            mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_body2);
        } else if (mSizeType == NORMAL) {
            mChipHeight = ScreenUtils.dp2px(16);
            mTextSize = mResources.getDimensionPixelSize(R.dimen.dimen_font_size_caption1);
        }
        mPaddingH = ScreenUtils.dp2px(3);

        initiatedSizeParams = true;
    }

    public int getColorType() {
        return mColorType;
    }

    public int getSizeType() {
        return mSizeType;
    }

    /**
     * Method: After the attributes change, update the display effect
     *
     * @return: void
     */
    public void invalidateAfterAttrsChanged() {
        try {
            // The whole chain runs again, so a new size type changes height and text size and a
            // new color type replaces the background; requestLayout makes onMeasure apply the new
            // chip height.
            buildChip();
            invalidate();
            requestLayout();
        } catch (Exception e) {
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is the text width measured by TextView plus padding; with an exact
        // spec the parent's size wins.
        if (initiatedSizeParams) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            //Use setMeasuredDimension to reset the height to the chip size
            int measuredWidth = getMeasuredWidthAndState();
            // resolveSizeAndState gives the chip height when unspecified, the parent size when
            // exact, and the smaller of the two under an at-most limit, flagged too small if cut.
            // Example: a 32 px chip in an at-most 100 px spec measures 32 px.
            int measuredHeight = resolveSizeAndState(mChipHeight, heightMeasureSpec, 0);
            setMeasuredDimension(measuredWidth, measuredHeight);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * No range check: an unknown code is stored and shows the BLACK colors.
     */
    public void setColorType(int type) {
        if (mColorType != type) {
            mColorType = type;
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * No range check: an unknown code keeps the previous height and text size on rebuild.
     */
    public void setSizeType(int type) {
        if (mSizeType != type) {
            mSizeType = type;
            invalidateAfterAttrsChanged();
        }
    }

    /**
     * Final so subclasses cannot override it; the behavior stays TextView's.
     */
    @Override
    public final void setTypeface(@Nullable Typeface tf) {
        super.setTypeface(tf);
    }

    @Override
    public final void setTypeface(@Nullable Typeface tf, int style) {
        super.setTypeface(tf, style);
    }

}
