/*
 * Hosts a dynamically rendered card. setTemplate checks the engine, template and data, picks width
 * and height specs, and asks PresenterBusinessCard to load the card; addBlockView then attaches
 * the rendered view, first taking it from any earlier FreeBlockCardView host recorded in a view
 * tag. When the card's business extension enables collapsing and the content is clearly taller
 * than the limit, the view clamps its height and adds an overlay that toggles between show-more
 * and show-less. Click, long-click and attach listeners are kept here for subclasses and callers
 * to read.
 */
package com.alibaba.im.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.intl.android.freeblock.FreeBlockCallback;
import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.intl.android.freeblock.exception.FreeBlockException;
import com.alibaba.intl.android.freeblock.model.FreeBlockTemplate;
import com.alibaba.intl.android.freeblock.model.FreeBlockView;
import com.alibaba.openatm.model.ImMessage;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

import unnamed.CardSpecUtils;
import unnamed.DisplayMetricsUtil;

public class FreeBlockCardView extends SkeletonLayout {

    public static final int DINAMIC_SDK_VERSION = 101;
    /**
     * String form of DINAMIC_SDK_VERSION, that is "101".
     */
    public static final String DINAMIC_SDK_VER = String.valueOf(DINAMIC_SDK_VERSION);

    private OnCardClickListener mOnCardClickListener;
    private OnCardLongClickListener mOnCardLongClickListener;
    private OnCardViewAttachedListener mOnCardViewAttachedListener;
    private FreeBlockCallback mFreeBlockCallback;
    private ImMessage mMessage;

    /**
     * Affects only the background colours of the collapse overlay, so it must be set before
     * addBlockView runs.
     */
    private boolean isNewStyle = false;

    public void setNewStyle(boolean newStyle) {
        isNewStyle = newStyle;
    }

    public interface OnCardClickListener {
        void onCardClick(FbEventData eventData, FreeBlockCardView freeBlockCardView);
    }

    public interface OnCardLongClickListener {
        void onCardLongClick(FreeBlockCardView freeBlockCardView);
    }

    public interface OnCardViewAttachedListener {
        void onCardViewAttached(FbEventData eventData, FreeBlockCardView freeBlockCardView, View view);
    }

    public FreeBlockCardView(Context context) {
        this(context, null);
    }

    public FreeBlockCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeBlockCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMessage(ImMessage message) {
        mMessage = message;
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        mOnCardClickListener = listener;
    }

    public void setOnCardLongClickListener(OnCardLongClickListener listener) {
        mOnCardLongClickListener = listener;
    }

    public void setOnCardViewAttachedListener(OnCardViewAttachedListener listener) {
        mOnCardViewAttachedListener = listener;
    }

    public void setFreeBlockCallback(FreeBlockCallback freeBlockCallback) {
        mFreeBlockCallback = freeBlockCallback;
    }

    @Nullable
    public ImMessage getMessage() {
        return mMessage;
    }

    @Nullable
    public OnCardClickListener getOnCardClickListener() {
        return mOnCardClickListener;
    }

    @Nullable
    public OnCardLongClickListener getOnCardLongClickListener() {
        return mOnCardLongClickListener;
    }

    public OnCardViewAttachedListener getOnCardViewAttachedListener() {
        return mOnCardViewAttachedListener;
    }

    @Nullable
    public FreeBlockView setTemplate(FreeBlockEngine engine, @NonNull final FbCardWrapper fbCardWrapper) {
        return setTemplate(engine, fbCardWrapper, null);
    }

    @Nullable
    public FreeBlockView setTemplate(FreeBlockEngine engine,
                                       @NonNull final FbCardWrapper fbCardWrapper,
                                       @Nullable OnCardClickListener onCardClickListener) {
        // finish() runs before any check, so it happens even when this method then returns null.
        finish();

        if (engine == null) {
            return null;
        }

        FreeBlockTemplate template = fbCardWrapper.template;
        String data = fbCardWrapper.data;

        if (template == null || !template.checkValid()) {
            return null;
        }

        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // A null argument keeps the listener that was already set.
        if (onCardClickListener != null) {
            setOnCardClickListener(onCardClickListener);
        }

        // 卡片宽高配置：
        // 1. 默认宽高规格
        // 2. 宽度用屏幕宽度-margin的方式来生成宽高值
        // 3. 否则使用布局参数中的宽高

        int freeBlockWidthSpec;
        int freeBlockHeightSpec;
        // Specs are chosen in this order: default specs, then screen width minus margin, then
        // layout params. For example, a screen width of 1080 and a margin of 96 give an EXACTLY
        // spec of 984; this branch requires the Context to be an Activity.
        if (fbCardWrapper.useDefaultWidthHeightSpec) {
            freeBlockWidthSpec = CardSpecUtils.defaultWidthSpec();
            freeBlockHeightSpec = CardSpecUtils.defaultHeightSpec();
        } else if (fbCardWrapper.useWidthSpecWithMargin > 0) {
            freeBlockWidthSpec = DXWidgetNode.DXMeasureSpec.d(DisplayMetricsUtil.getScreenWidth((Activity) getContext()) - fbCardWrapper.useWidthSpecWithMargin, View.MeasureSpec.EXACTLY);
            freeBlockHeightSpec = CardSpecUtils.defaultHeightSpec();
        } else {
            // The raw layout widths and heights (pixel sizes or MATCH_PARENT/WRAP_CONTENT) are
            // passed as specs, so layout params must already be set.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            freeBlockWidthSpec = layoutParams.width;
            freeBlockHeightSpec = layoutParams.height;
        }
        
        // A one-element array lets the anonymous callback store the view. The return value is
        // non-null only if onSuccess runs before loadCard returns; if it runs later, the view is
        // still added but null is returned.
        final FreeBlockView result[] = {null};
        PresenterBusinessCard.getInstance().loadCard(engine, fbCardWrapper, freeBlockWidthSpec, freeBlockHeightSpec, new FreeBlockCallback() {
            @Override
            public void onSuccess(String s, FreeBlockView freeBlockView) {
                if (mFreeBlockCallback != null) {
                    mFreeBlockCallback.onSuccess(s, freeBlockView);
                }
                addBlockView(freeBlockView, fbCardWrapper);
                result[0] = freeBlockView;
            }

            @Override
            public void onFailed(String s, FreeBlockException e) {
                if (mFreeBlockCallback != null) {
                    mFreeBlockCallback.onFailed(s, e);
                }
            }
        });

        return result[0];
    }

