/*
 * Covers three behaviours of the material kit's list widgets, each on a fresh activity.
 * ShadowLooper.idleMainLooper lets layout and posted work run between steps. RecyclerViewExtended
 * is checked for keeping other scroll listeners after a load-more listener is set. It is also
 * checked for showing an item moved under a header view in its new place.
 * BottomSheetUtils.setupViewPager is checked for leaving nested scrolling on only for the page
 * being shown.
 */
package com.alibaba.intl.android.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.material.vpbs.BottomSheetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The material kit's lists: load-more and moves below a header on the extended list, a sheet's pager pages. */
@RunWith(RobolectricTestRunner.class)
public class MaterialListsTest {

    @Test
    public void loadMoreListenerLeavesTheListsOtherScrollListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerViewExtended list = new RecyclerViewExtended(activity);
        List<Integer> scrolls = new ArrayList<>();
        // This listener is added before setOnLoadMoreListener, and the assertion below needs it to
        // still receive scroll callbacks afterwards.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                scrolls.add(dy);
            }
        });
        list.setOnLoadMoreListener(() -> { });
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // 20 rows of 100 px give 2000 px of content, so the list has room to scroll 200
                // px.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        activity.setContentView(list);
        // The looper is idled so the list lays out its rows before scrollBy.
        ShadowLooper.idleMainLooper();
        list.scrollBy(0, 200);
        // The listener is expected to get the whole 200 px as one dy value.
        assertTrue(scrolls.contains(200));
    }

    @Test
    public void itemMovedBelowAHeaderIsShownInItsNewPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerViewExtended list = new RecyclerViewExtended(activity);
        List<String> names = new ArrayList<>(Arrays.asList("a", "b", "c"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(names.get(position));
            }

            @Override
            public int getItemCount() {
                return names.size();
            }
        };
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The header is added after the adapter and takes list position 0, so the adapter's rows
        // start at position 1.
        list.addHeaderView(new View(activity));
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        // Moving "a" from index 0 to index 2 turns a, b, c into b, c, a, and notifyItemMoved(0, 2)
        // reports exactly that move.
        names.add(2, names.remove(0));
        adapter.notifyItemMoved(0, 2);
        ShadowLooper.idleMainLooper();
        // An explicit 720x1280 measure and layout make sure rows have views after the move, before
        // they are looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Position 1 is the first data row, with the header at 0, and after the move it should
        // read "b".
        TextView first = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("b", first.getText().toString());
    }

    @Test
    public void sheetPagerLetsOnlyTheShownPageScrollNested() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Eight pages, each tagged with its index and with nested scrolling switched on, so the
        // test can see which pages setupViewPager turns off.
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
        // setupViewPager runs after the pager has laid out its first pages, and the idle after it
        // lets any posted work finish.
        BottomSheetUtils.setupViewPager(pager);
        ShadowLooper.idleMainLooper();
        // Without smooth scrolling the switch to page 5 is immediate. ViewPager's default
        // offscreen limit of one keeps page 4 attached, so both can be found by tag.
        pager.setCurrentItem(5, false);
        assertTrue(ViewCompat.isNestedScrollingEnabled(pager.findViewWithTag(5)));
        assertFalse(ViewCompat.isNestedScrollingEnabled(pager.findViewWithTag(4)));
    }
}
