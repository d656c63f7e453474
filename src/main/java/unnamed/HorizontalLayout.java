/*
 * Stacks the children whose k0() is false in one column or row, chosen by orientation. J1 may
 * first derive one spec from the other by a ratio, then measures every child, sizes the container
 * from their E() and D() values plus J, L, N, P and twice m, and re-measures children flagged with
 * -1 params. Measuring leaves totalWidth and totalHeight behind for I1, which uses them to align
 * the whole run by the Q bits and then places each child in turn with its own gravity and flp
 * offsets.
 */
package unnamed;

import android.view.View.MeasureSpec;

import com.tmall.wireless.vaf.virtualview.core.ViewBase;

public class HorizontalLayout extends BaseLayout {
    public static final String TAG = "VRVHLayout";
    /**
     * Sum or maximum of child E() values depending on orientation; J1 clears it and getTotalWidth
     * rebuilds it when not positive, and totalHeight is the D() counterpart.
     */
    public int totalWidth;
    public int totalHeight;

    /**
     * 0 stacks top to bottom and 1 left to right; any other value makes J1 measure nothing and I1
     * place nothing.
     */
    public int orientation = 1; // 默认为水平

    public HorizontalLayout(PageContext context, com.tmall.wireless.vaf.virtualview.core.b info) {
        super(context, info);

    }
    /**
     * The superclass sees each key first; only a key it rejects and equal to -1439500848 sets
     * orientation, with no range check on the value.
     */
    @Override
    public boolean I0(int key, int value) {

        boolean ret = super.I0(key, value);
        if (!ret) {
            if (key == -1439500848) {

                orientation = value;

                return true;

            }
        }
        return ret;
    }
    /**
     * Finds where the run starts on the stacking axis, then walks the children in order, advancing
     * that offset past each one placed.
     */
    @Override
    public void I1(boolean changed, int l, int t, int r, int b) {

        int cw = 0, ch = 0;

        LayoutParams flp = null;

        int offsetX = 0, offsetY = 0;


        switch (orientation) {
            case 0: // Vertical
                // With bit 8 the run starts after N and m; with 0x20 it is centred, e.g. t 0, b
                // 200 and a total of 120 give 40; otherwise the run ends P and m above b.
                if ((Q & 8) != 0) { // top

                    cw = t + N + m;

                } else if ((Q & 0x20) != 0) { // center vertical

                    // Shift binds looser than subtraction, so this is t + ((b - t - total) >> 1).
                    cw = t + (b - t - getTotalHeight() >> 1);

                } else {

                    cw = b - getTotalHeight() - P - m;

                }

                offsetY = cw;

                break;
            case 1: // Horizontal


                // The row uses bit 1, bit 4 and the insets J and L in the same way.
                if ((Q & 1) != 0) { // left

                    cw = l + J + m;

                } else if ((Q & 4) != 0) { // center horizontal

                    cw = l + (r - l - getTotalWidth() >> 1);

                } else {

                    cw = r - getTotalWidth() - L - m;

                }


                offsetX = cw;

                break;
            default:
                return;
        }


        int index = 0;
        int cnt = mSubViews.size();


        while (index < cnt) {

            ViewBase subVe = mSubViews.get(index);

            // Children with k0() true get no layout call and do not move the offset.
            if (!subVe.k0()) {

                cw = 0;
                ch = 0;

                // Each child's C() must be this class's LayoutParams, or the cast throws
                // ClassCastException.
                flp = (LayoutParams) subVe.C();

                cw = subVe.getComMeasuredWidth();
                ch = subVe.getComMeasuredHeight();

                int left = 0, top = 0;

                switch (orientation) {
                    case 0:
                        // Gravity 4 centres across the whole l..r span, e.g. l 0, r 100 and cw 40
                        // give 30; 2 aligns right inside L, m and flp.f; otherwise the child sits
                        // left after J, m and flp.d.
                        top = offsetY + flp.h;

                        if ((flp.gravity & 4) != 0) { // center horizontal

                            left = r + l - cw >> 1;

                        } else if ((flp.gravity & 2) != 0) { // right

                            left = r - L - m - flp.f - cw;

                        } else { // 默认左对齐

                            left = l + J + m + flp.d;

                        }

                        // The next child starts below this one plus flp.j.
                        offsetY = top + ch + flp.j;
                        break;

                    case 1:

                        // Gravity 0x20 centres over t..b, 0x10 aligns to the bottom inside P, m
                        // and flp.j, otherwise top after N, m and flp.h; the next child starts
                        // after this one plus flp.f.
                        left = offsetX + flp.d;

                        if ((flp.gravity & 0x20) != 0) { // center vertical

                            top = b + t - ch >> 1;

                        } else if ((flp.gravity & 0x10) != 0) { // bottom

                            top = b - P - m - flp.j - ch;

                        } else { // 默认顶部对齐

                            top = t + N + m + flp.h;

                        }

                        offsetX = left + cw + flp.f;

                        break;
                }


                // The final left comes from RtlHelper.getRealLeft given n0(), l, e0(), left and
                // the child width.
                left = RtlHelper.getRealLeft(n0(), l, e0(), left, cw);


                subVe.comLayout(left, top, left + cw, top + ch);


            }


            index++;
        }

    }


