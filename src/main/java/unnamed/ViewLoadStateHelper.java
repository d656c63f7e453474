package unnamed;

import android.os.SystemClock;
import android.view.View;

import com.galnetra.android.app.R;

/**
 * Marks a page's view as loaded: the uptime when its data finished loading is kept on the view,
 * and a later mark keeps the first time.
 */
public class ViewLoadStateHelper {

    public static void notifyLoadFinished(View view) {
        if (view != null && view.getTag(R.id.view_load_state_finished_time) == null) {
            view.setTag(R.id.view_load_state_finished_time, SystemClock.uptimeMillis());
        }
    }

    /** A page's content view starts loading: its finished time is cleared. */
    public static void attach(View view) {
        if (view != null) {
            view.setTag(R.id.view_load_state_finished_time, null);
        }
    }

    /** The fragment's content view, once it is made, starts loading (see attach). */
    public static void register(final androidx.fragment.app.Fragment fragment) {
        if (fragment == null) {
            return;
        }
        fragment.getViewLifecycleOwnerLiveData().observeForever(new androidx.lifecycle.Observer<androidx.lifecycle.LifecycleOwner>() {
            @Override
            public void onChanged(androidx.lifecycle.LifecycleOwner owner) {
                if (owner != null) {
                    attach(fragment.getView());
                    fragment.getViewLifecycleOwnerLiveData().removeObserver(this);
                }
            }
        });
    }

    /** The page's full-page loading ended: same as notifyLoadFinished. */
    public static void hideLoading(View view) {
        notifyLoadFinished(view);
    }

    /** Same as notifyLoadFinished. */
    public static void markLoaded(View view) {
        notifyLoadFinished(view);
    }

    /**
     * A state view (e.g. network unavailable) that replaces the content also ends the loading.
     */
    public static void onStateViewShown(View view) {
        notifyLoadFinished(view);
    }
}
