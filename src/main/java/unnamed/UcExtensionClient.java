package unnamed;

import android.alibaba.support.hybird.view.HybridWebView;

/**
 * The client a hybrid web view gives the UC core's extension (only set when the core offers one).
 */
public class UcExtensionClient {
    private final HybridWebView webView;

    public UcExtensionClient(HybridWebView webView) {
        this.webView = webView;
    }

    public HybridWebView getWebView() {
        return webView;
    }
}
