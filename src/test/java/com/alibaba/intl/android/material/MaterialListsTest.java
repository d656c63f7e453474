package com.alibaba.intl.android.material;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.intl.android.material.vpbs.BottomSheetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The material kit's lists: a sheet's pager pages. */
@RunWith(RobolectricTestRunner.class)
public class MaterialListsTest {

    @Test
    public void sheetPagerLetsOnlyTheShownPageScrollNested() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 8;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new FrameLayout(activity);
                page.setTag(position);
                ViewCompat.setNestedScrollingEnabled(page, true);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        activity.setContentView(pager);
        ShadowLooper.idleMainLooper();
        BottomSheetUtils.setupViewPager(pager);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(5, false);
        assertTrue(ViewCompat.isNestedScrollingEnabled(pager.findViewWithTag(5)));
        assertFalse(ViewCompat.isNestedScrollingEnabled(pager.findViewWithTag(4)));
    }
}
