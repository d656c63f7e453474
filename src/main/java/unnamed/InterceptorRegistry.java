package unnamed;

import anetwork.channel.interceptor.Interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request interceptors the network layer runs, in the order they were registered.
 */
public class InterceptorRegistry {
    private static final List<Interceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();

    public static void register(Interceptor interceptor) {
        if (interceptor != null && !INTERCEPTORS.contains(interceptor)) {
            INTERCEPTORS.add(interceptor);
        }
    }

    public static List<Interceptor> getInterceptors() {
        return INTERCEPTORS;
    }
}
