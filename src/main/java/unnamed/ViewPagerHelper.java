package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sets up the swiping page container of a tabbed page: no over-scroll glow at its ends.
 */
public class ViewPagerHelper {
    public static void configure(ViewPager2 viewPager) {
        if (viewPager == null) {
            return;
        }
        View inner = viewPager.getChildAt(0);
        if (inner != null) {
            inner.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }
}
