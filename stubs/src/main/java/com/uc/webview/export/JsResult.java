// Stand-in for the UC JS dialog result (com.uc.webview.export.JsResult).
package com.uc.webview.export;

public class JsResult {
    private final android.webkit.JsResult result;

    public JsResult(android.webkit.JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }

    public void cancel() {
        result.cancel();
    }
}
