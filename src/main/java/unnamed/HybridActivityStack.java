package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The open hybrid pages, oldest first, so a page can close several at once (navigation pop).
 */
public class HybridActivityStack {
    private static final List<WeakReference<Activity>> STACK = new ArrayList<>();

    public static synchronized void add(WeakReference<Activity> activity) {
        if (activity != null) {
            STACK.add(activity);
        }
    }

    public static synchronized void remove(WeakReference<Activity> activity) {
        STACK.remove(activity);
    }

    /**
     * Finishes the top delta pages still alive.
     *
     * @return false when fewer than delta pages are open
     */
    public static synchronized boolean pop(int delta) {
        List<Activity> alive = new ArrayList<>();
        for (WeakReference<Activity> ref : STACK) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                alive.add(activity);
            }
        }
        if (delta <= 0 || delta > alive.size()) {
            return false;
        }
        for (int i = 0; i < delta; i++) {
            alive.get(alive.size() - 1 - i).finish();
        }
        return true;
    }

    public static synchronized int size() {
        return STACK.size();
    }
}
