package unnamed;

import android.content.Context;

import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

/**
 * These are static wrappers. Each call looks up the manager for the given context, so register and
 * unregister should receive the same listener instance.
 */
public final class SplitInstallHelper {

    /**
     * Registers a new {@link SplitInstallStateUpdatedListener}.
     *
     * @param listener the listener to register.
     */
    public static void registerSplitListener(final Context context, final SplitInstallStateUpdatedListener listener) {
        SplitInstallManagerProvider.get(context).listenerRegistry().register(listener);
    }

    /**
     * Unregisters an existing {@link SplitInstallStateUpdatedListener}.
     *
     * @param listener the listener to unregister.
     */
    public static void unregisterSplitListener(final Context context, final SplitInstallStateUpdatedListener listener) {
        SplitInstallManagerProvider.get(context).listenerRegistry().unregister(listener);
    }
}
