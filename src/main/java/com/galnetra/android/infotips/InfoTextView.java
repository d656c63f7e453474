/*
 * Shows caller text followed by an inline info icon, and opens a tooltip PopupWindow above that
 * icon when the icon is tapped. Construction parses XML attributes into fields first, builds a
 * single child TextView, and then calls updateRichTextContent, which rebuilds the spannable (text,
 * a space, then a placeholder character carrying an image span and a click span) whenever text or
 * icon settings change. showPopup reads the icon's screen position from the TextView layout and
 * measures the popup content. It then places the popup above the icon, clamping it to the screen
 * and offsetting the arrow, shows it transparent at 0,0, and on the next frame moves it to the
 * target and makes it visible. A foldable-screen adapter calls updatePopupSize on layout changes,
 * which recomputes widths and reopens a visible popup after 100 ms; its listener is removed on
 * detach and re-registered on the next attach.
 */
package com.galnetra.android.infotips;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;

import unnamed.Logger5;

/**
 * 富文本 InfoTextView：内联信息图标 + 点击 Popup（默认使用 drawable）
 */
public class InfoTextView extends FrameLayout {

    private static final String TAG = "InfoTextView";
    
    // 图标占位符文本
    private static final String ICON_PLACEHOLDER = "ⓘ";

    /**
     * Caller text shown before the icon. It is kept non-null: setText maps null to an empty
     * string, and parseAttributes only replaces it with a non-empty value. When it is empty, the
     * view shows just the icon.
     */
    private String mOriginalText = "";
    /**
     * Text placed into the popup's content TextView each time initPopupWindow builds the window.
     * It is assigned only in parseAttributes.
     */
    private String mPopupText = "";

    /**
     * Size in sp, because TextView.setTextSize(float) uses sp units. parseAttributes converts the
     * attribute's pixel value back to sp and truncates it to an int.
     */
    private int mTextSize = 11;
    private int mTextColor = 0xFF666666;

    private int mInfoIconResId = R.drawable.ic_info_default;
    private int mIconSizeDp = 14;
    private int mIconMarginLeftDp = 2;
    /**
     * -1 means no colour filter is applied to the icon; any other value is applied as an SRC_IN
     * tint.
     */
    private int mInfoIconTintColor = -1;

    /**
     * Layout inflated for the popup. The views with ids tv_popup_content, iv_close_popup and
     * iv_popup_arrow are looked up, and each one is optional because every lookup is null-checked.
     */
    private int mPopupLayoutResId = R.layout.popup_info_tooltip;

    /**
     * -1 means no line limit. Only positive values are ever passed to the TextView.
     */
    private int mMaxLines = -1;
    private boolean mSingleLine = false;

    /**
     * The only child view, created in initView and filling the width of this view.
     */
    private TextView mTextView;
    private PopupWindow mPopupWindow;
    private View mPopupContentView;
    /**
     * Last spannable built by updateRichTextContent. getIconPositionRelativeToSelf searches it to
     * find the placeholder offset.
     */
    private SpannableStringBuilder mSpannableText;
    /**
     * Recreated by each createIconImageSpan call. When no span exists, the placeholder character
     * is shown as plain text but still carries the click span.
     */
    private ImageSpan mIconImageSpan;

    // 折叠屏Dialog适配器
    private FoldableScreenDialogAdapter mFoldableAdapter;
    /**
     * Held so that a newer foldable update, or a detach, can cancel a reopen that was scheduled
     * earlier.
     */
    private Runnable mPendingShowPopupRunnable;
    /**
     * initView already registers the listener, so this flag lets onAttachedToWindow register again
     * only after a detach has removed it, and not on the first attach.
     */
    private boolean mListenerUnregisteredOnDetach = false;

    public InfoTextView(Context context) {
        this(context, null);
    }

    public InfoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so every instance goes through initView.
     */
    public InfoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * The order matters. Attributes are parsed before the TextView is configured so their values
     * apply, and the adapter is created before registration, which does nothing while the adapter
     * is null. Any Throwable is logged and leaves the view partly built.
     */
    private void initView(Context context, AttributeSet attrs) {
        if (context == null) {
            Logger5.error(TAG, "initView: context is null");
            return;
        }
        
        try {
            // 布局方向跟随系统语言
            setLayoutDirection(LAYOUT_DIRECTION_LOCALE);
            
            // With a null AttributeSet, as from the one-argument constructor, the field defaults
            // are kept.
            parseAttributes(context, attrs);

            mTextView = new TextView(context);
            mTextView.setTextSize(mTextSize);
            mTextView.setTextColor(mTextColor);
            mTextView.setPadding(0, 0, 0, 0);
            if (mMaxLines > 0) mTextView.setMaxLines(mMaxLines);
            if (mSingleLine) mTextView.setSingleLine(true);

            // LinkMovementMethod is what delivers taps to ClickableSpan.onClick. Highlight colour
            // 0 is fully transparent, so tapping the icon draws no selection tint.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mTextView.setHighlightColor(0);

            // Matching the parent width makes the text wrap inside this view's width, with the
            // icon following the last word.
            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            addView(mTextView, lp);

            updateRichTextContent();
            initPopupWindow();
            
            // 初始化折叠屏适配器
            initFoldableAdapter();
            // Registers only when the context is an Activity (see getActivityWindow).
            registerFoldableScreenListener();
        } catch (Throwable e) {
            Logger5.exception(TAG, "initView error", e);
        }
    }

