// Stand-in for the UC core's web view extension. With no UC core, web views have no extension
// (WebView.getUCExtension() answers null); the type is here for callers that check.
package com.uc.webview.export.extension;

public class UCExtension {
    private Object client;

    public void setClient(Object client) {
        this.client = client;
    }

    public Object getClient() {
        return client;
    }
}
