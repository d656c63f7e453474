// Stand-in for WindVane's page client (android.taobao.windvane.extra.uc.WVUCWebViewClient): keeps the
// context it was made with weakly, so a page client does not hold its page alive.
package android.taobao.windvane.extra.uc;

import android.content.Context;

import java.lang.ref.WeakReference;

public class WVUCWebViewClient extends com.uc.webview.export.WebViewClient {
    protected WeakReference<Context> mContext;

    public WVUCWebViewClient(Context context) {
        mContext = new WeakReference<>(context);
    }
}
