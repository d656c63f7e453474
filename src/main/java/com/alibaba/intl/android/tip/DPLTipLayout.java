/*
 * Builds a tooltip from two children in a RelativeLayout: a CardView container that holds a
 * caller-supplied content view and a close icon, and a TipTriangleView pointer placed on one side
 * or corner of it. Each constructor first reads XML attributes (dark mode, tint color, paddings,
 * optional content layout), then init creates the triangle, inflates the container, positions both
 * by direction and applies colors. Dark mode, tint color and direction are shared state: changing
 * the mode or color recolors the triangle and close icon, then re-runs the merge so the container
 * background matches.
 */
package com.alibaba.intl.android.tip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.header.utils.ScreenUtils;

public class DPLTipLayout extends RelativeLayout {

    private static final String TAG = "DPLTipLayout";

    /**
     * Pixel sizes are computed once per instance from density-independent values; DP1 is the
     * one-pixel overlap between triangle and container, DP6 the default padding.
     */
    private final int DP12 = ScreenUtils.dp2px(12.0F);
    private final int DP6 = ScreenUtils.dp2px(6.0F);

    private final int DP1 = ScreenUtils.dp2px(1.0F);

    // 方便debug
    private boolean isDebug = false;

    // 默认不为暗黑模式
    private boolean isUnderDarkMode = false;

    // tip 的颜色，当前是需要设定参数
    private int tipColor = 0;

    // 默认的外边距
    private int DEFAULT_MARGIN = DP6;
    // 默认颜色
    @ColorInt
    private int DEFAULT_LIGHT_COLOR;
    {
        // Opaque white; setDarkModeColor and setContainerDrawableColorUnderDarkMode apply it to
        // the triangle and container when dark mode is on and no tip color is set.
        int color = Color.parseColor("#FFFFFFFF");
        DEFAULT_LIGHT_COLOR = color;
    }
    @ColorInt
    private int DEFAULT_DARK_COLOR;
    {
        // Semi-transparent black; used for the triangle when dark mode is off and as the
        // close-icon tint when dark mode is on.
        int color = Color.parseColor("#E6000000");
        DEFAULT_DARK_COLOR = color;
    }

    /**
     * Read from XML in obtainAttrsFromXml (default DP6 each) and applied as this layout's own
     * padding at the end of init.
     */
    private int tipPaddingStart;
    private int tipPaddingTop;
    private int tipPaddingEnd;
    private int tipPaddingBottom;

    private CardView mContainerView;
    private TipTriangleView mTipTriangleView;

    /**
     * Kept so setUnderDarkMode and setTipColor can re-run the merge with the same direction.
     */
    private TipTriangleDirection mTriangleDirection;
    private static final TipTriangleDirection DEFAULT_DIRECTION = TipTriangleDirection.LEFT_UP;

    private FrameLayout mContentFrameLayout = null;
    private TipManager mManager;

    private ImageView mIVClose;

    /**
     * Set from XML before init runs, or later by setCustomView; setUpCustomView moves it into
     * mContentFrameLayout.
     */
    private View mCustomView = null;

    // 是否是rtl布局
    private boolean isLayoutDirectionRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL
            || getResources().getConfiguration().getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL;

    /**
     * trick2：总是将RelativeLayout当做布局容器来添加三角形和CardView，但内容部分后续根据方向适当调整即可。
     */
    public DPLTipLayout(Context context) {
        // Every constructor follows the same order: read attributes first, because init and
        // setDarkModeColor depend on the mode, color and paddings they set.
        super(context);
        obtainAttrsFromXml(context, null);
        init();
    }

