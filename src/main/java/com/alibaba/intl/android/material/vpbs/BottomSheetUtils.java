package com.alibaba.intl.android.material.vpbs;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Lets a bottom sheet scroll the list of the pager's current page: only the shown page takes part
 * in nested scrolling, so the sheet's drag follows that page's list.
 */
public class BottomSheetUtils {

    public static void setupViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markCurrentPage(viewPager);
            }
        });
        viewPager.post(() -> markCurrentPage(viewPager));
    }

    private static void markCurrentPage(ViewPager viewPager) {
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) page.getLayoutParams();
            setNestedScrolling(page, params.isDecor || itemOf(params) == current);
        }
        viewPager.requestLayout();
    }

    /** The item a page shows; ViewPager keeps it in a layout params field of its own package. */
    private static int itemOf(ViewPager.LayoutParams params) {
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        ViewCompat.setNestedScrollingEnabled(view, enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNestedScrolling(group.getChildAt(i), enabled);
            }
        }
    }
}
