/*
 * Measures a single row holding a price, an optional moq text and an optional recommend tag, all
 * within the width the parent allows. onMeasure measures each string with one shared TextPaint and
 * then decides by priority what fits: the price always shows, the moq only if it fits beside the
 * price, and the tag only if it also fits after those. onRenderView reads the visibility flags
 * that onMeasure set and passes every text, style and flag to the DXNativeSRComplexPrice view. A
 * measure pass must therefore precede rendering for the flags to be current.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;

/**
 * 批量价格组件
 */
public class DXALISRComplexPriceWidgetNode extends DXWidgetNode {

    public static final long DXALISRCOMPLEXPRICE_ALISRCOMPLEXPRICE = 5899863427399858519L;

    public static final long DXALISRCOMPLEXPRICE_DIVIDERCOLOR = 368173087459736818L;

    public static final long DXALISRCOMPLEXPRICE_MOQ = 523365840L;

    public static final long DXALISRCOMPLEXPRICE_MOQTEXTCOLOR = -4407449065454208515L;

    public static final long DXALISRCOMPLEXPRICE_MOQTEXTSIZE = -8998643305162275432L;

    public static final long DXALISRCOMPLEXPRICE_PRICE = 19050247891224L;

    public static final long DXALISRCOMPLEXPRICE_PRICETEXTCOLOR = 8853370683985696453L;

    public static final long DXALISRCOMPLEXPRICE_PRICETEXTSIZE = 9033871006187825248L;

    public static final long DXALISRCOMPLEXPRICE_RECOMMENDTAG = 9078822934856527586L;

    public static final long DXALISRCOMPLEXPRICE_RECOMMENDTAGTEXTCOLOR = -1720145464565720945L;

    public static final long DXALISRCOMPLEXPRICE_RECOMMENDTAGTEXTSIZE = 3625763778185959722L;

    /**
     * Reused for every string in onMeasure. Its bold, size and color are reset before each
     * measurement, so the order of those set calls matters.
     */
    @NonNull
    private final TextPaint mTextPaint = new TextPaint();

    /**
     * Filled by getFontMetricsInt right after each setTextSize, so it reflects the text size just
     * set.
     */
    @NonNull
    private final Paint.FontMetricsInt mFontMetrics = new Paint.FontMetricsInt();

    // 是否展示 moq 字段
    private boolean mMoqVisible;

    // 是否展示 推荐标签字段
    private boolean mRecommendTagVisible;

    // 是否展示价格
    private final boolean mPriceVisible = true;

    // 分隔符色值
    private int dividerColor;

    // moq 文本
    private String moq;

    // moq 文本颜色
    private int moqTextColor;

    // moq 文本尺寸
    private int moqTextSize;

    // 起批价格
    private String price;

    // 价格文本颜色
    private int priceTextColor;

    // 价格文本尺寸
    private int priceTextSize;

    // 推荐标签
    private String recommendTag;

    // 推荐标签文本颜色
    private int recommendTagTextColor;

    // 推荐标签文本尺寸
    private int recommendTagTextSize;

    @Override
    public DXWidgetNode build(Object o) {
        return new DXALISRComplexPriceWidgetNode();
    }

    @Override
    public void onBindEvent(Context context, View view, long eventId) {
        super.onBindEvent(context, view, eventId);
    }

    @Override
    public void onClone(DXWidgetNode oldWidgetNode, boolean isHardCode) {
        // Copies only the attribute fields from a node of the same type. A null or other type
        // returns before super.onClone.
        if (oldWidgetNode == null || !(oldWidgetNode instanceof DXALISRComplexPriceWidgetNode)) {
            return;
        }
        super.onClone(oldWidgetNode, isHardCode);
        DXALISRComplexPriceWidgetNode node = (DXALISRComplexPriceWidgetNode) oldWidgetNode;
        this.dividerColor = node.dividerColor;
        this.moq = node.moq;
        this.moqTextColor = node.moqTextColor;
        this.moqTextSize = node.moqTextSize;
        this.price = node.price;
        this.priceTextColor = node.priceTextColor;
        this.priceTextSize = node.priceTextSize;
        this.recommendTag = node.recommendTag;
        this.recommendTagTextColor = node.recommendTagTextColor;
        this.recommendTagTextSize = node.recommendTagTextSize;
    }

    @Override
    public View onCreateView(Context context) {
        return new DXNativeSRComplexPrice(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Context context = null;
            if (getDXRuntimeContext() != null) {
                context = getDXRuntimeContext().getContext();
            }
            if (context == null) {
                return;
            }
            // 1dp and 4dp converted to pixels for this display. At density 2 they become 2 and 8.
            int marginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    context.getResources().getDisplayMetrics());
            int paddingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    context.getResources().getDisplayMetrics());
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int priceWidth = 0;
            int priceHeight = 0;
            int moqWidth = 0;
            int moqHeight = 0;
            int tagWidth = 0;
            int tagHeight = 0;
            // 测量价格
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setTextSize(priceTextSize);
            mTextPaint.setColor(priceTextColor);
            mTextPaint.getFontMetricsInt(mFontMetrics);
            if (!TextUtils.isEmpty(price)) {
                // Width counts only non-empty text. The height below comes from the font metrics
                // even when the text is empty, so an empty price still reserves a line of height.
                priceWidth = (int) mTextPaint.measureText(price);
            }
            // Line height is bottom minus top plus leading. For example, top -30, bottom 8 and
            // leading 0 give 38.
            priceHeight = mFontMetrics.bottom - mFontMetrics.top + mFontMetrics.leading;

