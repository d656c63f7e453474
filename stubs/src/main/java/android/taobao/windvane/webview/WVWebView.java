// Stand-in for WindVane's system web view (android.taobao.windvane.webview.WVWebView): Android's WebView
// with the same JS bridge as WVUCWebView (window.__windvane__.call(plugin, action, params, callbackId)).
package android.taobao.windvane.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import org.json.JSONObject;

public class WVWebView extends WebView implements IWVWebView {
    protected final WVJsBridge.PluginSet plugins = new WVJsBridge.PluginSet();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WVWebView(Context context) {
        this(context, null);
    }

    public WVWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "__windvane__");
    }

    public class Bridge {
        @JavascriptInterface
        public void call(String objectName, String methodName, String params, String callbackId) {
            handler.post(() -> WVJsBridge.getInstance().callMethod(WVWebView.this, plugins, objectName, methodName,
                    params, callbackId));
        }
    }

    @Override
    public void fireEvent(String event, String data) {
        String detail = data == null || data.isEmpty() ? "{}" : data;
        evaluateJavascript("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ",{detail:" + detail + "}));", null);
    }

    @Override
    public Context _getContext() {
        return getContext();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void destroy() {
        plugins.onDestroy();
        super.destroy();
    }
}
