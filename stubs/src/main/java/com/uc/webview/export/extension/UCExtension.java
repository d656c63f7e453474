// Stand-in for the UC core's web view extension. With no UC core, web views have no extension
// (WebView.getUCExtension() answers null); the type is here for callers that check.
package com.uc.webview.export.extension;

public class UCExtension {
    private Object client;

    public void setClient(Object client) {
        this.client = client;
    }

    private boolean preRender;

    /** Whether the page in the view is being pre-rendered (not yet shown). */
    public void setIsPreRender(boolean preRender) {
        this.preRender = preRender;
    }

    public boolean isPreRender() {
        return preRender;
    }

    public Object getClient() {
        return client;
    }
}