            // 测量 moq
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSize(moqTextSize);
            mTextPaint.setColor(moqTextColor);
            mTextPaint.getFontMetricsInt(mFontMetrics);
            if (!TextUtils.isEmpty(moq)) {
                moqWidth = (int) mTextPaint.measureText(moq);
            }
            moqHeight = mFontMetrics.bottom - mFontMetrics.top + mFontMetrics.leading;

            // 测量 推荐标签
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSize(recommendTagTextSize);
            mTextPaint.setColor(recommendTagTextColor);
            mTextPaint.getFontMetricsInt(mFontMetrics);
            if (!TextUtils.isEmpty(recommendTag)) {
                tagWidth = (int) mTextPaint.measureText(recommendTag);
            }
            tagHeight = mFontMetrics.bottom - mFontMetrics.top + mFontMetrics.leading;

            // 优先展示起批价，其次moq，最后 标签
            int lenSum = priceWidth + paddingWidth + moqWidth;
            // The 4dp padding is added even when moq is empty, so price 80 with no moq counts as
            // 84. Example at density 1 (padding 4, margin 1) with width 200: price 80 and moq 60
            // give 144, so the moq shows. A tag of 50 then adds 4+1+4+50 and reaches 203, which is
            // over 200, so the tag is hidden.
            if (lenSum <= width) {
                //  可以放得下 moq，再判断标签
                mMoqVisible = moqWidth > 0;
                // An empty moq stays hidden even when there is room. The tag then needs only its
                // own width, without the separator spacing.
                if (tagWidth > 0) {
                    int zoneWidth = 0;
                    if (mMoqVisible) {
                        // The gap between moq and tag is padding, a 1dp margin and padding again,
                        // which is 9dp in total.
                        zoneWidth = paddingWidth + marginWidth + paddingWidth + tagWidth;
                        lenSum += zoneWidth;
                    } else {
                        zoneWidth = tagWidth;
                        lenSum += zoneWidth;
                    }
                    if (lenSum <= width) {
                        mRecommendTagVisible = true;
                    } else {
                        mRecommendTagVisible = false;
                    }
                } else {
                    mRecommendTagVisible = false;
                }
            } else {
                // 只放下了 起批价
                mMoqVisible = false;
                mRecommendTagVisible = false;
            }

            // Height is the tallest visible piece. The price always counts, so a hidden moq or tag
            // never makes the row taller.
            int measuredHeight = priceHeight;
            if (mMoqVisible) {
                if (moqHeight > measuredHeight) {
                    measuredHeight = moqHeight;
                }
            }
            if (mRecommendTagVisible) {
                if (tagHeight > measuredHeight) {
                    measuredHeight = tagHeight;
                }
            }
            // 测量高度
            int mode = DXMeasureSpec.getMode(heightMeasureSpec);
            // An exact height from the parent is kept. Otherwise the row's own text height becomes
            // an exact spec.
            if (mode != DXMeasureSpec.EXACTLY) {
                heightMeasureSpec = DXMeasureSpec.makeMeasureSpec(
                        measuredHeight,
                        DXMeasureSpec.EXACTLY);
            }
        } catch (Exception ignored) {
        }
        // An exception inside the try is swallowed, and control still reaches this call with the
        // specs as they stand. This method never changes the width spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRenderView(Context context, View view) {
        super.onRenderView(context, view);

        // The moq and tag flags come from the latest onMeasure and are false before any measure
        // pass. The view receives every text, even one its flag hides.
        if (view instanceof DXNativeSRComplexPrice) {
            ((DXNativeSRComplexPrice) view).updateContent(
                    this.price, this.priceTextSize, this.priceTextColor, mPriceVisible,
                    this.moq, this.moqTextSize, this.moqTextColor, mMoqVisible,
                    this.recommendTag, this.recommendTagTextSize, this.recommendTagTextColor, mRecommendTagVisible,
                    this.dividerColor
            );
        }
    }

    @Override
    public void onSetIntAttribute(long key, int value) {
        // Sizes are stored as given and later passed to TextPaint.setTextSize, which takes pixels.
        if (key == DXALISRCOMPLEXPRICE_DIVIDERCOLOR) {
            this.dividerColor = value;
        } else if (key == DXALISRCOMPLEXPRICE_MOQTEXTCOLOR) {
            this.moqTextColor = value;
        } else if (key == DXALISRCOMPLEXPRICE_MOQTEXTSIZE) {
            this.moqTextSize = value;
        } else if (key == DXALISRCOMPLEXPRICE_PRICETEXTCOLOR) {
            this.priceTextColor = value;
        } else if (key == DXALISRCOMPLEXPRICE_PRICETEXTSIZE) {
            this.priceTextSize = value;
        } else if (key == DXALISRCOMPLEXPRICE_RECOMMENDTAGTEXTCOLOR) {
            this.recommendTagTextColor = value;
        } else if (key == DXALISRCOMPLEXPRICE_RECOMMENDTAGTEXTSIZE) {
            this.recommendTagTextSize = value;
        } else {
            super.onSetIntAttribute(key, value);
        }
    }

    @Override
    public void onSetStringAttribute(long key, String value) {
        // Null or empty strings are stored as given, and onMeasure treats them as zero width.
        if (key == DXALISRCOMPLEXPRICE_MOQ) {
            this.moq = value;
        } else if (key == DXALISRCOMPLEXPRICE_PRICE) {
            this.price = value;
        } else if (key == DXALISRCOMPLEXPRICE_RECOMMENDTAG) {
            this.recommendTag = value;
        } else {
            super.onSetStringAttribute(key, value);
        }
    }

    /**
     * Factory for this widget. Each call returns a fresh node with unset fields.
     */
    public static class Builder implements IDXBuilderWidgetNode {
        @Override
        public DXWidgetNode build(Object o) {
            return new DXALISRComplexPriceWidgetNode();
        }
    }
}
