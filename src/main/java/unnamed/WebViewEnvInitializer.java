package unnamed;

import android.content.Context;

/**
 * Prepares the web view environment once per process: keeps the application context for the
 * container's helpers.
 */
public class WebViewEnvInitializer {
    private static final WebViewEnvInitializer INSTANCE = new WebViewEnvInitializer();
    private volatile Context context;

    public static WebViewEnvInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public Context getContext() {
        return context;
    }
}