    /**
     * Clears the totals so this pass rebuilds them, optionally rewrites a spec by ratio, then
     * measures: orientation 0 through measureHorizontal, 1 through measureVertical.
     */
    @Override
    public void J1(int suggestedWidth, int suggestedHeight) {

        totalWidth = 0;
        totalHeight = 0;

        // 根据 auto/fixed 计算出的 宽和高，进行根容器设定
        if (E > 0) {
            // E 1 with an exact width makes the height exact at width * G / F, e.g. 300 * 2 / 3 =
            // 200; E 2 with an exact height derives the width as height * F / G.
            if (E == 1) {
                if (MeasureSpec.EXACTLY == MeasureSpec.getMode(suggestedWidth)) {
                    suggestedHeight = MeasureSpec.makeMeasureSpec(
                            (int) (MeasureSpec.getSize(suggestedWidth) * G / F), MeasureSpec.EXACTLY);
                }
            } else if (E == 2 && MeasureSpec.EXACTLY == MeasureSpec.getMode(suggestedHeight)) {
                suggestedWidth = MeasureSpec.makeMeasureSpec(
                        (int) (MeasureSpec.getSize(suggestedHeight) * F / G), MeasureSpec.EXACTLY);
            }
        }

        switch (orientation) {
            case 0:
                measureHorizontal(suggestedWidth, suggestedHeight);
                break;
            case 1:
                measureVertical(suggestedWidth, suggestedHeight);
                break;
        }

    }

    /**
     * AT_MOST gives the content width clamped to specSize, UNSPECIFIED the unclamped content width;
     * EXACTLY returns specSize. With J 10,
     * L 10, m 4 and children 30 and 50 across, that is 108, clamped to 100 under a 100 limit.
     */
    private int measureWidth(int specMode, int specSize) {
        int calcSize = 0;
        int index = 0;

        // Orientation 0 takes the widest child and 1 the sum, leaving that value in totalWidth.
        if (MeasureSpec.AT_MOST == specMode || MeasureSpec.UNSPECIFIED == specMode) {
            switch (orientation) {
                case 0:

                    for (index = 0, calcSize = 0, totalWidth = 0; index < mSubViews.size(); index++) {

                        ViewBase v = mSubViews.get(index);
                        if (!v.k0()) {
                            calcSize = v.E();
                            if (calcSize > totalWidth) {
                                totalWidth = calcSize;
                            }
                        }

                    }
                    calcSize = J + L + totalWidth + (m << 1);

                    break;

                case 1:
                    for (index = 0, calcSize = 0, totalWidth = 0; index < mSubViews.size(); index++) {

                        ViewBase v = mSubViews.get(index);
                        if (!v.k0()) {
                            totalWidth += v.E();
                        }

                    }

                    calcSize = J + L + totalWidth + (m << 1);
                    break;
            }

            if (MeasureSpec.AT_MOST == specMode) {
                calcSize = Math.min(specSize, calcSize);
            }

        } else {

            // EXACTLY leaves totalWidth at the 0 that J1 set, so getTotalWidth later computes its
            // own sum.
            calcSize = specSize;

        }

        return calcSize;
    }

