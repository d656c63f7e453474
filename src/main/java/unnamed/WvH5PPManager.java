package unnamed;

import android.alibaba.support.hybird.view.HybridWebView;

import java.lang.ref.WeakReference;

/**
 * The page performance helper of one hybrid web view: keeps which view it measures.
 */
public class WvH5PPManager {
    private final WeakReference<HybridWebView> webView;

    public WvH5PPManager(HybridWebView webView) {
        this.webView = new WeakReference<>(webView);
    }

    public HybridWebView getWebView() {
        return webView.get();
    }
}
