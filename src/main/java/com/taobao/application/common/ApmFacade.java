/*
 * Lets code register application-monitoring listeners before the monitor exists. Each add or
 * remove call goes straight to the static monitor when it is set. Otherwise it locks on the class,
 * checks again, and records the request in a pending add or remove collection for its listener
 * kind, cancelling an opposite pending request for the same listener. setApplicationMonitor
 * publishes the monitor and then, under the same lock, replays and empties every pending
 * collection. The getters never queue anything: before a monitor is set they return
 * IAppPreferences.DEFAULT or null.
 */
package com.taobao.application.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Forwards listener registrations to the application monitor, queuing them until one is set.
 */
public class ApmFacade {
    /**
     * Null until setApplicationMonitor runs; each method reads it once into a local, so one call
     * acts on a single value.
     */
    public static IApplicationMonitor monitor = null;
    /**
     * A map rather than a list, so a callback is queued only once; adding it again before the
     * monitor arrives keeps the latest isGlobalFilter.
     */
    public static final Map<Apm.OnActivityLifecycleCallbacks, Boolean> pendingActivityCallbackAdds = new HashMap<>();
    public static final List<Apm.OnActivityLifecycleCallbacks> pendingActivityCallbackRemoves = new ArrayList<>();

    /**
     * The list-based queues allow duplicates: adding the same listener twice before the monitor is
     * set replays two adds.
     */
    public static final List<Apm.OnPageListener> pendingPageAdds = new ArrayList<>();
    public static final List<Apm.OnPageListener> pendingPageRemoves = new ArrayList<>();

    public static final List<Apm.OnAppLaunchListener> pendingLaunchAdds = new ArrayList<>();
    public static final List<Apm.OnAppLaunchListener> pendingLaunchRemoves = new ArrayList<>();

    public static final List<IApmEventListener> pendingApmEventAdds = new ArrayList<>();
    public static final List<IApmEventListener> pendingApmEventRemoves = new ArrayList<>();

    public static final List<IBlockListener> pendingBlockAdds = new ArrayList<>();
    public static final List<IBlockListener> pendingBlockRemoves = new ArrayList<>();

    public static final List<IScrollListener> pendingScrollAdds = new ArrayList<>();
    public static final List<IScrollListener> pendingScrollRemoves = new ArrayList<>();