    /**
     * Attaches a view that has already been rendered, with no loading step.
     */
    public void setTemplate(@NonNull FreeBlockView freeBlockView,  FbCardWrapper fbCardWrapper) {
        finish();
        addBlockView(freeBlockView, fbCardWrapper);
    }

    private void addBlockView(FreeBlockView freeBlockView, FbCardWrapper fbCardWrapper) {
        if (freeBlockView == null) {
            return;
        }

        View blockView = freeBlockView.getView();
        if (blockView == null) {
            return;
        }

        // The tag records which host currently owns the rendered view. It is removed from that
        // host first because a view can have only one parent, and addView throws if the view still
        // has one.
        Object freeType = blockView.getTag(R.id.id_float_card_type);

        // remove from parent first
        if (freeType instanceof FreeBlockCardView) {
            ((FreeBlockCardView) freeType).removeView(blockView);
        }

        blockView.setTag(R.id.id_float_card_type, this);
        // Clears previous content, including any collapse overlay from an earlier card.
        removeAllViews();
        addView(blockView);

        if (fbCardWrapper != null &&  fbCardWrapper.bizCard != null && fbCardWrapper.bizCard.extension != null
                && fbCardWrapper.bizCard.extension.collapse != null) {
            FbBizCard.Collapse collapse = fbCardWrapper.bizCard.extension.collapse;
            boolean support = collapse.support;

            float scale = DisplayMetricsUtil.getDensity((Activity) getContext());
            // The collapse height is in dp; for example 200 at density 3 gives 600 px.
            int maxHeight = (int) (collapse.height * scale);

            View blockView2 = freeBlockView.getView();
            // Measures the content with no constraints to get its natural height.
            blockView2.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Collapsing is skipped unless it is supported, the limit is positive, and the content
            // exceeds the limit by more than 8 dp. At scale 3 with maxHeight 600: a measured 620
            // gives 596 and no collapse, while 700 gives 676 and collapses.
            if (!support || maxHeight > (blockView2.getMeasuredHeight() - 8 * scale) || maxHeight <= 0) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());

            final View viewAll = inflater.inflate(R.layout.layout_dynamic_card_view_all, this, false);

            Button btnShowMore = viewAll.findViewById(R.id.btn_show_more);
            ImageView arrowBtn = viewAll.findViewById(R.id.id_iv_more_dynamic_card_view);
            if (!isNewStyle) {
                View shadeView = viewAll.findViewById(R.id.view_shadow);
                View moreView = viewAll.findViewById(R.id.view_more);
                shadeView.setBackgroundColor(Color.WHITE);
                moreView.setBackgroundColor(Color.WHITE);
            }

            addView(viewAll);

            // The current height decides the direction: equal to maxHeight means expand, anything
            // else means collapse. The overlay is hidden while the height changes and shown again
            // afterwards.
            viewAll.setOnClickListener(v -> {
                viewAll.setVisibility(GONE);
                if (getLayoutParams().height == maxHeight) {
                    // 展开
                    getLayoutParams().height = fbCardWrapper.bizCard.extension.collapse.preHeight;
                    btnShowMore.setText(R.string.atm_chat_dynamic_card_show_less);
                    arrowBtn.setRotation(180);

                    int measuredHeight = blockView2.getMeasuredHeight();
                    if (measuredHeight > 0 && measuredHeight > maxHeight) {
                        getLayoutParams().height = measuredHeight + (int) (48 * scale);
                    }
                } else {
                    // 折叠
                    getLayoutParams().height = maxHeight;
                    btnShowMore.setText(R.string.atm_chat_dynamic_card_show_more);
                    arrowBtn.setRotation(0);
                }
                viewAll.setVisibility(VISIBLE);
            });

            // The original layout height is saved on the shared wrapper model before clamping so
            // that expanding can restore it; the card starts collapsed.
            fbCardWrapper.bizCard.extension.collapse.preHeight = getLayoutParams().height;
            getLayoutParams().height = maxHeight;
        }
    }
}
