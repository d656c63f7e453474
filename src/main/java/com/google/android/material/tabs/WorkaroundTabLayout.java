/*
 * Extends the Material TabLayout so a tab strip can take one of four looks (text, tag chip, icon
 * or picture), chosen once from XML attributes when the view is built. The constructors read the
 * attributes, then may inflate a custom view and set start padding, apply the matching indicator
 * and ripple style, and, when both flags are set, register a listener that restyles tabs as
 * selection changes. Tabs are added through the add*Tab methods; each works only for the
 * configured look and inflates a fresh layout into shared fields before handing it to the tab.
 * Every added tab then passes through the overridden addTab for the external callback and font
 * handling.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.font.FontCompat;
import com.alibaba.intl.android.graphics.RoundImageView;
import com.alibaba.intl.android.header.utils.ScreenUtils;

public class WorkaroundTabLayout extends TabLayout {
    private final String TAG = "WorkaroundTabLayout";
    private boolean mDebug = true;

    /**
     * Look of the tabs, read from the tabLayoutType attribute; it stays TEXT (0) when the
     * attribute is absent and drives every switch below.
     */
    private int mTabLayoutType = TabLayoutType.TEXT;

    private Context mContext;
    private Resources mResources;

    /**
     * Index of the last selected or reselected tab; it starts at 0, so initFirstSelectedTab styles
     * the first tab. The listener keeps it updated only when both DPL flags are on.
     */
    private int mCurrentTabPosition = 0;
    private Tab mCurrentTab;

    /**
     * Holds the layout inflated by the latest update*CustomView call, plus its children in the
     * next fields. Each build replaces these, so they refer to the most recently built tab only.
     */
    private View mTabCustomView;
    @Nullable
    private TextView mTabCustomTextView;
    @Nullable
    private ImageView mTabCustomImageView; // only used when mTabLayoutType == TabLayoutType.ICON
    private RoundImageView mTabCustomRoundImageView; // only used when mTabLayoutType == TabLayoutType.PIC

    private OnSetTabCustomViewListener mOnSetTabCustomViewListener;
    private OnTabSelectedListener mOnTabSelectedListener;

    /**
     * Set from XML; gates custom view inflation at construction, start padding, how
     * setTabTextSizeAndFace finds the title, and, together with the next flag, the selection
     * listener.
     */
    private boolean enableDPLTabCustomView = false;
    private boolean enableDPLTabSelectListener = false;

    public WorkaroundTabLayout(Context context) {
        this(context, null);
    }

    public WorkaroundTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public WorkaroundTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr);
    }

    /**
     * Builds a tab from a freshly inflated tag layout. A new layout is inflated per tab because
     * one view can have only one parent.
     */
    private Tab buildTagTab(CharSequence text) {
        Tab tab = newTab();
        updateTagCustomView();
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setText(text);
        }
        if (mTabCustomView != null) {
            tab.setCustomView(mTabCustomView);
        }
        return tab;
    }

    private Tab buildTextTab(CharSequence text) {
        Tab tab = newTab();
        updateTextCustomView();
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setText(text);
        }
        tab.setCustomView(mTabCustomView);
        return tab;
    }

    private Tab buildIconTab(Drawable drawable, CharSequence text) {
        Tab tab = newTab();
        updateIconTabCustomView();
        if (mTabCustomImageView != null) {
            mTabCustomImageView.setImageDrawable(drawable);
        }
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setText(text);
        }
        tab.setCustomView(mTabCustomView);
        return tab;
    }

    private Tab buildPicTab(Drawable drawable, CharSequence text) {
        Tab tab = newTab();
        updatePicTabCustomView();
        if (mTabCustomRoundImageView != null) {
            mTabCustomRoundImageView.setRoundImage(drawable, Integer.MAX_VALUE);
        }
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setText(text);
        }
        tab.setCustomView(mTabCustomView);
        return tab;
    }

    private Tab buildPicTab(Bitmap bitmap, CharSequence text) {
        Tab tab = newTab();
        updatePicTabCustomView();
        if (mTabCustomRoundImageView != null) {
            mTabCustomRoundImageView.setRoundImage(bitmap, Integer.MAX_VALUE);
        }
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setText(text);
        }
        tab.setCustomView(mTabCustomView);
        return tab;
    }

    /**
     * Applies FontCompat's typeface to TextViews that are direct children of the tab view, and
     * only when FontCompat reports it is enabled. TextViews nested inside a custom view are not
     * visited here.
     */
    private void compatFont(@NonNull Tab tab) {
        if (FontCompat.isEnableFontCompat()) {
            // font compat
            int tabChildCount = tab.view.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View child =  tab.view.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tabTextView = (TextView) child;
                    FontCompat.setTextViewTypeface(tabTextView);
                }
            }
        }
    }

    private View getIconTabCustomView() {
        return LayoutInflater.from(mContext).inflate(R.layout.tab_item_icon, null);
    }

    private View getPicTabCustomView() {
        return LayoutInflater.from(mContext).inflate(R.layout.tab_item_pic, null);
    }

    private View getTagTabCustomView() {
        return LayoutInflater.from(mContext).inflate(R.layout.tab_item_tag, null);
    }

    private View getTextTabCustomView() {
        return LayoutInflater.from(mContext).inflate(R.layout.tab_item_text, null);
    }

    /**
     * getDefStyle always returns true, so the body always runs. The custom view and padding come
     * first, then the look's indicator and ripple style. The listener is only set up when both
     * flags are true, and the first tab is then styled as selected.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (getDefStyle(context, attrs, defStyleAttr)) {
            mContext = getContext();
            mResources = getResources();

            if (enableDPLTabCustomView) {
                initCustomView();
                setTabLayoutPaddingRelative();
            }

            configTabStyle();

            if (enableDPLTabCustomView && enableDPLTabSelectListener) {
                initTabLayoutSelectListener();
                initFirstSelectedTab();
            }
        }
    }

    // get defStyle
    private boolean getDefStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads the three attributes with defStyleAttr and no default style resource. Each field
        // is overwritten only when its attribute is present, so the field initialisers act as
        // defaults. The finally block recycles the TypedArray even if a read throws.
        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.WorkaroundTabLayout,
                                                      defStyleAttr,
                                                      0);
        try {
            if (a.hasValue(R.styleable.WorkaroundTabLayout_tabLayoutType)) {
                mTabLayoutType = a.getInteger(R.styleable.WorkaroundTabLayout_tabLayoutType, 0);
            }
            if (a.hasValue(R.styleable.WorkaroundTabLayout_enableDPLCustomView)) {
                enableDPLTabCustomView = a.getBoolean(R.styleable.WorkaroundTabLayout_enableDPLCustomView, false);
            }
            if (a.hasValue(R.styleable.WorkaroundTabLayout_enableDPLTabSelectListener)) {
                enableDPLTabSelectListener = a.getBoolean(R.styleable.WorkaroundTabLayout_enableDPLTabSelectListener, false);
            }
        } finally {
            a.recycle();
        }
        return true;

    }

    private void initCustomView() {
        // Pre-inflates the layout for the current look. A type value outside 0 to 3 matches no
        // case and leaves the fields untouched.
        switch (mTabLayoutType) {
            case TabLayoutType.TEXT:
                updateTextCustomView();
                break;
            case TabLayoutType.TAG:
                updateTagCustomView();
                break;
            case TabLayoutType.ICON:
                updateIconTabCustomView();
                break;
            case TabLayoutType.PIC:
                updatePicTabCustomView();
                break;
        }
    }

    private void configTabStyle() {
        switch (mTabLayoutType) {
            case TabLayoutType.TEXT:
                dealTextTabStyle();
                break;
            case TabLayoutType.TAG:
                dealTagTabStyle();
                break;
            case TabLayoutType.ICON:
                dealIconTabStyle();
                break;
            case TabLayoutType.PIC:
                dealPicTabStyle();
                break;
        }
    }

    /**
     * Shared by text, icon and picture looks: the indicator drawable tinted L1_2, 2dp high and
     * sized to the tab content rather than the full tab width.
     */
    private void configTabIndicator() {
        setSelectedTabIndicator(mContext.getDrawable(R.drawable.indicator_tablayout));
        setSelectedTabIndicatorColor(mResources.getColor(R.color.L1_2));
        setTabIndicatorFullWidth(false);
        setSelectedTabIndicatorHeight(ScreenUtils.dp2px(2));
    }

    private void removeRippleColor() {
        setTabRippleColor(null);
    }

    private void unsetTabIndicator() {
        setSelectedTabIndicator(null);
    }

    /**
     * Selected and unselected text colours are both L1_2, so text tabs show selection only through
     * size and weight in onTabSelectChange and through the indicator.
     */
    private void dealTextTabStyle() {
        configTabIndicator();
        removeRippleColor();
        setTabTextColors(mResources.getColor(R.color.L1_2), mResources.getColor(R.color.L1_2));
    }

    /**
     * Tag tabs have no indicator; their selection is shown by the chip background set in
     * setTagTabBackground.
     */
    private void dealTagTabStyle() {
        unsetTabIndicator();
        removeRippleColor();
    }

    private void dealIconTabStyle() {
        configTabIndicator();
        removeRippleColor();
    }

    private void dealPicTabStyle() {
        configTabIndicator();
        removeRippleColor();
    }

    /**
     * Does nothing when no tab exists yet; otherwise styles the tab at mCurrentTabPosition as
     * selected without changing the actual selection.
     */
    private void initFirstSelectedTab() {
        if (getTabCount() > 0) {
            onTabSelectChange(getTabAt(mCurrentTabPosition), true);
        }
    }

    private void initTabLayoutSelectListener() {
        // Selected and reselected both restyle the tab as selected and record it as current;
        // unselected only restyles and leaves mCurrentTab as it is.
        mOnTabSelectedListener = new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                onTabSelectChange(tab, true);

                mCurrentTab = tab;
                if (tab != null) {
                    mCurrentTabPosition = tab.getPosition();
                }
            }
            @Override
            public void onTabUnselected(Tab tab) {
                onTabSelectChange(tab, false);
            }
            @Override
            public void onTabReselected(Tab tab) {
                onTabSelectChange(tab, true);

                mCurrentTab = tab;
                if (tab != null) {
                    mCurrentTabPosition = tab.getPosition();
                }
            }
        };

        addOnTabSelectedListener(mOnTabSelectedListener);
    }

    /**
     * Maps the look to its styling. Only text tabs change size on selection (dimen_standard_s4
     * when selected, dimen_tab_unselected otherwise). The other looks keep one size and change
     * only weight, plus the chip background for tags or the strokes for pictures.
     */
    private void onTabSelectChange(Tab tab, boolean selected) {
        switch (mTabLayoutType) {
            case TabLayoutType.TEXT:
                setTabTextSizeAndFace(tab, selected ? R.dimen.dimen_standard_s4 : R.dimen.dimen_tab_unselected, selected);
                break;
            case TabLayoutType.TAG:
                setTabTextSizeAndFace(tab, R.dimen.dimen_tab_unselected, selected);
                setTagTabBackground(tab, selected);
                break;
            case TabLayoutType.ICON:
                setTabTextSizeAndFace(tab, R.dimen.dimen_tab_unselected, selected);
                break;
            case TabLayoutType.PIC:
                setTabTextSizeAndFace(tab, R.dimen.dimen_tab_unselected, selected);
                setPicTabStrokes(tab, selected);
                break;
        }
    }

    /**
     * Acts only when the tab's custom view is a ViewGroup. The dimension is resolved to pixels and
     * applied with COMPLEX_UNIT_PX so it is not scaled a second time. Selected text gets
     * Typeface.BOLD, the rest Typeface.NORMAL.
     */
    private void setTabTextSizeAndFace(Tab tab, int dpid, boolean selected) {
        View customView = tab.getCustomView();
        if (customView instanceof ViewGroup) {
            int phSize = mResources.getDimensionPixelSize(dpid);

            if (enableDPLTabCustomView) {
                // With DPL custom views enabled, the title is the text1 view inside the inflated
                // layout, and the loop below is skipped.
                TextView tabTitle = customView.findViewById(R.id.text1);
                tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, phSize);
                tabTitle.setTypeface(FontCompat.getTextViewTypeface(null,
                        selected ? Typeface.BOLD : Typeface.NORMAL));
                return;
            }

            // without the custom view, style every TextView child of the tab view
            int tabChildCount = tab.view.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View child =  tab.view.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tabTitle = (TextView) child;
                    tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, phSize);
                    tabTitle.setTypeface(FontCompat.getTextViewTypeface(null,
                            selected ? Typeface.BOLD : Typeface.NORMAL));
                }
            }
        }
    }

    private void updateTagCustomView() {
        removeOldViews();

        // 初始化 TabLayout CustomView
        mTabCustomView = getTagTabCustomView();
        mTabCustomTextView = mTabCustomView.findViewById(R.id.text1);

        // Tag chips may use up to 90% of the screen width. The cast truncates: with a 1080 px
        // screen the limit is 972 px.
        int maxWidth = (int) (ScreenUtils.getScreenWidth() * 0.90f);
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setMaxWidth(maxWidth);
        }

    }

    private void updateTextCustomView() {
        removeOldViews();

        // 初始化 TabLayout CustomView
        mTabCustomView = getTextTabCustomView();
        mTabCustomTextView = mTabCustomView.findViewById(R.id.text1);

        // Text tabs are capped at 60% of the screen width, for example 648 px on a 1080 px screen.
        int maxWidth = (int) (ScreenUtils.getScreenWidth() * 0.60f);
        if (mTabCustomTextView != null) {
            mTabCustomTextView.setMaxWidth(maxWidth);
        }
    }

    private void updateIconTabCustomView() {
        removeOldViews();

        // 初始化 TabLayout CustomView
        mTabCustomView = getIconTabCustomView();
        // Icon layouts use text1 for the title and icon for the image.
        mTabCustomTextView = mTabCustomView.findViewById(R.id.text1);
        mTabCustomImageView = mTabCustomView.findViewById(R.id.icon);
    }

    private void updatePicTabCustomView() {
        removeOldViews();

        // 初始化 TabLayout CustomView
        mTabCustomView = getPicTabCustomView();
        // The same icon id is read here as a RoundImageView for picture layouts.
        mTabCustomTextView = mTabCustomView.findViewById(R.id.text1);
        mTabCustomRoundImageView = mTabCustomView.findViewById(R.id.icon);

    }

    /**
     * Drops the references to the previous tab's views before the next inflation. The plain image
     * view is cleared only when the look is not TEXT.
     */
    private void removeOldViews() {
        mTabCustomView = null;
        mTabCustomTextView = null;
        if (mTabLayoutType != TabLayoutType.TEXT) {
            mTabCustomImageView = null;
        }
    }

    private Drawable getTagNormalDrawable() {
        return mContext.getDrawable(R.drawable.bg_chip_default);
    }

    /**
     * Wraps the pressed chip shape, given a 2dp S1_3_FF stroke, in a StateListDrawable. Its only
     * entry uses an empty state set, which matches every state, so the chip looks the same whether
     * pressed or not. A new drawable is built on each call.
     */
    private Drawable getTagSelectedDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable pressedGradientDrawable = (GradientDrawable)mContext.getDrawable(R.drawable.bg_chip_pressed);
        pressedGradientDrawable.setStroke(ScreenUtils.dp2px(2), getResources().getColor(R.color.S1_3_FF));

        int[] empty = {};
        stateListDrawable.addState(empty, pressedGradientDrawable);
        return stateListDrawable;
    }

    /**
     * Gives the tag's text1 view the selected or default chip background. Nothing changes if the
     * custom view is not a ViewGroup or text1 is not a TextView.
     */
    private void setTagTabBackground(Tab tab, boolean selected) {
        View customView = tab.getCustomView();

        if (customView instanceof ViewGroup) {
            View target = ((ViewGroup) customView).findViewById(R.id.text1);
            if (target instanceof TextView) {
                ((TextView) target).setBackground(selected ? getTagSelectedDrawable() : getTagNormalDrawable());
            }
        }
    }

    /**
     * Picture tabs reuse the chip backgrounds on their title and toggle the two icon strokes.
     * INVISIBLE keeps the strokes' space, so selecting a tab does not shift its layout. Visibility
     * changes only when both stroke views are found.
     */
    private void setPicTabStrokes(Tab tab, boolean selected) {
        View customView = tab.getCustomView();

        if (customView instanceof ViewGroup) {
            View target = ((ViewGroup) customView).findViewById(R.id.text1);
            if (target instanceof TextView) {
                ((TextView) target).setBackground(selected ? getTagSelectedDrawable() : getTagNormalDrawable());
            }

            View outStroke = customView.findViewById(R.id.icon_out_stroke);
            View innerStroke = customView.findViewById(R.id.icon_inner_stroke);

            if (outStroke != null && innerStroke != null) {
                outStroke.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                innerStroke.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Start padding is 8dp for text tabs and 14dp for every other look; top, end and bottom are
     * reset to 0.
     */
    private void setTabLayoutPaddingRelative() {
        if (mTabLayoutType == TabLayoutType.TEXT) {
            int pl = ScreenUtils.dp2px(8);
            setPaddingRelative(pl, 0 , 0, 0);
        } else {
            int pl = ScreenUtils.dp2px(14);
            setPaddingRelative(pl, 0 , 0, 0);
        }
    }

    public void setOnSetTabCustomViewListener(OnSetTabCustomViewListener listener) {
        this.mOnSetTabCustomViewListener = listener;
    }

    public int getCurrentTabPosition() {
        return mCurrentTabPosition;
    }

    /**
     * Silently ignored unless the look is TEXT; each add*Tab method below has the same guard for
     * its own look.
     */
    public void addTextTab(CharSequence title) {
        if (mTabLayoutType != TabLayoutType.TEXT) {
            return;
        }
        addTab(buildTextTab(title));
    }

    public void addTagTab(CharSequence title) {
        if (mTabLayoutType != TabLayoutType.TAG) {
            return;
        }

        addTab(buildTagTab(title));
    }

    public void addIconTab(Drawable image, CharSequence title) {
        if (mTabLayoutType != TabLayoutType.ICON) {
            return;
        }

        addTab(buildIconTab(image, title));
    }

    public void addPicTab(Bitmap image, CharSequence title) {
        if (mTabLayoutType != TabLayoutType.PIC) {
            return;
        }

        addTab(buildPicTab(image, title));
    }

    public void addPicTab(Drawable image, CharSequence title) {
        if (mTabLayoutType != TabLayoutType.PIC) {
            return;
        }

        addTab(buildPicTab(image, title));
    }

    /**
     * Runs after the base class has attached the tab, so the callback sees a tab that already has
     * its position and view. FontCompat then styles the tab view's direct TextView children.
     */
    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);

        if (mOnSetTabCustomViewListener != null) {
            mOnSetTabCustomViewListener.afterSetTabCustomView(tab);
        }

        compatFont(tab);
    }

    @Override
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText,
                                  boolean updateIndicatorPosition) {
        // Any NullPointerException thrown by the base scroll update is caught and dropped, so
        // callers never receive it. Other exceptions still propagate.
        try {
            super.setScrollPosition(position, positionOffset, updateSelectedText, updateIndicatorPosition);
        } catch (NullPointerException e) {
            // NPE from the base implementation is ignored
        }
    }

    @Override
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        // Same NullPointerException handling for the three-argument overload.
        try {
            super.setScrollPosition(position, positionOffset, updateSelectedText);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Called from addTab once each tab has been added, so the caller can adjust the tab or its
     * custom view.
     */
    public interface OnSetTabCustomViewListener {
        public void afterSetTabCustomView(Tab tab);
    }

    /**
     * Values match the integers given for the tabLayoutType XML attribute; 0 (TEXT) is also the
     * default used when reading it.
     */
    private static class TabLayoutType {
        public static final int TEXT = 0;
        public static final int TAG  = 1;
        public static final int ICON = 2;
        public static final int PIC  = 3;
    }
}
