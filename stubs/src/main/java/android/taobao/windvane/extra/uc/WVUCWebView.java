// Stand-in for WindVane's web view (android.taobao.windvane.extra.uc.WVUCWebView): the system web view
// with the JS bridge. A page calls window.__windvane__.call(plugin, action, paramsJson, callbackId);
// the answer comes back through window.WindVane.onComplete (see WVCallBackContext).
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.taobao.windvane.webview.IWVWebView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import org.json.JSONObject;

public class WVUCWebView extends com.uc.webview.export.WebView implements IWVWebView, Handler.Callback {
    public static final String BRIDGE_NAME = "__windvane__";
    private static boolean useSystemWebView = true;

    protected final WVJsBridge.PluginSet plugins = new WVJsBridge.PluginSet();
    protected final Handler handler = new Handler(Looper.getMainLooper(), this);
    protected boolean supportDownload;
    /** The context the view was made with, and the system web view it draws with. */
    protected Context context;
    protected android.webkit.WebView mWebView;
    /** Error and entry helpers a subclass may set; this stand-in keeps them only. */
    protected Object wvErrorManager;
    protected Object entryManager;
    protected Object wvh5PPManager;
    private final android.taobao.windvane.webview.WVUIModel wvUIModel = new android.taobao.windvane.webview.WVUIModel(this);

    public WVUCWebView(Context context) {
        super(context);
        init();
    }

    public WVUCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVUCWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        context = getContext();
        mWebView = getSystemWebView();
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /** The UC core is not part of this build: pages always run on the system core. */
    public static void setUseSystemWebView(boolean useSystem) {
        useSystemWebView = useSystem;
    }

    public static boolean getUseSystemWebView() {
        return useSystemWebView;
    }

    /**
     * Empty in this stub, so no UC kernel is ever loaded; WindVane's own initUCCore sets up the UC
     * core.
     */
    public static void initUCCore(Context context) {
    }

    /** Scripts a page should see before its own: run at once on the current page. */
    public void injectJsEarly(String script) {
        if (script != null && !script.isEmpty()) {
            evaluateJavascript(script, null);
        }
    }

    public boolean isLive() {
        return !isDestroied();
    }

    public android.taobao.windvane.webview.WVUIModel getWvUIModel() {
        return wvUIModel;
    }

    /** Entry of one bridge call, on the main thread. */
    public void callBridge(String objectName, String methodName, String params, String callbackId) {
        WVJsBridge.getInstance().callMethod(this, plugins, objectName, methodName, params, callbackId);
    }

    public class Bridge {
        @JavascriptInterface
        public void call(final String objectName, final String methodName, final String params, final String callbackId) {
            handler.post(() -> callBridge(objectName, methodName, params, callbackId));
        }
    }

    @Override
    public Context _getContext() {
        return getContext();
    }

    @Override
    public View getView() {
        return this;
    }

    public IWVWebView getWebView() {
        return this;
    }

    public void addJsObject(String name, Object object) {
        addJavascriptInterface(object, name);
    }

    public void fireEvent(String event) {
        fireEvent(event, "{}");
    }

    @Override
    public void fireEvent(String event, String data) {
        String detail = data == null || data.isEmpty() ? "{}" : data;
        evaluateJavascript("document.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ",{detail:" + detail + "}));", null);
    }

    public void setSupportDownload(boolean support) {
        supportDownload = support;
    }

    public boolean isSupportDownload() {
        return supportDownload;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        plugins.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public boolean coreDispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public void coreDraw(Canvas canvas) {
        super.draw(canvas);
    }

    public boolean coreOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                    int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void setWebChromeClient(com.uc.webview.export.WebChromeClient client) {
        if (client instanceof WVUCWebChromeClient) {
            ((WVUCWebChromeClient) client).setWebView(this);
        }
        super.setWebChromeClient(client);
    }

    @Override
    public void destroy() {
        plugins.onDestroy();
        super.destroy();
    }
}