    /**
     * Each attribute falls back to the current field value, so anything missing from XML keeps its
     * default. The TypedArray is recycled in finally even when reading fails.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) return;
        
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.InfoTextView);

            String infoText = a.getString(R.styleable.InfoTextView_infoText);
            if (!TextUtils.isEmpty(infoText)) mOriginalText = infoText;

            String popupText = a.getString(R.styleable.InfoTextView_popupText);
            if (!TextUtils.isEmpty(popupText)) mPopupText = popupText;

            mTextColor = a.getColor(R.styleable.InfoTextView_infoTextColor, mTextColor);
            
            // The default is converted to px so that getDimension and the stored default share a
            // unit. Dividing by scaledDensity turns the result back into sp: 16sp at scaledDensity
            // 3 is read as 48px and stored as 16.
            int defaultTextSizePx = dp2px(mTextSize);
            mTextSize = (int) (a.getDimension(R.styleable.InfoTextView_infoTextSize, defaultTextSizePx)
                    / getResources().getDisplayMetrics().scaledDensity);

            // Non-positive or missing values leave mMaxLines at -1.
            int maxLines = a.getInt(R.styleable.InfoTextView_infoMaxLines, -1);
            if (maxLines > 0) mMaxLines = maxLines;
            // The attribute can only switch single-line on; false keeps the current value.
            boolean singleLine = a.getBoolean(R.styleable.InfoTextView_infoSingleLine, false);
            if (singleLine) mSingleLine = true;

            // A resource id of -1 means the attribute is absent, and the default drawable stays.
            int iconResId = a.getResourceId(R.styleable.InfoTextView_infoIcon, -1);
            if (iconResId != -1) mInfoIconResId = iconResId;
            
            int defaultIconSizePx = dp2px(mIconSizeDp);
            // The value is read in px and divided by density, then truncated. At density 2.75 the
            // 14dp default becomes dp2px 39px, and 39 / 2.75 = 14.18 truncates back to 14.
            mIconSizeDp = (int) (a.getDimension(R.styleable.InfoTextView_infoIconSize, defaultIconSizePx)
                    / getResources().getDisplayMetrics().density);
            
            int defaultIconMarginPx = dp2px(mIconMarginLeftDp);
            mIconMarginLeftDp = (int) (a.getDimension(R.styleable.InfoTextView_infoIconMargin, defaultIconMarginPx)
                    / getResources().getDisplayMetrics().density);
            
            int iconTintColor = a.getColor(R.styleable.InfoTextView_infoIconTintColor, -1);
            if (iconTintColor != -1) mInfoIconTintColor = iconTintColor;

            int popupLayoutResId = a.getResourceId(R.styleable.InfoTextView_popupLayoutResource, -1);
            if (popupLayoutResId != -1) mPopupLayoutResId = popupLayoutResId;
        } catch (Throwable e) {
            Logger5.exception(TAG, "parseAttributes error", e);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Adds 0.5 before truncating, so positive values round half up. At density 2.625, 4dp gives
     * 10.5 + 0.5 = 11px and 16dp gives 42px. Without resources the dp value is returned unscaled.
     */
    private int dp2px(float dpValue) {
        try {
            Context context = getContext();
            if (context != null && context.getResources() != null) {
                final float scale = context.getResources().getDisplayMetrics().density;
                return (int) (dpValue * scale + 0.5f);
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "dp2px error", e);
        }
        return (int) dpValue;
    }

    /**
     * Loads the drawable, gives it square bounds, optionally tints it, and wraps it in a centring
     * span. A null context or drawable returns early and leaves mIconImageSpan unchanged, so the
     * next rebuild reuses the previous span; only a thrown error clears it.
     */
    private void createIconImageSpan() {
        try {
            Context context = getContext();
            if (context == null) {
                Logger5.error(TAG, "createIconImageSpan: context is null");
                return;
            }
            
            Drawable iconDrawable = ContextCompat.getDrawable(context, mInfoIconResId);
            if (iconDrawable == null) {
                Logger5.error(TAG, "createIconImageSpan: iconDrawable is null");
                return;
            }

            int iconSizePx = dp2px(mIconSizeDp);
            // Both the width and the height are the icon size: 14dp at density 3 gives bounds of
            // 42x42, which IconImageSpan.getSize reports as the span width.
            iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
            if (mInfoIconTintColor != -1) {
                // SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint.
                iconDrawable.setColorFilter(mInfoIconTintColor, PorterDuff.Mode.SRC_IN);
            }

            mIconImageSpan = new IconImageSpan(iconDrawable);
        } catch (Throwable e) {
            Logger5.exception(TAG, "createIconImageSpan error", e);
            mIconImageSpan = null;
        }
    }

    /**
     * Reads the direction from the resources configuration rather than from this view's resolved
     * layout direction. Any error falls back to left-to-right.
     */
    private boolean isRTLMode() {
        try {
            Configuration config = getResources().getConfiguration();
            return config.getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        } catch (Throwable e) {
            Logger5.exception(TAG, "isRTLMode error", e);
        }
        return false; // 默认LTR
    }

