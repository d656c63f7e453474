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

    /**
     * Makes a web view for the URL ahead of its page and starts loading it; a page showing that URL
     * takes it. The view is dropped when nobody takes it within the keep time.
     */
    public void preRender(String url, android.alibaba.support.hybird.prerender.PreRenderWebViewType type, boolean isXPage,
                          long keepTime, java.util.concurrent.TimeUnit unit, String scheme, boolean force) {
        if (url == null || (!force && views.containsKey(url))) {
            return;
        }
        Context context = com.alibaba.android.sourcingbase.SourcingBase.getInstance().getApplicationContext();
        HybridWebView webView = new HybridWebView(context, android.alibaba.support.hybird.view.WebViewType.NORMAL, null, true);
        webView.loadUrl(url);
        HybridWebView replaced;
        synchronized (this) {
            replaced = views.put(url, webView);
        }
        if (replaced != null && replaced != webView) {
            replaced.destroy();
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            synchronized (HybridWebViewCache.this) {
                if (views.get(url) == webView) {
                    views.remove(url);
                    webView.destroy();
                }
            }
        }, unit.toMillis(keepTime));
    }
}
