/*
 * Tells a callback when an activity or fragment goes away (finishing, detached or destroyed) so
 * async work tied to it can react. A watcher is built around one context and then watch() attaches
 * one of three hooks. Support fragments get a FragmentLifecycleWatcher registered on their
 * FragmentManager. Activities get an entry in the process-wide ActivityLifecycleRegistry, keyed by
 * hash code. Framework fragments get a headless HolderFragment added beside them. After watch()
 * the context fields are cleared, and release() removes whichever hook was kept.
 */
package android.nirvana.core.async.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Each constructor sets exactly one of the four context fields, and watch() picks its hook from
 * whichever field is non-null.
 */
public class ContextWatcher {

    public Activity activity;

    public FragmentActivity fragmentActivity;

    public Fragment fragment;

    public androidx.fragment.app.Fragment supportFragment;

    public HolderFragment holderFragment;

    /**
     * Token from ActivityLifecycleRegistry.watchActivity that release() passes back to remove the
     * callback; it stays null for fragment contexts or when the registry refused the activity.
     */
    public Pair<Integer, ContextUnavailableWatcher> registration = null;

    public FragmentLifecycleWatcher fragmentWatcher;

    public ContextWatcher(Activity activity) {
        this.activity = activity;
    }

    public ContextWatcher(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    public ContextWatcher(Fragment fragment) {
        this.fragment = fragment;
    }

    public ContextWatcher(androidx.fragment.app.Fragment fragment) {
        this.supportFragment = fragment;
    }

    /**
     * Starts watching the context. Returns false if the context is already gone.
     * The context references are cleared afterwards.
     */
    public boolean watch(ContextUnavailableWatcher callback) {
        // These checks run before any hook is made, so a false return leaves nothing registered
        // and the context fields not cleared.
        if (fragmentActivity != null && fragmentActivity.isFinishing()) return false;
        if (activity != null && activity.isFinishing()) return false;
        if (supportFragment != null && supportFragment.isDetached()) return false;
        if (fragment != null && fragment.isDetached()) return false;

        // Order matters only if several fields were set; the support fragment wins, then
        // FragmentActivity, then Activity, then framework Fragment.
        if (supportFragment != null) {
            FragmentManager manager = getFragmentManager();
            // A support fragment with no FragmentManager gets no hook, yet watch still returns
            // true.
            if (manager != null) {
                FragmentLifecycleWatcher lifecycleWatcher = new FragmentLifecycleWatcher();
                lifecycleWatcher.bind(callback, manager, supportFragment);
                try {
                    // A failed registration is swallowed, but the watcher is still kept so
                    // release() attempts the matching unregister.
                    lifecycleWatcher.register();
                } catch (Throwable ignore) { }
                fragmentWatcher = lifecycleWatcher;
            }
        }
        else if (fragmentActivity != null) {
            // May be null if the activity is finishing or the registry could not be installed, in
            // which case no callback will ever fire.
            registration =
                    ActivityLifecycleRegistry.watchActivity(fragmentActivity, callback);
        } else if (activity != null) {
            registration =
                    ActivityLifecycleRegistry.watchActivity(activity, callback);
        } else if (fragment != null) {
            // Null when no usable context or fragment manager is set; then nothing is added and
            // watch still returns true.
            FragmentTransaction transaction = createTransaction();
            if (transaction != null) {
                // A headless fragment reports when the host fragment goes away
                holderFragment = new HolderFragment();
                holderFragment.setContextUnavailableWatcher(callback);
                try {
                    // Allowing state loss lets the holder be added even after the host saved its
                    // state; if the commit throws, holderFragment stays set so release() still
                    // tries to remove it.
                    transaction.add(holderFragment, "AsyncJobHolder")
                            .commitAllowingStateLoss();
                } catch (Exception ignore) { }
            }
        }

        // Only this object's references are dropped; each hook holds its own, for example
        // FragmentLifecycleWatcher keeps the support fragment to match events.
        clearContexts();
        return true;
    }

    public final FragmentTransaction createTransaction() {
        // From watch() this is reached only when activity is null; an added fragment uses its
        // child manager so the holder is detached with the fragment's children, otherwise the
        // manager that hosts the fragment.
        if (activity != null) {
            return activity.getFragmentManager().beginTransaction();
        } else if (fragment != null && fragment.isAdded()) {
            return fragment.getChildFragmentManager().beginTransaction();
        } else if (fragment != null && fragment.getFragmentManager() != null) {
            return fragment.getFragmentManager().beginTransaction();
        } else {
            return null;
        }
    }

    public final FragmentManager getFragmentManager() {
        // Only support fragments have a FragmentManager here; every other context yields null.
        if (supportFragment != null) {
            return supportFragment.getFragmentManager();
        } else {
            return null;
        }
    }

    /**
     * Undoes the hook made by watch(); fragmentWatcher and holderFragment are nulled, while
     * registration is left as it is.
     */
    public void release() {
        if (fragmentWatcher != null) {
            try {
                fragmentWatcher.unregister();
            } catch (Throwable ignore) { }
        }
        fragmentWatcher = null;

        if (registration != null) {
            ActivityLifecycleRegistry.unwatchActivity(registration);
        }

        if (holderFragment != null) {
            // Cleared before the removal below, because removing the holder triggers onDetach,
            // which would otherwise report the context as gone.
            holderFragment.setContextUnavailableWatcher(null);
            try {
                if (!holderFragment.isDetached()) {
                    holderFragment.getFragmentManager().beginTransaction()
                            .remove(holderFragment)
                            .commitNowAllowingStateLoss();
                }
            } catch (Throwable ignore) { }
        }
        holderFragment = null;
    }

    public interface ContextUnavailableWatcher {
        void onContextUnavailable();
    }

    public static class FragmentLifecycleWatcher
            extends FragmentManager.FragmentLifecycleCallbacks {

        public FragmentManager manager;

        public androidx.fragment.app.Fragment fragment;

        public ContextUnavailableWatcher watcher;

        @Override
        public void onFragmentDestroyed(FragmentManager fm, androidx.fragment.app.Fragment f) {
            super.onFragmentDestroyed(fm, f);
            // Registration is not recursive, so only fragments directly in the bound manager reach
            // this check.
            if (matches(fm, f)) {
                notifyUnavailable();
            }
        }

        public final boolean matches(FragmentManager fm, androidx.fragment.app.Fragment f) {
            // A null argument or an unset target counts as a match; otherwise the destroyed
            // fragment must be the very same instance.
            if (f == null || fragment == null || fragment == f) {
                return true;
            }
            return false;
        }

        public final void notifyUnavailable() {
            ContextUnavailableWatcher callback = this.watcher;
            // The callback is taken and cleared before it runs, so it fires at most once even if
            // several destroy events match.
            this.watcher = null;
            if (callback != null) {
                callback.onContextUnavailable();
            }
        }

        public void register() {
            if (manager != null) {
                // Passing false limits callbacks to fragments this manager holds directly, not
                // their nested children.
                manager.registerFragmentLifecycleCallbacks(this, false);
            }
        }

        public void bind(ContextUnavailableWatcher callback,
                         FragmentManager manager,
                         androidx.fragment.app.Fragment fragment) {
            this.watcher = callback;
            this.manager = manager;
            this.fragment = fragment;
        }

        public void unregister() {
            if (manager != null) {
                manager.unregisterFragmentLifecycleCallbacks(this);
            }
        }

    }

    public static class HolderFragment extends Fragment {
        ContextUnavailableWatcher mContextUnavailableWatcher;

        @Override
        public void onDetach() {
            // The watcher is not cleared here, so a holder detached twice would report twice.
            ContextUnavailableWatcher callback = mContextUnavailableWatcher;
            if (callback != null) {
                callback.onContextUnavailable();
            }
            super.onDetach();
        }

        public void setContextUnavailableWatcher(ContextUnavailableWatcher watcher) {
            mContextUnavailableWatcher = watcher;
        }
    }

    public final void clearContexts() {
        activity = null;
        fragmentActivity = null;
        fragment = null;
        this.supportFragment = null;
    }

    public static class ActivityLifecycleRegistry
            implements Application.ActivityLifecycleCallbacks {

        /**
         * Set together with instance inside the synchronized register(); watchActivity reads both
         * without locking.
         */
        public static boolean registered;

        public static ActivityLifecycleRegistry instance;

        public final Object lock = new Object();

        // Watchers keyed by the activity's hash code
        public final SparseArrayCompat<ArrayList<ContextUnavailableWatcher>> watchersByActivity
                = new SparseArrayCompat<>();

        public static synchronized void register(Application application) {
            // Only the first call with a non-null application creates and installs the singleton;
            // later calls do nothing.
            if (application != null && !registered && instance == null) {
                instance = new ActivityLifecycleRegistry();
                application.registerActivityLifecycleCallbacks(instance);
                registered = true;
            }
        }

        public static Pair<Integer, ContextUnavailableWatcher> watchActivity(
                Activity activity,
                ContextUnavailableWatcher watcher) {
            if (activity == null || watcher == null) return null;
            if (!registered) {
                register(activity.getApplication());
            }
            ActivityLifecycleRegistry registry = instance;
            if (registry == null) return null;

            // A finishing activity may never send a destroy event that removes its entry, so it is
            // refused here.
            if (activity.isFinishing()) return null;

            Pair<Integer, ContextUnavailableWatcher> pair =
                    new Pair<>(activity.hashCode(), watcher);

            synchronized (registry.lock) {
                ArrayList<ContextUnavailableWatcher> list =
                        registry.watchersByActivity.get(pair.first);
                if (list == null) {
                    list = new ArrayList<>();
                    registry.watchersByActivity.put(pair.first, list);
                }
                // Several watchers may share one activity; the same watcher added twice appears
                // twice.
                list.add(watcher);
            }
            return pair;
        }

        public static void unwatchActivity(Pair<Integer, ContextUnavailableWatcher> pair) {
            ActivityLifecycleRegistry registry = instance;
            if (pair == null || registry == null) return;

            synchronized (registry.lock) {
                ArrayList<ContextUnavailableWatcher> list = registry.watchersByActivity.get(pair.first);
                if (list != null) {
                    // ArrayList.remove(Object) drops only the first equal entry, so a watcher
                    // added twice needs two unwatch calls.
                    list.remove(pair.second);
                    if (list.isEmpty()) {
                        // Empty lists are deleted so the map holds only activities that still have
                        // watchers.
                        registry.watchersByActivity.remove(pair.first);
                    }
                }
            }
        }

        public final void notifyAndRemove(int activityId) {
            try {
                ArrayList<ContextUnavailableWatcher> list = watchersByActivity.get(activityId);
                if (list != null) {
                    // If a watcher throws, the loop stops and later watchers in the list are not
                    // told, yet the whole entry is still removed below.
                    for (ContextUnavailableWatcher watcher : list) {
                        watcher.onContextUnavailable();
                    }
                }
            } catch (Throwable ignore) { }
            watchersByActivity.remove(activityId);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == null) return;
            // Every watcher registered for this activity's hash code is called, and the entry is
            // then dropped, so each callback fires at most once per registration.
            notifyAndRemove(activity.hashCode());
        }

    }
}