    /**
     * Rebuilds the whole spannable on every call, so the icon size, resource and tint are picked
     * up each time. For text "Fee" the result is "Fee", a space, then the placeholder at offset 4,
     * and both spans cover [4, 5).
     */
    private void updateRichTextContent() {
        try {
            if (mTextView == null) {
                Logger5.error(TAG, "updateRichTextContent: mTextView is null");
                return;
            }
            
            String baseText = TextUtils.isEmpty(mOriginalText) ? "" : mOriginalText;
            mSpannableText = new SpannableStringBuilder(baseText);
            
            if (!TextUtils.isEmpty(baseText)) {
                // The space is added only after non-empty text, so an icon-only view has no
                // leading gap.
                mSpannableText.append(" ");
            }
            int iconStart = mSpannableText.length();
            mSpannableText.append(ICON_PLACEHOLDER);
            int iconEnd = mSpannableText.length();

            // Runs on every rebuild so that changes made by setInfoIcon, setInfoIconSize and
            // setInfoIconTintColor take effect.
            createIconImageSpan();

            // 设置图标ImageSpan
            if (mIconImageSpan != null) {
                mSpannableText.setSpan(
                        mIconImageSpan,
                        iconStart,
                        iconEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            // 只有图标可点击，文本部分不设置ClickableSpan
            ClickableSpan infoClickSpan = new ClickableSpan() {
                // Because this span covers only the placeholder range, taps on the caption text do
                // nothing and only the icon opens the popup.
                @Override
                public void onClick(@NonNull View widget) {
                    showPopup();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overriding without calling super also skips ClickableSpan's default switch
                    // to the link colour, so the range keeps the normal paint.
                    ds.setUnderlineText(false);
                }
            };
            mSpannableText.setSpan(
                    infoClickSpan,
                    iconStart,
                    iconEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            mTextView.setText(mSpannableText);
        } catch (Throwable e) {
            Logger5.exception(TAG, "updateRichTextContent error", e);
            // 设置纯文本作为fallback
            if (mTextView != null && !TextUtils.isEmpty(mOriginalText)) {
                mTextView.setText(mOriginalText);
            }
        }
    }

    /**
     * Centres the drawable on the text's vertical midline instead of ImageSpan's baseline or
     * bottom alignment. It also widens the line metrics evenly when the icon is taller than the
     * text.
     */
    public static class IconImageSpan extends ImageSpan {
        public IconImageSpan(Drawable drawable) { super(drawable); }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, @NonNull Paint paint) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // y is the baseline and ascent is negative, so this gives the text's visual centre.
            // With ascent -30 and descent 8 the centre is y - 11, so a 42px icon starts at y - 32.
            int textCenterY = y + (fm.ascent + fm.descent) / 2;
            int drawableHeight = drawable.getBounds().height();
            int drawableTop = textCenterY - drawableHeight / 2;

            // Save and restore keep the translation from affecting later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(x, drawableTop);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return 0;
            }
            Rect bounds = drawable.getBounds();
            
            // fm is null when the caller only needs the width. In that case no metrics are written
            // and only the width is returned.
            if (fm != null) {
                Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
                int drawableHeight = bounds.height();
                int textHeight = textFm.descent - textFm.ascent;
                // Example: text from -30 to 8 (height 38) with a 42px icon gives extra 2, so
                // ascent becomes -32 and descent 10. Integer division floors odd differences, so a
                // difference of 5 grows the line by 4.
                if (drawableHeight > textHeight) {
                    int extra = (drawableHeight - textHeight) / 2;
                    fm.ascent = textFm.ascent - extra;
                    fm.descent = textFm.descent + extra;
                    fm.top = fm.ascent;
                    fm.bottom = fm.descent;
                } else {
                    fm.ascent = textFm.ascent;
                    fm.descent = textFm.descent;
                    fm.top = textFm.top;
                    fm.bottom = textFm.bottom;
                }
            }
            // The advance is exactly the drawable width; no margin is added around the icon.
            return bounds.width();
        }
    }

