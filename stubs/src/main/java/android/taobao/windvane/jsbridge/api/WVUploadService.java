// Stand-in for WindVane's photo upload service base (android.taobao.windvane.jsbridge.api.WVUploadService).
package android.taobao.windvane.jsbridge.api;

import android.content.Context;
import android.taobao.windvane.webview.IWVWebView;

public abstract class WVUploadService {
    protected Context mContext;
    protected IWVWebView mWebView;

    public void initialize(Context context, IWVWebView webView) {
        mContext = context;
        mWebView = webView;
    }

    public abstract void doUpload(WVCamera.UploadParams params, android.taobao.windvane.jsbridge.WVCallBackContext callback);
}
