// Stand-in for WindVane's page client (android.taobao.windvane.extra.uc.WVUCWebViewClient).
package android.taobao.windvane.extra.uc;

import android.content.Context;

public class WVUCWebViewClient extends com.uc.webview.export.WebViewClient {
    protected Context mContext;

    public WVUCWebViewClient(Context context) {
        mContext = context;
    }
}