    /**
     * Builds a new popup window and content view from mPopupLayoutResId, replacing any previous
     * ones, and is also called by setPopupLayoutResource. Inflating with a null root means the
     * root's XML layout_ attributes are not applied; the window starts as WRAP_CONTENT and
     * showPopup later sets an explicit size.
     */
    private void initPopupWindow() {
        try {
            Context context = getContext();
            if (context == null) {
                Logger5.error(TAG, "initPopupWindow: context is null");
                return;
            }
            
            LayoutInflater inflater = LayoutInflater.from(context);
            if (inflater == null) {
                Logger5.error(TAG, "initPopupWindow: inflater is null");
                return;
            }
            
            mPopupContentView = inflater.inflate(mPopupLayoutResId, null);
            if (mPopupContentView == null) {
                Logger5.error(TAG, "initPopupWindow: failed to inflate popup layout");
                return;
            }

            TextView tvContent = mPopupContentView.findViewById(R.id.tv_popup_content);
            ImageView ivClose = mPopupContentView.findViewById(R.id.iv_close_popup);

            if (tvContent != null) {
                // The popup text is applied only here, so it reflects mPopupText at the time the
                // window is built.
                tvContent.setText(mPopupText);
                // 设置Popup文本的初始最大宽度
                updatePopupTextMaxWidth(tvContent);
            }
            if (ivClose != null) {
                // The close button only dismisses the popup; the window stays reusable for the
                // next tap.
                ivClose.setOnClickListener(v -> hidePopup());
            }

            mPopupWindow = new PopupWindow(mPopupContentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside-touchable plus focusable lets taps outside the popup and the back key
            // dismiss it without calling hidePopup.
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setFocusable(true);
            // Disabling clipping lets update() place the window at coordinates the system would
            // otherwise pull back inside the screen, as calibrateAndShow may compute.
            mPopupWindow.setClippingEnabled(false); // 不让popup被窗口裁剪
            
            // A non-null transparent background gives the window a background while leaving the
            // inflated layout to draw everything visible.
            Drawable transparentDrawable = ContextCompat.getDrawable(context, android.R.color.transparent);
            mPopupWindow.setBackgroundDrawable(transparentDrawable);
        } catch (Throwable e) {
            Logger5.exception(TAG, "initPopupWindow error", e);
        }
    }

    /**
     * 获取图标相对于InfoTextView的位置
     */
    private int[] getIconPositionRelativeToSelf() {
        // Returns the icon's left edge x and its line's top y in this view's coordinates, or null
        // when there is no layout yet or the placeholder is missing. The y value is the top of the
        // line, not the top of the drawable.
        try {
            if (mTextView == null || mSpannableText == null) {
                Logger5.error(TAG, "getIconPositionRelativeToSelf: TextView or SpannableText is null");
                return null;
            }
            
            // 获取TextView的Layout
            Layout layout = mTextView.getLayout();
            // getLayout returns null until the TextView has been measured, so a tap before the
            // first layout shows nothing.
            if (layout == null) {
                Logger5.error(TAG, "getIconPositionRelativeToSelf: TextView Layout is null");
                return null;
            }
            
            // 找到图标占位符的起始位置
            String spannableString = mSpannableText.toString();
            // The offset of the last placeholder character, which updateRichTextContent appends
            // last.
            int iconPosition = spannableString.lastIndexOf(ICON_PLACEHOLDER);
            if (iconPosition == -1) {
                Logger5.error(TAG, "getIconPositionRelativeToSelf: icon placeholder not found");
                return null;
            }
            
            // 获取图标所在行
            int line = layout.getLineForOffset(iconPosition);
            
            // 获取图标在该行的水平位置
            float iconHorizontalPosition = layout.getPrimaryHorizontal(iconPosition);
            
            // 处理RTL布局的情况
            if (isRTLMode()) {
                // In an RTL paragraph the primary horizontal of a character is its leading edge,
                // which is on its right side. Subtracting the icon width moves the value to the
                // left edge, in pixels matching the drawable bounds.
                float iconWidth = dp2px(mIconSizeDp);
                iconHorizontalPosition = iconHorizontalPosition - iconWidth;
            }
            
            // 计算图标的位置（相对于InfoTextView）
            int[] result = new int[2];
            float lineTop = layout.getLineTop(line);
            // The layout works in the TextView's content coordinates, so the child's offset and
            // padding are added to express the point relative to this view.
            result[0] = mTextView.getLeft() + mTextView.getPaddingLeft() + (int) iconHorizontalPosition;
            result[1] = mTextView.getTop() + mTextView.getPaddingTop() + (int) lineTop;
            
            return result;
        } catch (Throwable e) {
            Logger5.exception(TAG, "getIconPositionRelativeToSelf error", e);
            return null;
        }
    }

    /**
     * 获取图标在屏幕上的位置
     */
    private int[] getIconScreenPosition() {
        // Adds this view's on-screen origin to the relative point. The result is null whenever the
        // relative lookup fails.
        int[] relativePos = getIconPositionRelativeToSelf();
        if (relativePos == null) {
            return null;
        }
        
        int[] screenPos = new int[2];
        int[] selfLoc = new int[2];
        getLocationOnScreen(selfLoc);
        screenPos[0] = selfLoc[0] + relativePos[0];
        screenPos[1] = selfLoc[1] + relativePos[1];
        
        return screenPos;
    }

    /**
     * 获取ImageSpan实际宽度
     */
    private int getImageSpanActualWidth() {
        // Uses the drawable's real bounds when the span exists and falls back to the configured dp
        // size converted to px.
        try {
            if (mIconImageSpan != null) {
                Drawable drawable = mIconImageSpan.getDrawable();
                if (drawable != null) {
                    Rect bounds = drawable.getBounds();
                    return bounds.width();
                }
            }
            return dp2px(mIconSizeDp); // 返回默认尺寸
        } catch (Throwable e) {
            Logger5.exception(TAG, "getImageSpanActualWidth error", e);
            return dp2px(mIconSizeDp);
        }
    }


    private void ensureImageSpanMeasured() {
        try {
            // Runs only when both the span and the text view exist; errors are logged and
            // showPopup continues regardless.
            if (mIconImageSpan != null && mTextView != null) {
                TextPaint textPaint = mTextView.getPaint();
                if (textPaint != null) {
                    // 强制测量ImageSpan，确保尺寸正确
                    mIconImageSpan.getSize(textPaint, "", 0, 1, null);
                }
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "ensureImageSpanMeasured error", e);
        }
    }

    /**
     * 初始化折叠屏适配器
     */
    private void initFoldableAdapter() {
        try {
            Context context = getContext();
            if (context != null) {
                // The size updater is the only link from the adapter back to this view, and it
                // routes every detected layout change into updatePopupSize.
                mFoldableAdapter = new FoldableScreenDialogAdapter(context, TAG);
                // 设置尺寸更新器，当检测到布局变化时更新popup
                mFoldableAdapter.setSizeUpdater(() -> updatePopupSize());
                Logger5.info(TAG, "initFoldableAdapter: adapter initialized successfully");
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "initFoldableAdapter error", e);
        }
    }

    /**
     * 获取当前Activity的Window
     */
    private Window getActivityWindow() {
        // Only a context that is itself an Activity yields a window, because instanceof does not
        // unwrap a ContextWrapper; otherwise the result is null.
        try {
            Context context = getContext();
            if (context instanceof Activity) {
                return ((Activity) context).getWindow();
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "getActivityWindow error", e);
        }
        return null;
    }

    /**
     * 注册折叠屏状态监听
     */
    private void registerFoldableScreenListener() {
        try {
            if (mFoldableAdapter != null) {
                Window window = getActivityWindow();
                if (window != null) {
                    // Registers on the Activity window. unregisterFoldableScreenListener looks the
                    // window up again the same way to remove it.
                    mFoldableAdapter.registerLayoutListener(window);
                    Logger5.info(TAG, "registerFoldableScreenListener: listener registered");
                } else {
                    Logger5.warn(TAG, "registerFoldableScreenListener: no valid activity window found");
                }
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "registerFoldableScreenListener error", e);
        }
    }

    /**
     * 取消注册折叠屏状态监听
     */
    private void unregisterFoldableScreenListener() {
        try {
            if (mFoldableAdapter != null) {
                Window window = getActivityWindow();
                if (window != null) {
                    mFoldableAdapter.unregisterLayoutListener(window);
                    Logger5.info(TAG, "unregisterFoldableScreenListener: listener unregistered");
                }
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "unregisterFoldableScreenListener error", e);
        }
    }

    /**
     * 更新弹窗尺寸（正在显示时关闭后重新弹出）
     */
    private void updatePopupSize() {
        // Recomputes the popup text width for the new screen size. If the popup is visible, it
        // hides it and schedules a single reopen 100 ms later, so the position is recalculated
        // from the new layout.
        try {
            Logger5.info(TAG, "updatePopupSize: updating popup for foldable screen change");
            
            if (mPopupWindow == null || mPopupContentView == null) {
                return;
            }
            
            // 更新Popup文本的最大宽度以适应新屏幕尺寸
            TextView tvContent = mPopupContentView.findViewById(R.id.tv_popup_content);
            if (tvContent != null) {
                updatePopupTextMaxWidth(tvContent);
            }
            
            if (mPopupWindow.isShowing()) {
                // 如果Popup当前显示，重新弹出以适应新尺寸
                hidePopup();
                
                if (mPendingShowPopupRunnable != null) {
                    // Cancelling the earlier runnable ensures that several quick layout changes
                    // lead to only one reopen.
                    removeCallbacks(mPendingShowPopupRunnable);
                }
                mPendingShowPopupRunnable = () -> {
                // Skips the reopen when the adapter reports that its context is no longer alive,
                // or when the adapter has gone.
                if (mFoldableAdapter == null || !mFoldableAdapter.isContextAlive()) {
                    return;
                }
                // If the user already reopened the popup within the delay, nothing more is done.
                if (mPopupWindow != null && !mPopupWindow.isShowing()) {
                    showPopup();
                }
            };
            postDelayed(mPendingShowPopupRunnable, 100); // 延迟100ms重新显示，确保布局稳定
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "updatePopupSize error", e);
        }
    }

    /**
     * Popup位置，显示在图标正上方
     */
    public static class PopupPosition {
        /**
         * Screen x of the popup's left edge. calculatePopupHorizontalPosition always sets top to
         * 0, because showPopup computes the vertical position on its own.
         */
        public int left;
        public int top;
        public int width;
        public int arrowOffset; // 箭头在弹窗中的偏移量
        
        public PopupPosition(int left, int top, int width, int arrowOffset) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.arrowOffset = arrowOffset;
        }
    }

