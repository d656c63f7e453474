// Stand-in for WindVane's chrome client (android.taobao.windvane.extra.uc.WVUCWebChromeClient): the
// context it was made with and the WindVane view it is set on (WVUCWebView.setWebChromeClient).
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.taobao.windvane.webview.IWVWebView;

public class WVUCWebChromeClient extends com.uc.webview.export.WebChromeClient {
    protected Context mContext;
    protected IWVWebView mWebView;

    public WVUCWebChromeClient() {
    }

    public WVUCWebChromeClient(Context context) {
        mContext = context;
    }

    public void setWebView(IWVWebView webView) {
        mWebView = webView;
    }
}
