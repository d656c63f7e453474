/*
 * Lazily builds one Play Core SplitInstallManager for the process and hands it out through the
 * provider instance or the static shortcut getSplitInstallManager. get is synchronized, so
 * concurrent first calls still create only one provider. ListenerRegistry is a thin wrapper that
 * forwards register and unregister to that same shared manager.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

/**
 * Holds the one split install manager of the app.
 */
public final class SplitInstallManagerProvider {

    private static SplitInstallManagerProvider instance;

    private final SplitInstallManager splitInstallManager;

    private SplitInstallManagerProvider(SplitInstallManager splitInstallManager) {
        this.splitInstallManager = splitInstallManager;
    }

    public static synchronized SplitInstallManagerProvider get(Context context) {
        if (instance == null) {
            // The application context is used so that an activity passed in is not kept for the
            // life of the process. The context given on any later call is ignored once the
            // instance exists.
            instance = new SplitInstallManagerProvider(SplitInstallManagerFactory.create(context.getApplicationContext()));
        }
        return instance;
    }

    public SplitInstallManager splitInstallManager() {
        return splitInstallManager;
    }

    @NonNull
    public static SplitInstallManager getSplitInstallManager(@NonNull Context context) {
        return SplitInstallManagerProvider.get(context).splitInstallManager();
    }

    /** The install-state listeners of the manager ({@code SplitInstallHelper} registers them). */
    public ListenerRegistry listenerRegistry() {
        // A new registry object is returned on each call, but every registry wraps the same
        // manager. A listener registered through one registry can therefore be unregistered
        // through another.
        return new ListenerRegistry(splitInstallManager);
    }

    public static final class ListenerRegistry {
        private final SplitInstallManager manager;

        ListenerRegistry(SplitInstallManager manager) {
            this.manager = manager;
        }

        public void register(SplitInstallStateUpdatedListener listener) {
            manager.registerListener(listener);
        }

        public void unregister(SplitInstallStateUpdatedListener listener) {
            manager.unregisterListener(listener);
        }
    }
}