    /**
     * 测量Popup内容尺寸
     */
    private int measurePopupContent() {
        // Caps the popup at the screen width minus 55dp, with a floor of 120dp, and measures it
        // with an AT_MOST width and an unspecified height. At 1080px and density 3 the cap is
        // max(360, 915) = 915. It returns the measured width, or 0 on error; showPopup then reads
        // the measured height.
        try {
            // 计算Popup最大宽度
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int maxPopupWidth = Math.max(dp2px(120), screenWidth - dp2px(55)); // 最小120dp
            
            // 查找并更新Popup内容中的TextView
            TextView tvContent = mPopupContentView.findViewById(R.id.tv_popup_content);
            // The text width limit is refreshed before measuring, so the measurement uses the
            // current screen width.
            if (tvContent != null) {
                updatePopupTextMaxWidth(tvContent);
            }
            
            // 测量布局
            mPopupContentView.measure(
                View.MeasureSpec.makeMeasureSpec(maxPopupWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            
            return mPopupContentView.getMeasuredWidth();
        } catch (Throwable e) {
            Logger5.exception(TAG, "measurePopupContent error", e);
            return 0;
        }
    }

    /**
     * 更新Popup文本的最大宽度（考虑padding和边距）
     */
    private void updatePopupTextMaxWidth(TextView textView) {
        // Limits the popup text to the screen width minus 103dp, never below 80dp. At 1080px and
        // density 3 this is 1080 - 309 = 771px. On a 300px screen at density 2 it is 300 - 206 =
        // 94, raised to 160.
        try {
            if (textView == null) {
                return;
            }
            
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            
            // 最大文本宽度：屏幕宽度减去103dp的边距
            int maxTextWidth = screenWidth - dp2px(103);
            // 确保最小宽度不低于80dp
            int finalMaxWidth = Math.max(dp2px(80), maxTextWidth);
            
            textView.setMaxWidth(finalMaxWidth);
            
            Logger5.info(TAG, "updatePopupTextMaxWidth: screenWidth=" + screenWidth + 
                      ", maxTextWidth=" + maxTextWidth + ", finalMaxWidth=" + finalMaxWidth);
        } catch (Throwable e) {
            Logger5.exception(TAG, "updatePopupTextMaxWidth error", e);
        }
    }

    /**
     * 计算Popup水平位置
     * 确保Popup完整显示且箭头正确指向图标
     */
    private PopupPosition calculatePopupHorizontalPosition(int iconX, int popupWidth) {
        // Aims to place the icon centre about one third of the way into the popup, then clamps the
        // popup to 16dp from each screen edge and points the arrow back at the icon. Example at
        // density 3 with a 1080px screen, width 600 and iconX 900: centre 921, ideal left 921 - 24
        // - 200 = 697, clamped to 432, and arrow offset 921 - 24 - 432 = 465.
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int arrowWidth = dp2px(16); // 箭头宽度
            int horizontalMargin = dp2px(16); // 水平边距
            int minPopupLeft = horizontalMargin; // 最小左边界
            // When the popup is wider than the screen minus both margins, this bound falls below
            // minPopupLeft, and the outer Math.max then pins the popup to the left margin.
            int maxPopupRight = screenWidth - popupWidth - horizontalMargin; // 最大右边界
            
            // 计算图标中心位置
            int iconCenterX = iconX + (dp2px(mIconSizeDp) / 2);
            
            // 计算理想的Popup左位置，让箭头对准图标中心
            int idealLeft = iconCenterX - arrowWidth / 2 - popupWidth / 3;
            
            // 约束在安全范围内
            int actualLeft = Math.max(minPopupLeft, Math.min(idealLeft, maxPopupRight));
            
            // 计算箭头在Popup中的偏移量，确保箭头对准图标中心
            int arrowOffsetInPopup = iconCenterX - arrowWidth / 2 - actualLeft;
            
            // 进一步约束箭头位置在Popup中的合理范围内
            int minArrowOffset = dp2px(4); // 箭头距离左边界最少4dp
            // The arrow is kept at least 4dp inside both edges. If the popup is narrower than the
            // arrow plus 8dp, the maximum falls below the minimum and the outer Math.max picks the
            // minimum.
            int maxArrowOffset = popupWidth - arrowWidth - dp2px(4); // 箭头距离右边界最少4dp
            arrowOffsetInPopup = Math.max(minArrowOffset, Math.min(arrowOffsetInPopup, maxArrowOffset));
            
            return new PopupPosition(actualLeft, 0, popupWidth, arrowOffsetInPopup);
            
        } catch (Throwable e) {
            Logger5.exception(TAG, "calculatePopupHorizontalPosition error", e);
            // On error the popup is left-aligned with the screen and the arrow sits at its left
            // edge.
            return new PopupPosition(0, 0, popupWidth, 0);
        }
    }

    /**
     * 定位箭头到指定偏移位置
     */
    private void positionArrow(int arrowOffset) {
        // Replaces the arrow's layout params with a 16x8dp box at the bottom-left corner, shifted
        // by arrowOffset px. The constructor's BOTTOM gravity is overwritten by BOTTOM|LEFT, and
        // absolute LEFT keeps the offset measured from the physical left edge, matching the
        // screen-x arithmetic.
        try {
            ImageView arrow = mPopupContentView.findViewById(R.id.iv_popup_arrow);
            if (arrow != null) {
                // 创建新的LayoutParams来动态调整箭头位置
                FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                    dp2px(16), dp2px(8), Gravity.BOTTOM);
                arrowParams.gravity = Gravity.BOTTOM | Gravity.LEFT; // 左下角对齐
                arrowParams.leftMargin = arrowOffset;
                arrowParams.rightMargin = 0;
                arrowParams.bottomMargin = 0;
                arrow.setLayoutParams(arrowParams);
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "positionArrow error", e);
        }
    }

