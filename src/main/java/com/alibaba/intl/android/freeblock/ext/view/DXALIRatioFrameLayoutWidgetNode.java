/*
 * Keeps this node at a fixed height-to-width ratio by rewriting one measure spec before the
 * superclass measures. The ratio arrives as a double attribute and is copied in onClone. A value
 * of 0 or less turns the adjustment off, so measuring falls through to the superclass unchanged.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;
import com.taobao.android.dinamicx.widget.e;

/**
 * 具有宽高比率的FrameLayout，使用宽高比率作为约束。
 */
public class DXALIRatioFrameLayoutWidgetNode extends e {

    public static final long DXALIRATIOFRAMELAYOUT_ALIRATIOFRAMELAYOUT = 6657832398189636689L;

    /**
     * Key matched in onSetDoubleAttribute and getDefaultValueForDoubleAttr.
     */
    public static final long DXALIRATIOFRAMELAYOUT_RATIO = 19328672218020L;

    /**
     * 宽高比率。
     */
    private double ratio = 0.00;

    @Override
    public DXWidgetNode build(Object o) {
        return new DXALIRatioFrameLayoutWidgetNode();
    }

    @Override
    public double getDefaultValueForDoubleAttr(long name) {
        if (name == DXALIRATIOFRAMELAYOUT_RATIO) {
            // An unset ratio defaults to 0, which onMeasure treats as off.
            return 0;
        }
        return super.getDefaultValueForDoubleAttr(name);
    }

    @Override
    public void onClone(DXWidgetNode oldWidgetNode, boolean isHardCode) {
        // instanceof is false for null, so a null source also returns here and nothing is copied.
        if (!(oldWidgetNode instanceof DXALIRatioFrameLayoutWidgetNode)) {
            return;
        }
        super.onClone(oldWidgetNode, isHardCode);
        this.ratio = ((DXALIRatioFrameLayoutWidgetNode) (oldWidgetNode)).ratio;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero and negative ratios fall back to plain measuring. A ratio of 0 would otherwise
        // reach the width division below.
        if (this.ratio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthMode = DXWidgetNode.DXMeasureSpec.getMode(widthMeasureSpec);
        int heightMode = DXWidgetNode.DXMeasureSpec.getMode(heightMeasureSpec);

        int measureWidth = DXWidgetNode.DXMeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = DXWidgetNode.DXMeasureSpec.getSize(heightMeasureSpec);

        // 当宽度存在，高度非精确时候
        if (widthMode != DXWidgetNode.DXMeasureSpec.UNSPECIFIED &&
                heightMode != DXWidgetNode.DXMeasureSpec.EXACTLY) {
            // A known width (exact or at-most) fixes the height. Width 300 with ratio 0.5 gives an
            // exact height of 150, and the cast truncates, so 301 also gives 150. Under an at-most
            // width, the limit itself is used as the width.
            int measuredHeight = (int) (measureWidth * this.ratio);
            heightMeasureSpec = DXWidgetNode.DXMeasureSpec.makeMeasureSpec(measuredHeight, DXWidgetNode.DXMeasureSpec.EXACTLY);
        } else if (heightMode != DXWidgetNode.DXMeasureSpec.UNSPECIFIED &&
                widthMode != DXWidgetNode.DXMeasureSpec.EXACTLY) {
            // Width is height divided by the same ratio. For example, height 200 with ratio 0.5 gives
            // an exact width of 400. When both sizes are exact, neither branch runs and the specs
            // pass unchanged.
            int measuredWidth = (int) (measureHeight / this.ratio);
            widthMeasureSpec = DXWidgetNode.DXMeasureSpec.makeMeasureSpec(measuredWidth, DXWidgetNode.DXMeasureSpec.EXACTLY);
        }

        // At most one of the two specs has been rewritten by the time they reach the superclass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSetDoubleAttribute(long key, double value) {
        if (key == DXALIRATIOFRAMELAYOUT_RATIO) {
            this.ratio = value;
        } else {
            super.onSetDoubleAttribute(key, value);
        }
    }

    /**
     * Factory for this widget. Each call returns a fresh node whose ratio is 0.
     */
    public static class Builder implements IDXBuilderWidgetNode {
        @Override
        public DXWidgetNode build(Object o) {
            return new DXALIRatioFrameLayoutWidgetNode();
        }
    }
}
