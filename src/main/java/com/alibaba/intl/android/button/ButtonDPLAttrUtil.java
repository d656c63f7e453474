/*
 * Static helpers that size, fade and color a button-like TextView from two integer codes, a color
 * type and a size type, each mapped through if-chains to dp values, font sizes or color resources.
 * Heights go through dip2pixel and are applied either as a fixed height or, via
 * dealDplButtonMinHeight, as a minimum height that yields to an android:minHeight already in the
 * layout attributes. initBtnHeight returns the same heights as numbers for callers that measure
 * themselves. Codes outside the chains leave the view untouched or yield 0.
 */
package com.alibaba.intl.android.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.font.FontCompat;

/**
 * Base method for setting the attribute of DPL button
 */
class ButtonDPLAttrUtil {
    private static final String TAG = "DPLUtil";


    /**
     * With color type 2 and size 0 or 1 the height is fixed with setHeight and the attributes are
     * not consulted; every other known pair only sets a minimum height. Size types outside 0 to 3
     * change nothing.
     */
    public static void dealBtnHeight(Context context, AttributeSet attrs, TextView textView, int colorType, int sizeType) {
        if (textView != null) {
            if (colorType == 2) {
                if (sizeType == 0) {
                    textView.setHeight(dip2pixel(32, context));
                } else if (sizeType == 1) {
                    textView.setHeight(dip2pixel(36, context));
                } else if (sizeType == 2) {
                    dealDplButtonMinHeight(context, attrs, textView, dip2pixel(36, context));
                } else if (sizeType == 3) {
                    dealDplButtonMinHeight(context, attrs, textView, dip2pixel(36, context));
                }
            } else {
                if (sizeType == 0) {
                    dealDplButtonMinHeight(context, attrs, textView, dip2pixel(24, context));
                } else if (sizeType == 1) {
                    dealDplButtonMinHeight(context, attrs, textView, dip2pixel(32, context));
                } else if (sizeType == 2) {
                    dealDplButtonMinHeight(context, attrs, textView, dip2pixel(40, context));
                } else if (sizeType == 3) {
                    dealDplButtonMinHeight(context, attrs, textView, dip2pixel(48, context));
                }
            }
        }
    }

    public static void dealBtnIsHandlingSetAlpha(Context context, TextView textView, boolean isHandling) {
        if (textView != null && isHandling) {
            // Only a true flag changes anything; a false flag leaves the current alpha as it is
            // rather than restoring it.
            textView.setAlpha(0.5f);
        }
    }

    public static void dealBtnRegularSetAlpha(Context context, TextView textView, boolean isEnable, float enableAlpha) {
        if (context != null && textView != null && !isEnable) {
            // The given alpha is applied only to a disabled view; an enabled view keeps whatever
            // alpha it already has. The context is checked but not otherwise used.
            textView.setAlpha(enableAlpha);
        }
    }

    /**
     * select typeface fontsize to be recorded by dpl
     *
     * @deprecated use {@link #dealBtnSizeWithWeight} method
     *
     * @param textView   buttonview refer to the properties
     * @param colorType  button color type
     * @param sizeType   button size type
     */
    @Deprecated
    public static void dealBtnSize(TextView textView, int colorType, int sizeType) {
        // Zero for both weight arguments is what this older entry point hands on to FontCompat.
        dealBtnSizeWithWeight(textView, colorType, sizeType, 0, 0);
    }

    /**
     * select typeface fontsize to be recorded by dpl
     *
     * @param textView     buttonview refer to the properties
     * @param colorType    button color type
     * @param sizeType     button size type
     * @param platformArg1 first font weight argument passed to FontCompat
     * @param platformArg2 second font weight argument passed to FontCompat
     */
    public static void dealBtnSizeWithWeight(TextView textView, int colorType, int sizeType, int platformArg1, int platformArg2) {
        if (textView != null) {
            // -1 marks no match: for a size type outside 0 to 3 the check below skips both text
            // size and typeface. Example: color type 1 with size 3 gives 16 dip bold, with size 0
            // gives 13 dip normal.
            int fontSize = -1;
            int style = Typeface.NORMAL;

            if (colorType == 2) {
                if (sizeType == 0) {
                    fontSize = 13;
                    style = Typeface.BOLD;
                } else if (sizeType == 1 ||
                        sizeType == 2 ||
                        sizeType == 3) {
                    fontSize = 16;
                    style = Typeface.BOLD;
                }
            } else {
                if (sizeType == 0) {
                    fontSize = 13;
                } else if (sizeType == 1) {
                    fontSize = 13;
                    style = Typeface.BOLD;
                } else if (sizeType == 2) {
                    fontSize = 13;
                    style = Typeface.BOLD;
                } else if (sizeType == 3) {
                    fontSize = 16;
                    style = Typeface.BOLD;
                }
            }

            if (fontSize > 0) {

                // The unit is dip, not sp, so the text does not follow the system font scale.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

                if (FontCompat.isEnableFontCompat()) {
                    // The view's current typeface goes in along with the chosen style and the two
                    // weight arguments.
                    Typeface typeface = FontCompat.getTextViewTypeface(textView.getTypeface(), style, platformArg1, platformArg2);
                    textView.setTypeface(typeface);
                } else {
                    // Without font compatibility the family is replaced by sans-serif in the
                    // chosen style, dropping any family set earlier.
                    textView.setTypeface(Typeface.create("sans-serif", style));
                }
            }
        }
    }

