// Stand-in for the network SDK's app lifecycle hub: g registers and h unregisters a listener (the
// short names are the SDK's own). The SDK's own activity monitor is not part of the stand-in, so
// no fore/background change is reported here.
package anet.channel.util;

import java.util.concurrent.CopyOnWriteArraySet;

public class AppLifecycle {

    public interface AppLifecycleListener {
        void background();

        void forground();
    }

    private static final CopyOnWriteArraySet<AppLifecycleListener> LISTENERS = new CopyOnWriteArraySet<>();

    public static void g(AppLifecycleListener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void h(AppLifecycleListener listener) {
        LISTENERS.remove(listener);
    }
}
