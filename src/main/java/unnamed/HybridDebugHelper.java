package unnamed;

import android.taobao.windvane.extra.uc.WVUCWebView;

/**
 * Debug set-up of the web container (the facade calls it when init errors should surface): lets
 * web contents be inspected.
 */
public class HybridDebugHelper {
    public static void init() {
        try {
            WVUCWebView.setWebContentsDebuggingEnabled(true);
        } catch (Throwable ignored) {
        }
    }
}