    /**
     * Applies the button height as minimum height unless the attributes already define one
     *
     * @param context    context used to read the attributes
     * @param attrs      properties to be recorded
     * @param textView   view whose minimum height is set
     * @param btnHeight  minimum height in px
     */
    public static void dealDplButtonMinHeight(Context context, AttributeSet attrs, TextView textView, int btnHeight) {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minHeight});
        // An absent attribute reads as 0, the same as an explicit 0, so in both cases the button
        // height is applied.
        int minHeight = array.getDimensionPixelOffset(0, 0);
        if (minHeight == 0) {
            // Both setters are needed: TextView uses setMinHeight in its own measuring, while
            // setMinimumHeight feeds the view's suggested minimum size.
            textView.setMinHeight(btnHeight);
            textView.setMinimumHeight(btnHeight);
        }
        // Recycling returns the TypedArray to the framework pool, so it must not be read after
        // this.
        array.recycle();

    }

    public static int dip2pixel(int dip, Context context) {
        if (context == null) {
            return -1;
        }
        // applyDimension multiplies by the display density and the cast truncates: at density 1.5,
        // 13 dip gives 19.5 and so 19 px, while 24 dip gives 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }


    /**
     * Same dp table as dealBtnHeight, returned as pixels; a size type outside 0 to 3 yields 0.
     */
    public static int initBtnHeight(int btnColorType, int btnSizeType, Context context) {
        if (context == null) {
            return -1;
        }
        if (btnColorType == 2) {
            if (btnSizeType == 0) {
                return dip2pixel(32, context);
            } else if (btnSizeType == 1) {
                return dip2pixel(36, context);
            } else if (btnSizeType == 2) {
                return dip2pixel(36, context);
            } else if (btnSizeType == 3) {
                return dip2pixel(36, context);
            }
        } else {
            if (btnSizeType == 0) {
                return dip2pixel(24, context);
            } else if (btnSizeType == 1) {
                return dip2pixel(32, context);
            } else if (btnSizeType == 2) {
                return dip2pixel(40, context);
            } else if (btnSizeType == 3) {
                return dip2pixel(48, context);
            }
        }
        return 0;
    }

    /**
     * Color type 2 defines padding only for sizes 0 and 1 (4 and 8 dp); its sizes 2 and 3 fall
     * through to 0, as does any unknown size. Other color types give 4 dp for sizes 0 to 2 and 8
     * dp for size 3.
     */
    public static int initCompoundPaddingToBtnSize(int btnColorType, int btnSizeType, Context context) {
        if (context == null) {
            return -1;
        }
        if (btnColorType == 2) {
            if (btnSizeType == 0) {
                return dip2pixel(4, context);
            } else if (btnSizeType == 1) {
                return dip2pixel(8, context);
            }
        } else {
            if (btnSizeType == 0) {
                return dip2pixel(4, context);
            } else if (btnSizeType == 1) {
                return dip2pixel(4, context);
            } else if (btnSizeType == 2) {
                return dip2pixel(4, context);
            } else if (btnSizeType == 3) {
                return dip2pixel(8, context);
            }
        }


        return 0;
    }

    public static void setBtnTextPaintColor(int colorType, boolean isEnabled, boolean isPreDraw, Paint textPaint, Context context) {
        // -1 as the resource id means no override, so the color comes from the type-based
        // defaults.
        setBtnTextPaintColor(colorType, -1, isEnabled, isPreDraw, textPaint, context);

    }

    public static void setBtnTextPaintColor(int colorType, @ColorRes int textColor, boolean isEnabled, boolean isPreDraw, Paint textPaint, Context context) {
        if (context == null) {
            return;
        }
        // For color types 0 to 2 an explicit resource wins over every flag; any other color type
        // leaves the paint unchanged even when a resource is given. textPaint must be non-null
        // once a known type matches.
        if (colorType == 0) {
            if (textColor != -1) {
                textPaint.setColor(context.getResources().getColor(textColor));
                return;
            }
            // Type 0 ignores isEnabled; only isPreDraw picks between its two colors.
            if (isPreDraw) {
                textPaint.setColor(context.getResources().getColor(R.color.S1_1));
            } else {
                textPaint.setColor(context.getResources().getColor(R.color.S1_3));
            }
        } else if (colorType == 1) {
            if (textColor != -1) {
                textPaint.setColor(context.getResources().getColor(textColor));
                return;
            }
            textPaint.setColor(context.getResources().getColor(R.color.S1_1));


        } else if (colorType == 2) {
            if (textColor != -1) {
                textPaint.setColor(context.getResources().getColor(textColor));
                return;
            }
            // isPreDraw is checked first, so it wins over isEnabled.
            if (isPreDraw) {
                textPaint.setColor(context.getResources().getColor(R.color.S1_1));
            } else if (isEnabled) {
                textPaint.setColor(context.getResources().getColor(R.color.F1_4));
            } else {
                textPaint.setColor(context.getResources().getColor(R.color.S1_3));
            }
        }
    }
}