    /**
     * As in measureWidth, UNSPECIFIED returns the unclamped content height, and an unknown
     * orientation yields 0.
     */
    private int measureHeight(int specMode, int specSize) {
        int calcSize = 0;
        int index = 0;

        // Column orientation 0 sums D() values and row 1 takes the largest; this AT_MOST branch
        // clamps, and the final branch repeats the same sums unclamped.
        if (MeasureSpec.AT_MOST == specMode) {
            switch (orientation) {
                case 0:
                    for (index = 0, calcSize = 0, totalHeight = 0; index < mSubViews.size(); index++) {

                        ViewBase v = mSubViews.get(index);

                        if (!v.k0()) {
                            totalHeight += v.D();
                        }

                    }

                    calcSize = N + P + totalHeight + (m << 1);

                    break;
                case 1:
                    for (index = 0, calcSize = 0, totalHeight = 0; index < mSubViews.size(); index++) {

                        ViewBase v = mSubViews.get(index);

                        if (!v.k0()) {
                            calcSize = v.D();
                            if (calcSize > totalHeight) {
                                totalHeight = calcSize;
                            }
                        }

                    }
                    calcSize = N + P + totalHeight + (m << 1);
                    break;
            }

            calcSize = Math.min(specSize, calcSize);

        } else if (MeasureSpec.EXACTLY == specMode) {

            // totalHeight stays 0 here, as in measureWidth.
            calcSize = specSize;

        } else {

            switch (orientation) {
                case 0:

                    for (index = 0, calcSize = 0, totalHeight = 0; index < mSubViews.size(); index++) {

                        ViewBase v = mSubViews.get(index);
                        if (!v.k0()) {
                            totalHeight += v.D();
                        }

                    }
                    calcSize = N + P + totalHeight + (m << 1);

                    break;

                case 1:
                    for (index = 0, calcSize = 0, totalHeight = 0; index < mSubViews.size(); index++) {

                        ViewBase v = mSubViews.get(index);
                        if (!v.k0()) {
                            calcSize = v.D();
                            if (calcSize > totalHeight) {
                                totalHeight = calcSize;
                            }
                        }

                    }
                    calcSize = N + P + totalHeight + (m << 1);
                    break;
                default:
                    calcSize = 0;
                    break;
            }

        }


        return calcSize;
    }

    /**
     * Children get this class's LayoutParams, the type that I1 and measureHorizontal cast C() to.
     */
    @Override
    public LayoutParams A1() {
        return new LayoutParams();
    }


    /**
     * Creates a HorizontalLayout from the given context and parent.
     */
    public static class Builder implements ViewBase.IBuilder {
        @Override
        public ViewBase build(PageContext context, com.tmall.wireless.vaf.virtualview.core.b parent) {
            return new HorizontalLayout(context, parent);
        }
    }


    /**
     * Gravity bits read by I1: 4 and 0x20 centre the child, 2 and 0x10 push it to the far edge,
     * and with none set it sits at the near edge.
     */
    public static class LayoutParams extends com.tmall.wireless.vaf.virtualview.core.a.a_2 {
        public int gravity;


        /**
         * As in I0, the superclass sees the key first and only 516361156 is taken here, stored as
         * gravity.
         */
        @Override
        public boolean c(int key, int value) {
            boolean result = super.c(key, value);
            if (!result) {
                switch (key) {
                    case 516361156:
                        gravity = (int) value;
                        return true;
                }
            }
            return result;
        }
    }