    /**
     * 弹窗定位：显示在文本末尾图标的正上方
     */
    private void showPopup() {
        // Does nothing while the popup is already showing. Otherwise it computes the position and
        // shows the popup transparent, then calibrates it one frame later. Every failed step logs
        // and returns before anything is shown.
        try {
            if (mPopupWindow == null || mTextView == null) {
                Logger5.error(TAG, "showPopup: popup window or textview is null");
                return;
            }
            
            // 确保ImageSpan已经正确测量
            ensureImageSpanMeasured();
            
            if (!mPopupWindow.isShowing()) {
                // 获取弹窗内容视图
                if (mPopupContentView == null) {
                    Logger5.error(TAG, "showPopup: popup content view is null");
                    return;
                }
                
                // 1. 获取图标在屏幕上的位置
                int[] iconScreenPos = getIconScreenPosition();
                if (iconScreenPos == null) {
                    Logger5.error(TAG, "showPopup: failed to get icon screen position");
                    return;
                }
                
                // 2. 测量Popup内容尺寸
                int measuredWidth = measurePopupContent();
                // A width of 0 is the value measurePopupContent returns on failure, so no popup is
                // shown.
                if (measuredWidth <= 0) {
                    Logger5.error(TAG, "showPopup: invalid popup width");
                    return;
                }
                
                // 计算Popup尺寸
                int popupHeight = mPopupContentView.getMeasuredHeight();
                
                // Popup显示在图标正上方
                int margin = dp2px(4); // 与图标的间距
                // The bottom of the popup sits 4dp above the top of the icon's line. For a line
                // top at screen y 800, a popup height of 200 and density 3, y is 800 - 200 - 12 =
                // 588.
                int popupY = iconScreenPos[1] - popupHeight - margin;
                
                // 计算水平位置：确保Popup完整显示且箭头正确指向图标
                int finalPopupX;
                PopupPosition position = calculatePopupHorizontalPosition(iconScreenPos[0], measuredWidth);
                finalPopupX = position.left;
                
                // 让箭头正确定位在指定偏移位置
                positionArrow(position.arrowOffset);
                
                final int popupX = finalPopupX;
                
                // 显示Popup
                mPopupWindow.setWidth(measuredWidth);
                mPopupWindow.setHeight(popupHeight);
                
                // 1. 先设置透明状态，避免闪烁
                // 2. 显示弹窗到初始位置
                // 3. 使用post()校准位置，解决系统偏移问题
                mPopupContentView.setAlpha(0.0f);
                
                // 显示弹窗到初始位置
                mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
                
                // 使用post()校准位置，解决系统偏移问题
                mPopupContentView.post(() -> {
                    try {
                        // The posted call runs after the popup content has been laid out in its
                        // window, so the location read in calibrateAndShow reflects where the
                        // system actually placed the window.
                        calibrateAndShow(popupX, popupY, measuredWidth, popupHeight);
                    } catch (Throwable e) {
                        Logger5.exception(TAG, "calibrateAndShow error", e);
                        // 即使校准失败，也要显示弹窗
                        mPopupContentView.setAlpha(1.0f);
                    }
                });
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "showPopup error", e);
        }
    }

