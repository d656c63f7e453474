package unnamed;

import android.content.Context;

/** Holds the application context the file caches are made under; init once before asking CacheFactory for a cache. */
public class CacheEnvironment {

    private static final CacheEnvironment INSTANCE = new CacheEnvironment();

    private volatile Context context;

    public static CacheEnvironment getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }
}