    /**
     * Row measurement: each child's width spec shrinks by the E() of the children before it, then
     * the container sizes itself and re-measures children whose lp.b is -1.
     */
    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {

        int mCurY = 0, widthSize, heightSize, heightMode, widthMode;
        boolean bRequestMatch = false;
        int childCount = mSubViews.size();
        ViewBase child = null;
        com.tmall.wireless.vaf.virtualview.core.a.a_2 lp;

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int i = 0;
        mCurY = 0;
        while (i < childCount) {

            child = mSubViews.get(i);

            if (!child.k0()) {

                lp = child.C();

                // 层级嵌套sugestHeight值非常重要
                if (MeasureSpec.EXACTLY != heightMode) {
                    // Under a non-exact height a child with lp.b -1 needs the container's final
                    // height, so it is flagged for a second pass.
                    if (lp.b == -1) { // match parent

                        bRequestMatch = true;

                    }
                }

                int width;
                // E.g. widthSize 300 with earlier E() values 100 and 80 gives 120 in the same
                // mode; UNSPECIFIED passes the spec through unchanged.
                if (widthMode != MeasureSpec.UNSPECIFIED) {
                    width = widthSize - mCurY;
                    width = MeasureSpec.makeMeasureSpec(width, widthMode);
                } else {
                    width = widthMeasureSpec;
                }

                D1(
                        child, width, heightMeasureSpec);


                mCurY += child.E();

            }
            i++;
        }

        widthSize = measureWidth(widthMode, widthSize);
        heightSize = measureHeight(heightMode, heightSize);


        U0(widthSize, heightSize);

        // This pass follows U0 and uses the original width spec with an exact height taken from
        // getComMeasuredHeight().
        if (bRequestMatch) {

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getComMeasuredHeight(), MeasureSpec.EXACTLY);
            for (i = 0; i < childCount; i++) {

                child = mSubViews.get(i);

                if (!child.k0()) {

                    lp = child.C();

                    if (lp.b == -1) {

                        D1(child, widthMeasureSpec, heightMeasureSpec);

                    }

                }
            }
        }

    }

    /**
     * Column measurement: under an exact height each child gets heightSize minus the D() of
     * earlier children, else the original specs; children with lp.a -1 are re-measured once the
     * container width is set.
     */
    private final void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {

        int mCurX = 0, widthSize, heightSize, heightMode, widthMode;
        boolean bRequestMatch = false;
        int childCount = mSubViews.size();
        ViewBase child = null;
        HorizontalLayout.LayoutParams lp;

        widthSize = MeasureSpec.getSize(widthMeasureSpec);

        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int i = 0;

        mCurX = 0;
        while (i < childCount) {

            child = mSubViews.get(i);
            if (!child.k0()) {

                lp = (LayoutParams) child.C();


                if (MeasureSpec.EXACTLY != widthMode) {
                    if (lp.a == -1) { // match parent

                        bRequestMatch = true;

                    }
                }

                int height;

                if ((heightMode == MeasureSpec.EXACTLY)) {

                    height = MeasureSpec.makeMeasureSpec(heightSize - mCurX, MeasureSpec.EXACTLY);

                    D1(
                            child, widthMeasureSpec, height);


                } else {

                    D1(
                            child, widthMeasureSpec, heightMeasureSpec);

                }


                mCurX += child.D();

            }
            i++;
        }
        widthSize = measureWidth(widthMode, widthSize);
        heightSize = measureHeight(heightMode, heightSize);

        U0(widthSize, heightSize);

        // Flagged children are re-measured after U0 at an exact width read back from
        // getComMeasuredWidth().
        if (bRequestMatch) {

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getComMeasuredWidth(), MeasureSpec.EXACTLY);

            for (i = 0; i < childCount; i++) {

                child = mSubViews.get(i);
                if (!child.k0()) {

                    lp = (LayoutParams) child.C();

                    if (lp.a == -1) {

                        D1(child, widthMeasureSpec, heightMeasureSpec);

                    }
                }
            }
        }
    }

    /**
     * When the total is 0 or less it is rebuilt as the E() sum over all children, those with k0()
     * true included.
     */
    public final int getTotalWidth() {

        if (totalWidth <= 0) {

            totalWidth = 0;
            for (int index = 0, cnt = mSubViews.size(); index < cnt; index++) {

                ViewBase view = mSubViews.get(index);
                totalWidth += view.E();

            }

        }

        return totalWidth;

    }

    /**
     * The D() counterpart of getTotalWidth.
     */
    public final int getTotalHeight() {

        if (totalHeight <= 0) {

            totalHeight = 0;
            for (int index = 0, cnt = mSubViews.size(); index < cnt; index++) {

                ViewBase view = mSubViews.get(index);
                totalHeight += view.D();

            }

        }

        return totalHeight;
    }

}