    /**
     * 校准并显示弹窗
     */
    private void calibrateAndShow(int targetScreenX, int targetScreenY, int width, int height) {
        // The window was shown at requested 0,0, so the content's on-screen location is the offset
        // the system added. Subtracting it gives update() coordinates that land on the target. For
        // example, a target of (432, 588) with content at (0, 63) becomes (432, 525). Nothing
        // happens here if the popup was dismissed before this ran.
        if (mPopupWindow != null && mPopupWindow.isShowing() && mPopupContentView != null) {
            // 获取当前系统在屏幕设备上的偏移量
            int[] systemOffset = new int[2];
            mPopupContentView.getLocationOnScreen(systemOffset);
            
            // LayoutParams坐标 = 目标屏幕坐标 - 系统偏移量
            int finalX = targetScreenX - systemOffset[0];
            int finalY = targetScreenY - systemOffset[1];
            
            // update()会把-1当作“保持不变”，此处改为WRAP_CONTENT
            if (finalX == -1) finalX = WindowManager.LayoutParams.WRAP_CONTENT;
            if (finalY == -1) finalY = WindowManager.LayoutParams.WRAP_CONTENT;
            
            Logger5.info(TAG, "Popup calibration: systemOffset=(" + systemOffset[0] + "," + systemOffset[1] + 
                     "), targetScreen=(" + targetScreenX + "," + targetScreenY + 
                     "), layoutParams=(" + finalX + "," + finalY + ")");
            
            // 精确定位弹窗
            mPopupWindow.update(finalX, finalY, width, height);
            
            // 恢复可见性
            mPopupContentView.setAlpha(1.0f);
        }
    }

    /**
     * Restoring alpha covers a hide that happens before calibration has made the content visible
     * again.
     */
    private void hidePopup() {
        try {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            if (mPopupContentView != null) {
                mPopupContentView.setAlpha(1.0f);
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "hidePopup error", e);
        }
    }

    //======================= 公共API =======================//

    public void setText(String text) {
        // Null becomes an empty string, and the whole spannable, including the icon span, is
        // rebuilt.
        try {
            mOriginalText = (text == null) ? "" : text;
            updateRichTextContent();
        } catch (Throwable e) {
            Logger5.exception(TAG, "setText error", e);
        }
    }

