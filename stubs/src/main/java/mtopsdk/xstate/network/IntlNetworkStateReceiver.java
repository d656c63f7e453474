// Stand-in for the mtop SDK's wrapper of its connectivity receiver: the app registers the wrapper
// in the receiver's place, which hands each broadcast to the receiver off the main thread.
package mtopsdk.xstate.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntlNetworkStateReceiver extends BroadcastReceiver {
    private static final Map<BroadcastReceiver, IntlNetworkStateReceiver> WRAPPERS = new WeakHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "IntlNetworkState");
        thread.setDaemon(true);
        return thread;
    });

    private final BroadcastReceiver receiver;

    private IntlNetworkStateReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The wrapper of an SDK NetworkStateReceiver (the same one each time), or null for any other
     * receiver. With unregister true the wrapper is also forgotten.
     */
    public static synchronized BroadcastReceiver d(BroadcastReceiver receiver, boolean unregister) {
        if (!(receiver instanceof NetworkStateReceiver)) {
            return null;
        }
        IntlNetworkStateReceiver wrapper = unregister ? WRAPPERS.remove(receiver) : WRAPPERS.get(receiver);
        if (wrapper == null && !unregister) {
            wrapper = new IntlNetworkStateReceiver(receiver);
            WRAPPERS.put(receiver, wrapper);
        }
        return wrapper;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        EXECUTOR.execute(() -> receiver.onReceive(context, intent));
    }
}
