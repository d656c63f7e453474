package unnamed;

import android.content.Context;

/**
 * The app's entry to the web container SDK: init once with the app's request parameters (app key,
 * channel, version), and whether pages may use the initial cache. isInitialized tells callers whether
 * the container may load pages yet.
 */
public class WindVaneSdk {
    private static volatile boolean initialized;
    private static volatile boolean initialCacheEnabled;
    private static volatile RequestParams params;
    private static volatile Context context;

    public static synchronized void init(Context ctx, RequestParams requestParams) {
        if (ctx == null) {
            throw new IllegalArgumentException("context is null");
        }
        context = ctx.getApplicationContext();
        params = requestParams;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialCacheEnabled(boolean enabled) {
        initialCacheEnabled = enabled;
    }

    public static boolean isInitialCacheEnabled() {
        return initialCacheEnabled;
    }

    public static RequestParams getParams() {
        return params;
    }

    /** For tests: back to the state before init. */
    public static synchronized void reset() {
        initialized = false;
        initialCacheEnabled = false;
        params = null;
        context = null;
    }
}