    public String getText() {
        return mOriginalText != null ? mOriginalText : "";
    }

    /**
     * Affects only the caption text; the icon colour comes from mInfoIconTintColor.
     */
    public void setTextColor(int color) {
        try {
            mTextColor = color;
            if (mTextView != null) mTextView.setTextColor(mTextColor);
        } catch (Throwable e) {
            Logger5.exception(TAG, "setTextColor error", e);
        }
    }

    /**
     * The value is in sp and non-positive values are ignored. The icon size does not follow the
     * text size.
     */
    public void setTextSize(int sizeSp) {
        if (sizeSp > 0) {
            try {
                mTextSize = sizeSp;
                if (mTextView != null) mTextView.setTextSize(mTextSize);
            } catch (Throwable e) {
                Logger5.exception(TAG, "setTextSize error", e);
            }
        }
    }

    /**
     * Only positive values are accepted, so this method cannot remove an existing line limit.
     */
    public void setMaxLines(int maxLines) {
        if (maxLines > 0) {
            try {
                mMaxLines = maxLines;
                if (mTextView != null) {
                    mTextView.setMaxLines(maxLines);
                    requestLayout();
                }
            } catch (Throwable e) {
                Logger5.exception(TAG, "setMaxLines error", e);
            }
        }
    }

    public void setSingleLine(boolean singleLine) {
        try {
            mSingleLine = singleLine;
            if (mTextView != null) {
                mTextView.setSingleLine(singleLine);
                requestLayout();
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "setSingleLine error", e);
        }
    }

    /**
     * Non-positive ids are ignored. A valid id takes effect through a full rebuild of the
     * spannable.
     */
    public void setInfoIcon(int drawableResId) {
        if (drawableResId > 0) {
            try {
                mInfoIconResId = drawableResId;
                updateRichTextContent();
            } catch (Throwable e) {
                Logger5.exception(TAG, "setInfoIcon error", e);
            }
        }
    }

    /**
     * Passing -1 removes the tint on the rebuild that follows.
     */
    public void setInfoIconTintColor(int color) {
        try {
            mInfoIconTintColor = color;
            updateRichTextContent();
        } catch (Throwable e) {
            Logger5.exception(TAG, "setInfoIconTintColor error", e);
        }
    }

    /**
     * The drawable argument is ignored and only a warning is logged; icons are set by resource id.
     */
    public void setInfoIconDrawable(Drawable drawable) {
        Logger5.warn(TAG, "setInfoIconDrawable not supported in rich text mode, use setInfoIcon(int) instead");
    }

    /**
     * 设置图标大小 (dp)
     * @param sizeDp 图标大小，单位dp
     */
    public void setInfoIconSize(int sizeDp) {
        // The value is in dp and non-positive sizes are ignored. The rebuild gives the drawable
        // new square bounds, which changes the span width.
        if (sizeDp > 0) {
            try {
                mIconSizeDp = sizeDp;
                updateRichTextContent();
            } catch (Throwable e) {
                Logger5.exception(TAG, "setInfoIconSize error", e);
            }
        }
    }

    /**
     * Negative values are ignored. This stores the value only and triggers no rebuild.
     */
    public void setInfoIconMargin(int marginLeftDp) {
        if (marginLeftDp >= 0) {
            try {
                mIconMarginLeftDp = marginLeftDp;
            } catch (Throwable e) {
                Logger5.exception(TAG, "setInfoIconMargin error", e);
            }
        }
    }

    /**
     * The popup is hidden first. The new layout is applied only when a popup window already
     * exists, and initPopupWindow then reinflates it and reapplies mPopupText.
     */
    public void setPopupLayoutResource(int layoutResId) {
        if (layoutResId > 0) {
            try {
                hidePopup();
                if (mPopupWindow != null) {
                    // initPopupWindow() 按 mPopupLayoutResId 重新加载布局
                    mPopupLayoutResId = layoutResId;
                    initPopupWindow();
                }
            } catch (Throwable e) {
                Logger5.exception(TAG, "setPopupLayoutResource error", e);
            }
        }
    }

    /**
     * Returns an empty string rather than null.
     */
    public String getPopupText() {
        return mPopupText != null ? mPopupText : "";
    }

    /**
     * Re-registers the foldable listener only if a previous detach removed it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (mListenerUnregisteredOnDetach) {
                mListenerUnregisteredOnDetach = false;
                registerFoldableScreenListener();
            }
        } catch (Throwable e) {
            Logger5.exception(TAG, "onAttachedToWindow error", e);
        }
    }

    /**
     * The pending reopen is cancelled so it cannot fire on a detached view. The listener is
     * removed and flagged for re-registration, and any visible popup anchored to this view is
     * dismissed before super runs.
     */
    @Override
    public void onDetachedFromWindow() {
        try {
            if (mPendingShowPopupRunnable != null) {
                removeCallbacks(mPendingShowPopupRunnable);
                mPendingShowPopupRunnable = null;
            }
            // 取消注册折叠屏监听
            unregisterFoldableScreenListener();
            mListenerUnregisteredOnDetach = true;
            hidePopup();
            super.onDetachedFromWindow();
        } catch (Throwable e) {
            Logger5.exception(TAG, "onDetachedFromWindow error", e);
        }
    }
}
