// Stand-in for WindVane's bridge callback (android.taobao.windvane.jsbridge.WVCallBackContext):
// answers one JS call by running window.WindVane.onComplete(id, result, ok[, keepAlive]) in the page.
package android.taobao.windvane.jsbridge;

import android.taobao.windvane.webview.IWVWebView;
import org.json.JSONObject;

public class WVCallBackContext {
    private final IWVWebView webView;
    private final String callbackId;
    private final String objectName;
    private final String methodName;

    public WVCallBackContext(IWVWebView webView, String callbackId, String objectName, String methodName) {
        this.webView = webView;
        this.callbackId = callbackId;
        this.objectName = objectName;
        this.methodName = methodName;
    }

    public IWVWebView getWebview() {
        return webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void success() {
        success(WVResult.RET_SUCCESS);
    }

    public void success(WVResult result) {
        if (result.getResult() == null) {
            result.setSuccess();
        }
        answer(result.toJsonString(), true, false);
    }

    public void success(String json) {
        answer(json, true, false);
    }

    public void successAndKeepAlive(String json) {
        answer(json, true, true);
    }

    public void error() {
        error(WVResult.RET_FAIL);
    }

    public void error(WVResult result) {
        if (result.getResult() == null) {
            result.setResult(WVResult.FAIL);
        }
        answer(result.toJsonString(), false, false);
    }

    public void error(String json) {
        answer(json, false, false);
    }

    public void fireEvent(String event, String data) {
        if (webView != null) {
            webView.fireEvent(event, data);
        }
    }

    private void answer(String json, boolean ok, boolean keepAlive) {
        if (webView == null) {
            return;
        }
        String body = json == null || json.isEmpty() ? "{}" : json;
        webView.evaluateJavascript("window.WindVane&&window.WindVane.onComplete(" + JSONObject.quote(callbackId)
                + "," + body + "," + ok + "," + keepAlive + ");", null);
    }
}
