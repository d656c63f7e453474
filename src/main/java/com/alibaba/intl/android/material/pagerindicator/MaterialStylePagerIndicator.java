/*
 * Draws one circle per page of the attached ViewPager's adapter, centred as a row. The current
 * item's circle is opaque white and the others are half-transparent white. A page-change listener
 * redraws the view when a page is selected. Nothing is drawn until a pager with an adapter is set.
 */
package com.alibaba.intl.android.material.pagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one per page; the current page's dot is filled white, the
 * others grey. It follows the pager once setViewPager is called.
 */
public class MaterialStylePagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public MaterialStylePagerIndicator(Context context) {
        this(context, null);
    }

    public MaterialStylePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Redraws whenever a page is selected, so the highlighted dot follows the pager.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // The dots scale with the view's height, for example height 40 gives radius 10 and a
        // centre spacing of 40.
        float radius = getHeight() / 4f;
        float gap = radius * 4f;
        // Centres the whole row, for example width 200 with 3 pages gives a start of (200 - 80) /
        // 2 = 60 and centres at 60, 100 and 140.
        float startX = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            // 0xFFFFFFFF is opaque white and 0x80FFFFFF is white at about half alpha.
            paint.setColor(i == viewPager.getCurrentItem() ? 0xFFFFFFFF : 0x80FFFFFF);
            canvas.drawCircle(startX + gap * i, getHeight() / 2f, radius, paint);
        }
    }
}
