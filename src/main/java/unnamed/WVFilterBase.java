package unnamed;

import android.taobao.windvane.webview.IWVWebView;

/**
 * A filter of the web view's requests. The base filter intercepts nothing: null lets the web view
 * load the URL itself.
 */
public class WVFilterBase {

    public WVWebResponse shouldInterceptRequest(IWVWebView view, String url) {
        return null;
    }
}
