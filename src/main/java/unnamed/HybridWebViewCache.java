package unnamed;

import android.alibaba.support.hybird.view.HybridWebView;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Web views made ahead for a URL (pre-rendering): a page showing that URL takes the view once.
 */
public class HybridWebViewCache {
    private static final HybridWebViewCache INSTANCE = new HybridWebViewCache();
    private final Map<String, HybridWebView> views = new HashMap<>();

    public static HybridWebViewCache getInstance() {
        return INSTANCE;
    }

    public synchronized void putWebView(String url, HybridWebView webView) {
        if (url != null && webView != null) {
            views.put(url, webView);
        }
    }

    /** @return the view made for the URL, removed from the cache; null when there is none */
    public synchronized HybridWebView getCachedWebView(String url, Context context) {
        return url == null ? null : views.remove(url);
    }

    public synchronized void clear() {
        views.clear();
    }
}
