// Stand-in for WindVane's web view contract (android.taobao.windvane.webview.IWVWebView).
package android.taobao.windvane.webview;

import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;

public interface IWVWebView {
    String getUrl();

    void loadUrl(String url);

    void evaluateJavascript(String script, ValueCallback<String> callback);

    void fireEvent(String event, String data);

    Context _getContext();

    View getView();
}
