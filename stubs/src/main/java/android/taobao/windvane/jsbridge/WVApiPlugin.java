// Stand-in for WindVane's JS bridge plugin base (android.taobao.windvane.jsbridge.WVApiPlugin).
package android.taobao.windvane.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.webview.IWVWebView;

public abstract class WVApiPlugin {
    protected Context mContext;
    protected IWVWebView mWebView;
    /** Whether the plugin's page is still there (false once destroyed). */
    protected boolean isAlive = true;

    public void initialize(Context context, IWVWebView webView) {
        mContext = context;
        mWebView = webView;
    }

    public Context getContext() {
        return mContext;
    }

    /** Runs one bridge call; returns false when the action is unknown. */
    public abstract boolean execute(String action, String params, WVCallBackContext callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        isAlive = false;
    }
}
