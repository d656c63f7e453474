package com.galnetra.work.aichat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A chat card row that folds: a header (tool icon, shimmering title, chevron) over a content view
 * that shows only while expanded. Tapping the header toggles it when the row is expandable; every
 * change of the expanded state is told to {@link #getOnExpandStateChangeListener()}.
 */
public class CollapsibleLayout extends LinearLayout {

    private final LinearLayout header;
    private final ImageView iconView;
    private final ShimmerTextView titleView;
    private final ImageView chevronView;
    private final FrameLayout contentContainer;
    private View collapseContentView;
    private int iconRes;
    private boolean expandable = true;
    private boolean expanded;
    private boolean animatesContentHeight;
    private ValueAnimator heightAnimator;
    private Function2<? super CollapsibleLayout, ? super Boolean, Unit> onExpandStateChangeListener;

    public CollapsibleLayout(Context context) {
        this(context, null);
    }

    public CollapsibleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        header.setPadding(pad, (int) (8 * density), pad, (int) (8 * density));
        iconView = new ImageView(context);
        int icon = (int) (16 * density);
        header.addView(iconView, new LayoutParams(icon, icon));
        titleView = new ShimmerTextView(context);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart((int) (6 * density));
        header.addView(titleView, titleParams);
        chevronView = new ImageView(context);
        chevronView.setImageResource(android.R.drawable.arrow_down_float);
        header.addView(chevronView, new LayoutParams(icon, icon));
        super.addView(header, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentContainer = new FrameLayout(context);
        contentContainer.setVisibility(GONE);
        super.addView(contentContainer, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setOnClickListener(v -> {
            if (expandable) setExpanded(!expanded, true);
        });
        iconView.setVisibility(GONE);
    }

    public ShimmerTextView getTitleView() {
        return titleView;
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public int getTitleMaxLines() {
        return titleView.getMaxLines();
    }

    public void setTitleMaxLines(int maxLines) {
        titleView.setMaxLines(maxLines);
    }

    public int getIconRes() {
        return iconRes;
    }

    /** 0 hides the icon. */
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        if (iconRes == 0) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(VISIBLE);
        }
    }

    public void setIconTitleSpacing(int px) {
        LayoutParams lp = (LayoutParams) titleView.getLayoutParams();
        lp.setMarginStart(px);
        titleView.setLayoutParams(lp);
    }

    public void setHeaderPaddingHorizontal(int px) {
        header.setPaddingRelative(px, header.getPaddingTop(), px, header.getPaddingBottom());
    }

    public void setHeaderPadding(int horizontal, int top, int bottom) {
        header.setPaddingRelative(horizontal, top, horizontal, bottom);
    }

    public View getCollapseContentView() {
        return collapseContentView;
    }

    public void setCollapseContentView(View view) {
        contentContainer.removeAllViews();
        collapseContentView = view;
        if (view != null) {
            contentContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean getExpandable() {
        return expandable;
    }

    /** A row that cannot expand folds and hides its chevron. */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        chevronView.setVisibility(expandable ? VISIBLE : GONE);
        if (!expandable && expanded) setExpanded(false, false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand, boolean animate) {
        if (expand && !expandable) return;
        if (expanded == expand) return;
        expanded = expand;
        chevronView.setRotation(expand ? 180f : 0f);
        if (heightAnimator != null) heightAnimator.cancel();
        if (animate && animatesContentHeight && isAttachedToWindow()) {
            animateContent(expand);
        } else {
            contentContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentContainer.setVisibility(expand ? VISIBLE : GONE);
        }
        if (onExpandStateChangeListener != null) onExpandStateChangeListener.invoke(this, expand);
    }

    private void animateContent(boolean expand) {
        contentContainer.setVisibility(VISIBLE);
        contentContainer.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int full = contentContainer.getMeasuredHeight();
        int from = expand ? 0 : contentContainer.getHeight();
        int to = expand ? full : 0;
        heightAnimator = ValueAnimator.ofInt(from, to).setDuration(200L);
        heightAnimator.addUpdateListener(a -> {
            contentContainer.getLayoutParams().height = (int) a.getAnimatedValue();
            contentContainer.requestLayout();
        });
        heightAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                contentContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentContainer.setVisibility(expanded ? VISIBLE : GONE);
                contentContainer.requestLayout();
            }
        });
        heightAnimator.start();
    }

    public boolean getAnimatesContentHeight() {
        return animatesContentHeight;
    }

    public void setAnimatesContentHeight(boolean animates) {
        animatesContentHeight = animates;
    }

    public Function2<? super CollapsibleLayout, ? super Boolean, Unit> getOnExpandStateChangeListener() {
        return onExpandStateChangeListener;
    }

    public void setOnExpandStateChangeListener(Function2<? super CollapsibleLayout, ? super Boolean, Unit> listener) {
        onExpandStateChangeListener = listener;
    }

    /**
     * Keeps the header in sight while the row's top scrolls [offset] px above the list's top: the
     * header moves down by the offset, never below the row's end. True when the header sticks.
     */
    public boolean setAggregateStickyOffset(int offset) {
        int room = Math.max(0, getHeight() - header.getHeight());
        int applied = Math.max(0, Math.min(offset, room));
        header.setTranslationY(applied);
        return applied > 0;
    }
}
