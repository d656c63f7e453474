package unnamed;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/** A larger touch area for small views. */
public class TouchAreaHelper {

    /**
     * Grows the view's touch area by dp on every side, through a touch delegate on its parent,
     * once the view is laid out.
     */
    public static void expandTouchArea(final View view, final int dp) {
        final View parent = view == null ? null : (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                int extra = (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
                bounds.inset(-extra, -extra);
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }
}