    /**
     * The fast path forwards without locking. The second read inside the lock catches a monitor
     * set while this call waited, so nothing is queued after setApplicationMonitor has drained the
     * queues.
     */
    public static void addActivityLifecycleCallbacks(Apm.OnActivityLifecycleCallbacks callback, boolean isGlobalFilter) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.addActivityLifecycle(callback, isGlobalFilter);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.addActivityLifecycle(callback, isGlobalFilter);
                    return;
                }
                pendingActivityCallbackAdds.put(callback, isGlobalFilter);
                // Adding drops a pending remove of the same callback, so the last request decides:
                // remove then add replays only the add.
                pendingActivityCallbackRemoves.remove(callback);
            }
        }
    }

    /**
     * Same forward-or-queue path as addActivityLifecycleCallbacks, here for block listeners.
     */
    public static void addBlockListener(@NonNull IBlockListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.addApmBlockListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.addApmBlockListener(listener);
                    return;
                }
                pendingBlockAdds.add(listener);
                pendingBlockRemoves.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue for APM event listeners; a queued add cancels one pending remove of the
     * same listener.
     */
    public static void addApmEventListener(IApmEventListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.addApmEventListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.addApmEventListener(listener);
                    return;
                }
                pendingApmEventAdds.add(listener);
                pendingApmEventRemoves.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue for app launch listeners, replayed in the launch step of
     * setApplicationMonitor.
     */
    public static void addAppLaunchListener(Apm.OnAppLaunchListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.addAppLaunchListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.addAppLaunchListener(listener);
                    return;
                }
                pendingLaunchAdds.add(listener);
                pendingLaunchRemoves.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue for page listeners; queued adds are replayed before queued page removes.
     */
    public static void addPageListener(Apm.OnPageListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.addPageListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.addPageListener(listener);
                    return;
                }
                pendingPageAdds.add(listener);
                pendingPageRemoves.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue for scroll listeners, which are the last kind replayed when the monitor is
     * set.
     */
    public static void addScrollListener(@NonNull IScrollListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.addScrollListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.addScrollListener(listener);
                    return;
                }
                pendingScrollAdds.add(listener);
                pendingScrollRemoves.remove(listener);
            }
        }
    }

    /**
     * Falls back to IAppPreferences.DEFAULT rather than null, so callers can use the result before
     * a monitor is set.
     */
    public static IAppPreferences getAppPreferences() {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        return applicationMonitor != null ? applicationMonitor.getAppPreferences() : IAppPreferences.DEFAULT;
    }

    /**
     * Returns null before a monitor is set, so callers must check before posting to it.
     */
    public static Handler getAsyncHandler() {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        return applicationMonitor != null ? applicationMonitor.getAsyncHandler() : null;
    }

    /**
     * Null before a monitor is set; like the other getters, this request is not queued for later.
     */
    public static Looper getAsyncLooper() {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        return applicationMonitor != null ? applicationMonitor.getAsyncLooper() : null;
    }

    /**
     * Null before a monitor is set; nothing is recorded for replay.
     */
    public static Activity getTopActivity() {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        return applicationMonitor != null ? applicationMonitor.getTopActivity() : null;
    }

    /**
     * Mirrors the add path: it queues a removal and drops a pending add of the same callback, so
     * add then remove before the monitor arrives replays only the removal.
     */
    public static void removeActivityLifecycleCallbacks(Apm.OnActivityLifecycleCallbacks callback) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.removeActivityLifecycle(callback);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.removeActivityLifecycle(callback);
                    return;
                }
                pendingActivityCallbackRemoves.add(callback);
                pendingActivityCallbackAdds.remove(callback);
            }
        }
    }

    /**
     * Forward-or-queue removal of a block listener; a queued removal drops one pending add of it.
     */
    public static void removeBlockListener(@NonNull IBlockListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.removeApmBlockListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.removeApmBlockListener(listener);
                    return;
                }
                pendingBlockRemoves.add(listener);
                pendingBlockAdds.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue removal of an APM event listener, replayed after the pending APM event
     * adds.
     */
    public static void removeApmEventListener(IApmEventListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.removeApmEventListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.removeApmEventListener(listener);
                    return;
                }
                pendingApmEventRemoves.add(listener);
                pendingApmEventAdds.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue removal of an app launch listener.
     */
    public static void removeAppLaunchListener(Apm.OnAppLaunchListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.removeAppLaunchListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.removeAppLaunchListener(listener);
                    return;
                }
                pendingLaunchRemoves.add(listener);
                pendingLaunchAdds.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue removal of a page listener.
     */
    public static void removePageListener(Apm.OnPageListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.removePageListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.removePageListener(listener);
                    return;
                }
                pendingPageRemoves.add(listener);
                pendingPageAdds.remove(listener);
            }
        }
    }

    /**
     * Forward-or-queue removal of a scroll listener; the list remove drops only one matching
     * pending add.
     */
    public static void removeScrollListener(@NonNull IScrollListener listener) {
        IApplicationMonitor applicationMonitor = ApmFacade.monitor;
        if (applicationMonitor != null) {
            applicationMonitor.removeScrollListener(listener);
        } else {
            synchronized(ApmFacade.class) {
                applicationMonitor = ApmFacade.monitor;
                if (applicationMonitor != null) {
                    applicationMonitor.removeScrollListener(listener);
                    return;
                }
                pendingScrollRemoves.add(listener);
                pendingScrollAdds.remove(listener);
            }
        }
    }

    /**
     * A listener can be in both lists of one kind only after duplicate adds: add, add, remove
     * leaves one pending add and one pending remove. These replay as add then remove, since each
     * kind drains its adds first.
     */
    public static void setApplicationMonitor(IApplicationMonitor monitor) {
        // Published before the lock is taken: later callers forward directly, and callers that saw
        // null wait on the lock and find the monitor on their second read.
        ApmFacade.monitor = monitor;
        synchronized (ApmFacade.class) {
            // Kinds drain in a fixed order (activity callbacks, page, launch, APM event, block,
            // scroll), and each queue is cleared right after its replay so no request is applied
            // twice.
            for (Map.Entry<Apm.OnActivityLifecycleCallbacks, Boolean> entry : pendingActivityCallbackAdds.entrySet()) {
                monitor.addActivityLifecycle(entry.getKey(), entry.getValue());
            }
            pendingActivityCallbackAdds.clear();

            for (Apm.OnActivityLifecycleCallbacks callbacks : pendingActivityCallbackRemoves) {
                monitor.removeActivityLifecycle(callbacks);
            }
            pendingActivityCallbackRemoves.clear();

            for (Apm.OnPageListener listener : pendingPageAdds) {
                monitor.addPageListener(listener);
            }
            pendingPageAdds.clear();

            for (Apm.OnPageListener listener : pendingPageRemoves) {
                monitor.removePageListener(listener);
            }
            pendingPageRemoves.clear();

            for (Apm.OnAppLaunchListener listener : pendingLaunchAdds) {
                monitor.addAppLaunchListener(listener);
            }
            pendingLaunchAdds.clear();

            for (Apm.OnAppLaunchListener listener : pendingLaunchRemoves) {
                monitor.removeAppLaunchListener(listener);
            }
            pendingLaunchRemoves.clear();

            for (IApmEventListener listener : pendingApmEventAdds) {
                monitor.addApmEventListener(listener);
            }
            pendingApmEventAdds.clear();

            for (IApmEventListener listener : pendingApmEventRemoves) {
                monitor.removeApmEventListener(listener);
            }
            pendingApmEventRemoves.clear();

            for (IBlockListener listener : pendingBlockAdds) {
                monitor.addApmBlockListener(listener);
            }
            pendingBlockAdds.clear();

            for (IBlockListener listener : pendingBlockRemoves) {
                monitor.removeApmBlockListener(listener);
            }
            pendingBlockRemoves.clear();

            for (IScrollListener listener : pendingScrollAdds) {
                monitor.addScrollListener(listener);
            }
            pendingScrollAdds.clear();

            for (IScrollListener listener : pendingScrollRemoves) {
                monitor.removeScrollListener(listener);
            }
            pendingScrollRemoves.clear();
        }
    }
}
