package com.alibaba.android.intl.hybrid.interfaces;

import android.content.Context;
import android.taobao.windvane.webview.IWVWebView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.alibaba.android.intl.hybrid.callback.OnWebViewScaleListener;
import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;

import java.util.Map;

/**
 * A web view of the hybrid container, whichever core draws it.
 */
public interface IHybridWebViewBase {

    /**
     * Looks at a URL before the web view loads it; returns true when it handled the URL.
     */
    interface Interceptor {
        boolean intercept(Context context, IHybridWebViewBase webView, String url);
    }

    IHybridWebSettings getHybridWebSettings();

    IWVWebView getWebView();

    ViewGroup getView();

    int getWidth();

    String getUrl();

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void loadData(String data, String mimeType, String encoding);

    void postUrl(String url, byte[] postData);

    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    void addUrlInterceptor(Interceptor interceptor);

    void setErrorView(View view);

    void setLoadingView(View view);

    void setScaleListener(OnWebViewScaleListener scaleListener);

    void pause();

    void resume();

    void destroy();

    /** Extra page data kept with the web view; views that keep none drop it. */
    default void addMetaData(String key, String value) {
    }

    /** Told when the page has loaded; views that do not report drop it. */
    default void setWebViewLoadListener(com.alibaba.android.intl.hybrid.callback.OnWebViewLoadListener listener) {
    }

    /** Rounds the view's corners by the given radius (px); views that cannot keep their shape. */
    default void setRadius(int value) {
    }

    /** Sends a named event with its data into the page; views without a bridge drop it. */
    default void postNotificationToJS(String eventName, String param) {
    }

    /** A value of the page data kept with the web view; null when there is none. */
    default String getMetaData(String key) {
        return null;
    }

    /** An id for logs; views without one give null. */
    default String getWebViewId() {
        return null;
    }

    /** True for a page rendered ahead of time that is not on screen yet. */
    default boolean isPreRenderWebViewNoAttached() {
        return false;
    }
}
