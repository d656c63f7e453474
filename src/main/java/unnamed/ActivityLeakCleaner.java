/*
 * Walks a finished activity's view tree down from the decor view, clearing each view's touch
 * listener and click listener. peekDecorView is used so no decor is created for a page that never
 * built one.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets a finished page go: drops the listeners its views still hold so nothing keeps it alive.
 */
public class ActivityLeakCleaner {
    public static void clean(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().peekDecorView();
        if (decor != null) {
            clear(decor);
        }
    }

    private static void clear(View view) {
        // setOnClickListener throws on an AdapterView, so adapter views keep their click listener
        // and are not descended into.
        if (!(view instanceof android.widget.AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnTouchListener(null);
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clear(group.getChildAt(i));
            }
        }
    }
}
