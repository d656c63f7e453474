package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * View helpers for screens drawn edge to edge.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Pads the view by the system bars' insets (on top of its own padding) so its content is not
     * drawn under them.
     */
    public static void adjustForSystemBars(View view) {
        if (view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /** Same as {@link #adjustForSystemBars(View)}, the name the account screens call. */
    public static void applyInsets(View view) {
        adjustForSystemBars(view);
    }

    /** Adds the status bar height to the view's top margin, so it starts below the bar. */
    public static void addTopFitMarginForStatusbar(View view) {
        if (view == null || !(view.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams)) {
            return;
        }
        final int top = ((android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            android.view.ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.topMargin = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setLayoutParams(lp);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
