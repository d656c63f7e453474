package com.alibaba.android.intl.hybrid.callback;

/**
 * Told when a hybrid web view has loaded its page, with the outcome and the status code.
 */
public interface OnWebViewLoadListener {
    void webViewLoad(boolean success, int statusCode);
}