    public DPLTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        obtainAttrsFromXml(context, attrs);
        init();
    }

    public DPLTipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        obtainAttrsFromXml(context, attrs);
        init();
    }

    public DPLTipLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        obtainAttrsFromXml(context, attrs);
        init();
    }

    /**
     * 构造方法，已指定Triangle方向
     */
    public DPLTipLayout(Context context, TipTriangleDirection direction) {
        // The default constructor path would use LEFT_UP; this one passes the caller's direction
        // straight to init.
        super(context);

        obtainAttrsFromXml(context, null);
        init(direction);
    }

    /**
     * 按照tip不同的方向合并三角形与内容部分。
     */
    private void initAndMergeViewsByDirection(TipTriangleDirection direction) {

        // Both params start as wrap_content; each direction adds rules so the triangle sits on the
        // pointing edge and the container sits against it.
        LayoutParams paramsTriangle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams paramsContainer = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int START_RULE_INT = RelativeLayout.ALIGN_PARENT_START;

        int END_RULE_INT = RelativeLayout.ALIGN_PARENT_END;

        // 适应暗黑模式, trick4：根据不同方向，展示不同颜色的block
        setContainerDrawableColorUnderDarkMode(R.drawable.tip_cardview_bg);

        switch (direction) {
            case UP:
                addRulesForLayoutParams(paramsTriangle, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP);

                // updateTriangleViewByDirection always assigns an id before this runs from init,
                // so the BELOW branch is the one taken in practice.
                if (mTipTriangleView.getId() != View.NO_ID) {
                    paramsContainer.addRule(RelativeLayout.BELOW, mTipTriangleView.getId());
                } else {
                    paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                // 向下偏移一个像素，盖住指示三角形与面板交接处的分割线。
                paramsTriangle.setMargins(0, 0, 0, -DP1);
                break;
            case DOWN:
                addRulesForLayoutParams(paramsContainer, RelativeLayout.ALIGN_PARENT_TOP);

                // The triangle is anchored below the container, so this branch depends on the
                // container inflated from the layout having an id.
                if (mContainerView.getId() != View.NO_ID) {
                    paramsTriangle.addRule(RelativeLayout.BELOW, mContainerView.getId());
                    addRulesForLayoutParams(paramsTriangle, RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    paramsTriangle.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL);
                }

                // 同 UP
                paramsTriangle.setMargins(0, -DP1, 0, 0);
                break;
            case LEFT:
                addRulesForLayoutParams(paramsTriangle, RelativeLayout.CENTER_VERTICAL, START_RULE_INT);

                if (mTipTriangleView.getId() != View.NO_ID) {
                    // In RTL, START_OF is used because the triangle aligned to parent start now
                    // lies on the right, and the container must sit toward the opposite side.
                    paramsContainer.addRule(isLayoutDirectionRtl ? RelativeLayout.START_OF : RelativeLayout.END_OF, mTipTriangleView.getId());
                } else {
                    // 适配rtl
                    paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_END);
                }

                // 同 UP
                paramsTriangle.setMargins(0, 0, -DP1, 0);
                break;
            case RIGHT:
                addRulesForLayoutParams(paramsTriangle, RelativeLayout.CENTER_VERTICAL, END_RULE_INT);

                if (mTipTriangleView.getId() != View.NO_ID) {
                    paramsContainer.addRule(isLayoutDirectionRtl ? RelativeLayout.END_OF : RelativeLayout.START_OF, mTipTriangleView.getId());
                } else {
                    paramsContainer.addRule(isLayoutDirectionRtl ? END_RULE_INT : START_RULE_INT);
                }

                // 同 UP
                paramsTriangle.setMargins(-DP1, 0, 0, 0);
                break;
            case LEFT_UP:
                // 适应暗黑模式, trick4：根据不同方向，展示不同颜色的block
                setContainerDrawableColorUnderDarkMode(R.drawable.tip_cardview_bg_tl);

                // Corner directions pick start or end from isLayoutDirectionRtl so that LEFT_UP
                // stays at the visual left in LTR and at parent end in RTL.
                addRulesForLayoutParams(paramsTriangle, isLayoutDirectionRtl ? END_RULE_INT : START_RULE_INT, RelativeLayout.ALIGN_PARENT_TOP);

                if (mTipTriangleView.getId() != View.NO_ID) {
                    paramsContainer.addRule(RelativeLayout.BELOW, mTipTriangleView.getId());
                } else {
                    paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                break;
            case LEFT_DOWN:
                // 适应暗黑模式, trick4：根据不同方向，展示不同颜色的block
                setContainerDrawableColorUnderDarkMode(R.drawable.tip_cardview_bg_bl);

                addRulesForLayoutParams(paramsContainer, RelativeLayout.ALIGN_PARENT_TOP);

                if (mContainerView.getId() != View.NO_ID) {
                    paramsTriangle.addRule(RelativeLayout.BELOW, mContainerView.getId());
                    addRulesForLayoutParams(paramsTriangle, isLayoutDirectionRtl ? END_RULE_INT : START_RULE_INT);
                } else {
                    paramsTriangle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                break;
            case RIGHT_UP:
                // 适应暗黑模式, trick4：根据不同方向，展示不同颜色的block
                setContainerDrawableColorUnderDarkMode(R.drawable.tip_cardview_bg_tr);

                addRulesForLayoutParams(paramsTriangle, isLayoutDirectionRtl ? START_RULE_INT : END_RULE_INT, RelativeLayout.ALIGN_PARENT_TOP);

                if (mTipTriangleView.getId() != View.NO_ID) {
                    paramsContainer.addRule(RelativeLayout.BELOW, mTipTriangleView.getId());
                } else {
                    paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                break;
            case RIGHT_DOWN:
                // 适应暗黑模式, trick4：根据不同方向，展示不同颜色的block
                setContainerDrawableColorUnderDarkMode(R.drawable.tip_cardview_bg_br);

                addRulesForLayoutParams(paramsContainer, RelativeLayout.ALIGN_PARENT_TOP);

                if (mContainerView.getId() != View.NO_ID) {
                    paramsTriangle.addRule(RelativeLayout.BELOW, mContainerView.getId());
                    addRulesForLayoutParams(paramsTriangle, isLayoutDirectionRtl ? START_RULE_INT : END_RULE_INT);
                } else {
                    paramsTriangle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                break;
            default:
                break;
        }


        // Both views are detached before re-adding, so this method can run again (from
        // setUnderDarkMode or setTipColor) without hitting the "child already has a parent" error.
        if (null != mTipTriangleView && mTipTriangleView.getParent() != null) {
            ((ViewGroup) mTipTriangleView.getParent()).removeView(mTipTriangleView);
        }

        if (null != mContainerView && mContainerView.getParent() != null) {
            ((ViewGroup) mContainerView.getParent()).removeView(mContainerView);
        }

        // 注意添加容器view和三角形指示view的先后顺序！！！容器View必定要在三角指示view之下，否则分割线会由于layer的原因而被盖住。
        addView(mContainerView, paramsContainer);
        addView(mTipTriangleView, paramsTriangle);
    }

    /**
     * Adds each verb as a parent-relative rule with no anchor, e.g. (params, CENTER_HORIZONTAL,
     * ALIGN_PARENT_TOP) centers the view at the top of this layout.
     */
    private void addRulesForLayoutParams(LayoutParams params, int... rules) {
        for (int rule : rules) {
            params.addRule(rule);
        }
    }

    private void addRulesForLayoutParams(int anchor, LayoutParams params, int... rules) {
        for (int rule : rules) {
            params.addRule(rule, anchor);
        }
    }

    private void initContentView() {
        // 用于展示的Tip容器View，保证展示Tip的容器一定存在
        if (mContainerView == null) {
            // Inflated with this as the parent for layout params only, not attached;
            // initAndMergeViewsByDirection attaches it later.
            mContainerView = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.tip_dpl8_container, this, false);
        }

        try {
            // 用于展示客户自定义的 View 的容器布局
            if (mContentFrameLayout == null) {
                if (mContainerView != null) {
                    // Looked up only once; a custom view read from XML in the constructor is
                    // placed into this frame right away by setUpCustomView.
                    mContentFrameLayout = mContainerView.findViewById(R.id.fl_content);

                    setUpCustomView();
                }
            }
        } catch (Exception e) {
        }
    }

    public void init() {
        // Defaults the pointer to LEFT_UP when the caller gave no direction.
        init(DEFAULT_DIRECTION);
    }

    public void init(TipTriangleDirection direction) {

        this.mTriangleDirection = direction;

        // 根据方向来创建三角指示view
        updateTriangleViewByDirection(direction);

        // 保证 Layout 的 layoutParams 是 Relative 系，
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 设置Layout容器的LayoutParams
        setLayoutParams(layoutParams);

        initContentView();
        // 将三角指示View与面板容器合并为一个布局
        initAndMergeViewsByDirection(mTriangleDirection);

        // 设置padding
        setPadding(tipPaddingStart, tipPaddingTop, tipPaddingEnd, tipPaddingBottom);


        // 区分暗黑模式
        mIVClose = findViewById(R.id.iv_close_tip);
        setDarkModeColor();
    }


    public void setUnderDarkMode(boolean underDarkMode) {
        // Repeating the current mode does nothing; otherwise both colors and the container
        // background are redone.
        if (underDarkMode == isUnderDarkMode) {
            return;
        }
        isUnderDarkMode = underDarkMode;
        setDarkModeColor();

        // 重要：重新按照方向进行merge
        initAndMergeViewsByDirection(mTriangleDirection);
    }

    private void setDarkModeColor() {
        // 设置为暗黑模式
        if (isUnderDarkMode) {
            // 实例化传入了tipColor
            if (tipColor != 0) {
                mTipTriangleView.setColor(tipColor);
                mIVClose.setColorFilter(DEFAULT_DARK_COLOR, PorterDuff.Mode.SRC_ATOP);
                return;
            }
        }

        if (isUnderDarkMode) {
            // 为暗黑模式
            mTipTriangleView.setColor(DEFAULT_LIGHT_COLOR);
            mIVClose.setColorFilter(DEFAULT_DARK_COLOR, PorterDuff.Mode.SRC_ATOP);
        } else {
            // 为白天模式(默认)
            mTipTriangleView.setColor(DEFAULT_DARK_COLOR);
            mIVClose.setColorFilter(DEFAULT_LIGHT_COLOR, PorterDuff.Mode.SRC_ATOP);

        }
    }

    // trick4：根据不同方向，展示不同颜色的block
    // 仅仅使用 cardview 的 cardBackgroundColor 是不行的，需要内部的background也适配，因此需要根据dark模式来导入不同的drawable
    private void setContainerDrawableColorUnderDarkMode(int resId) {
        // The cast requires each tip_cardview_bg resource to be a GradientDrawable (a shape), or a
        // ClassCastException follows.
        Drawable drawable = getResources().getDrawable(resId);
        ((GradientDrawable) drawable).mutate();
        if (isUnderDarkMode) {
            // 如果 DPLTipLayout 实例化时传入了特定的颜色
            if (tipColor != 0) {
                ((GradientDrawable) drawable).setColor(tipColor);
            } else {
                ((GradientDrawable) drawable).setColor(DEFAULT_LIGHT_COLOR);
            }
            mContainerView.setBackground(drawable);
        } else {
            // With dark mode off the resource is applied as defined, without any color override.
            mContainerView.setBackgroundResource(resId);
        }
    }

    public void updateTriangleViewByDirection(TipTriangleDirection direction) {
        // The triangle is created once; later calls only change its id if unset and its direction.
        if (mTipTriangleView == null) {
            mTipTriangleView = new TipTriangleView(getContext(), direction);
        }

        // 动态设置三角指示view的id。
        if (mTipTriangleView.getId() == View.NO_ID) {
            mTipTriangleView.setId(R.id.tip_triangle_view);
        }
        mTipTriangleView.setDirection(direction);
    }

    public void setTipManager(TipManager tipManager) {
        // Only the first call takes effect; the manager becomes the close icon's click listener,
        // so init must have found mIVClose before this is called.
        if (mManager == null) {
            mManager = tipManager;
        } else {
            return;
        }

        getImageViewClose().setOnClickListener(mManager);
    }

    /**
     * See {@link DPLTipLayout#obtainAttrsFromXml(Context, AttributeSet)}.
     */
    public void setTipColor(int color) {
        // Zero works as the "no color" value: setTipColor(0) is ignored. A nonzero color, e.g.
        // Color.RED, turns dark mode on, tints the triangle red and re-merges so the container
        // background also becomes red.
        if (color == tipColor) {
            return;
        }

        if (color != 0) {
            tipColor = color;
            isUnderDarkMode = true;
            setDarkModeColor();
            initAndMergeViewsByDirection(mTriangleDirection);
        }
    }

    /**
     * ! Important 将 XML 定义的自定义view和自定义边框属性从 TypedArray 中读取出来
     */
    public void obtainAttrsFromXml(Context context, AttributeSet attrs) {
        // Java runs field initializers before the constructor body, so DEFAULT_MARGIN is set when
        // used below; recycle in finally runs on both the success and the failure path.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DPLTipLayout);
        try {
            isUnderDarkMode = ta.getBoolean(R.styleable.DPLTipLayout_isUnderDarkMode, false);
            if (isUnderDarkMode) {
                // The tip color is read only when the dark-mode attribute is true; otherwise
                // tipColor stays 0.
                tipColor = ta.getColor(R.styleable.DPLTipLayout_tipColor, 0);
            }

            tipPaddingTop = ta.getDimensionPixelSize(R.styleable.DPLTipLayout_tipPaddingTop, DEFAULT_MARGIN);
            tipPaddingBottom = ta.getDimensionPixelSize(R.styleable.DPLTipLayout_tipPaddingBottom, DEFAULT_MARGIN);
            tipPaddingStart = ta.getDimensionPixelSize(R.styleable.DPLTipLayout_tipPaddingStart, DEFAULT_MARGIN);
            tipPaddingEnd = ta.getDimensionPixelSize(R.styleable.DPLTipLayout_tipPaddingEnd, DEFAULT_MARGIN);
            if (ta.hasValue(R.styleable.DPLTipLayout_contentCustomView)) {
                // The demo layout is only a fallback if the attribute is present but not a
                // resource id; the inflated view gets no parent until setUpCustomView.
                int layoutRes = ta.getResourceId(R.styleable.DPLTipLayout_contentCustomView, R.layout.tip_dpl8_default_demo);
                mCustomView = LayoutInflater.from(context).inflate(layoutRes, null, false);
            }
        } catch (Exception e) {
            // Fields read before the failure keep their values; the rest stay at their defaults.
            Log.e(TAG, "Failed to read tip attributes", e);
            return;
        } finally {
            ta.recycle();
        }
    }

    /**
     * 设置客户自定义View
     */
    public void setCustomView(int customLayoutId) {
        // View.NO_ID (-1) is treated as "no layout" and leaves the current custom view in place.
        if (customLayoutId == View.NO_ID) {
            return;
        }

        // Calling this before init ends would dereference an unset mContentFrameLayout in
        // setUpCustomView; after init it replaces the content.
        mCustomView = LayoutInflater.from(getContext()).inflate(customLayoutId, null);
        setUpCustomView();
    }

    /**
     * 设置客户自定义View
     */
    public void setCustomView(View customView) {
        if (customView == null) {
            return;
        }

        mCustomView = customView;
        setUpCustomView();
    }

    /**
     * 负责将客户的自定义view放入容器布局，
     */
    private void setUpCustomView() {
        if (mCustomView != null) {
            // The frame holds at most one custom view: any earlier content is cleared before the
            // new one is added.
            if (mContentFrameLayout.getChildCount() != 0) {
                mContentFrameLayout.removeAllViews();
            }
            // 替换或添加某个layout时候，要先将之前的 viewGroup 移除，否则，会因为已经有parent 而崩溃
            if (mCustomView.getParent() != null && mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }

            mContentFrameLayout.addView(mCustomView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * Returns the CardView container, not the custom content; use getCustomView for that.
     */
    public View getContentView() {
        return mContainerView;
    }

    public View getCustomView() {
        return mCustomView;
    }

    public ImageView getImageViewClose() {
        return mIVClose;
    }

    public TipTriangleDirection getTriangleDirection() {
        return mTriangleDirection;
    }

}
