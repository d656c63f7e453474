/*
 * Builds a vertical LinearLayout around one HybridWebView, reused from HybridWebViewCache for
 * NORMAL or DIALOG types with a url, or else created inside a new PullToRefreshWebView. Every
 * constructor runs init, and all load methods and helpers depend on the mWebView it sets. Most
 * loads go through preDealWith, which runs javascript: urls at once, prefixes protocol-relative
 * urls with the current page's scheme, and blocks urls flagged by WebUrlUtils unless the runtime
 * context reports isAccioApp. Options and ViewFactory choose the js bridge switch and the loading
 * and error views handed to the web view's UI model.
 */
package android.alibaba.support.hybird.view;

import android.alibaba.support.hybird.FragmentHybridCommon;
import android.content.Context;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;

import java.util.Map;

import unnamed.HybridWebViewCache;
import unnamed.WebUrlUtils;

public class HybridView extends LinearLayout {

	private HybridWebView mWebView;
    /**
     * Stays null when init takes a web view from the cache, so enablePullToRefresh and
     * setRefreshing then do nothing.
     */
    private PullToRefreshWebView mPullToRefreshWebView;
    private UrlFilter mUrlFilter;
	/**
	 * Set by init to this view itself.
	 */
	private View mWebViewContainer;

    public HybridView(Context context) {
        super(context);
        init(context, null, null, WebViewType.NORMAL, null);
    }

    public HybridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, null, WebViewType.NORMAL, null);
    }

    private String addScheme(String url) {
        if (mWebView == null) {
            return url;
        }
        String currentUrl = mWebView.getUrl();

        if (url.startsWith("//")) {
            String prefix = "";
            if (currentUrl != null) {
                int index = currentUrl.indexOf('/');
                if (index > 0) {
                    prefix = currentUrl.substring(0, index);
                }
            }
            if (TextUtils.isEmpty(prefix)) {
                prefix = "http:";
            }
            url = prefix + url;
        }
        return url;
    }

    private PullToRefreshWebView getSwipeRefreshLayout() {
        return mPullToRefreshWebView;
    }

    public HybridView(Context context, Options options, ViewFactory factory) {
        super(context);
        init(context, options, factory, WebViewType.NORMAL, null);
    }

    public HybridView(Context context, Options options, ViewFactory factory, WebViewType type,String uri) {
        super(context);
        init(context, options, factory, type,uri);
    }

    /**
     * Runs javascript: urls directly and returns false; otherwise checks the url
     * and returns whether it should be loaded.
     */
    private boolean preDealWith(String url) {
        // An empty url or a missing web view gives false, so nothing is loaded.
        if (!TextUtils.isEmpty(url) && mWebView != null) {
            if (url.startsWith("javascript:")) {
                mWebView.loadUrl(url);
                return false;
            }
            // The prefixed url is only used for the checks here and is not returned, so callers
            // that need it call addScheme again.
            url = addScheme(url);
            // A flagged url shows the security warning and stops the load, except when the runtime
            // context reports isAccioApp.
            if (WebUrlUtils.isUntrustedUrl(url) && !SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                WebUrlUtils.showUrlSecurityWarning(getContext(), url);
                return false;
            } else {
                // Marks the web view with the isSecureHostUrl result before the caller loads.
                mWebView.setOpenByThirdPartyPaymentUrl(WebUrlUtils.isSecureHostUrl(url));
            }
            return true;
        }
        return false;
    }

    /**
     * Detaches the child views first, then destroys the web view, whether it came from the cache
     * or was created here.
     */
    public void destroy() {
        removeAllViews();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    public void enablePullToRefresh(boolean enabled) {
        if (null != mPullToRefreshWebView) {
            mPullToRefreshWebView.setEnabled(enabled);
        }
    }

    /**
     * Event data is serialized with fastjson; an empty event type is skipped, and any exception
     * from serializing or firing, including a null web view, is caught and dropped, so the caller
     * gets no error.
     */
    public void fireGlobalEvent(String eventType, Map<String, Object> eventData) {
        try {
            if (!TextUtils.isEmpty(eventType)) {
                mWebView.fireEvent(eventType, JSON.toJSONString(eventData));
            }
        } catch (Exception e) {

        }
    }

    public HybridWebView getWebView() {
        return mWebView;
    }

    public View getWebViewContainer() {
        return mWebViewContainer;
    }

    public void init(Context context, Options options, ViewFactory factory, WebViewType type,String uri) {
        setOrientation(LinearLayout.VERTICAL);
        if (options == null) {
            options = new Options();
        }
        // The cache is consulted only for NORMAL or DIALOG with a non-empty options.url, which
        // serves as the lookup key.
        if ((type.equals(WebViewType.NORMAL) || type.equals(WebViewType.DIALOG))
                && !TextUtils.isEmpty(options.url)) {
            mWebView = HybridWebViewCache.getInstance().getCachedWebView(options.url, context);
            if (mWebView != null) {
                mWebView.setWebViewType(type);
            }
        }
        // type and uri reach the web view only on this path; the factory doubles as the fragment
        // for pull-to-refresh reloads only when it is a FragmentHybridCommon.
        if (mWebView == null) {
            FragmentHybridCommon fragment = null;
            if (factory instanceof FragmentHybridCommon) {
                fragment = (FragmentHybridCommon) factory;
                if (fragment == null) {
                    fragment = null;
                }
            }
            mPullToRefreshWebView = new PullToRefreshWebView(context, type, uri, fragment);
            mWebView = mPullToRefreshWebView.getRefreshableView();
        }

        // Sets the switch on the WVJsBridge instance from getInstance, not on this view's web
        // view.
        WVJsBridge.getInstance().setEnabled(options.jsBridgeEnabled);

        // A factory-made view is detached from any former parent before it goes to the UI model,
        // since an Android view can have only one parent; a null result from the factory leaves no
        // custom view set.
        if (options.showLoadingView) {
            mWebView.getWvUIModel().f();
            if (factory != null) {
                View loadingView = factory.createLoadingView(mWebView);
                if (loadingView != null) {
                    if (loadingView.getParent() != null) {
                        ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                    }
                    mWebView.getWvUIModel().p(loadingView);
                }
            }
        }
        if (options.showErrorView && factory != null) {
            View errorView = factory.createErrorView(mWebView);
            if (errorView != null) {
                if (errorView.getParent() != null) {
                    ((ViewGroup) errorView.getParent()).removeView(errorView);
                }
                mWebView.getWvUIModel().o(errorView);
            }
        }


        // Zero height with weight 1 makes the child fill the remaining vertical space of this
        // vertical layout.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        // Adds the refresh wrapper when one was created, otherwise the cached web view directly.
        if (mPullToRefreshWebView != null) {
            addView(mPullToRefreshWebView, lp);
        } else {
            addView(mWebView, lp);
        }

        mWebViewContainer = this;

    }

    /**
     * Set the url filter
     */
    public void setUrlFilter(UrlFilter handler) {
        mUrlFilter = handler;
    }

    /**
     * The gate checks baseURL, so an empty baseURL loads nothing, and a javascript: baseURL is
     * executed instead of loading the data.
     */
    public void loadDataWithBaseURL(String baseURL, String data, String mimeType, String encoding, String historyURL) {
        if (mWebView == null) return;
        if (preDealWith(baseURL)) {
            mWebView.loadDataWithBaseURL(baseURL, data, mimeType, encoding, historyURL);
        }
    }

    public void loadUrl(String url) {
        if (mWebView == null) return;
        if (preDealWith(url)) {
            // addScheme runs again here because preDealWith does not return its prefixed url.
            mWebView.loadUrl(addScheme(url));
        }
    }

    public void postUrl(String url, String postData) {
        if (mWebView == null) return;
        if (preDealWith(url)) {
            // The url is posted as given, without addScheme, and postData is encoded with the
            // platform default charset by String.getBytes().
            mWebView.postUrl(url, postData.getBytes());
        }

    }

    public void loadUrl(String url, Map<String, String> extraHeaders) {
        if (mWebView == null) return;
        if (preDealWith(url)) {
            mWebView.loadUrl(addScheme(url),extraHeaders);
        }

    }

    /**
     * Applies the same trust check as preDealWith inline, then records the url with setCurrentUrl;
     * null or empty postData turns the POST into a plain load.
     */
    public void loadUrl(String url, byte[] postData) {
        if (mWebView == null) return;
        url = addScheme(url);

        if (WebUrlUtils.isUntrustedUrl(url) && !SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
            WebUrlUtils.showUrlSecurityWarning(getContext(), url);
            return;
        } else {
            mWebView.setOpenByThirdPartyPaymentUrl(WebUrlUtils.isSecureHostUrl(url));
        }
        mWebView.setCurrentUrl(url,null);
        if (postData != null && postData.length > 0) {
            mWebView.postUrl(url, postData);
        } else {
            mWebView.loadUrl(url);
        }
    }

    public interface UrlFilter {
        boolean doFilter(String url);
        String getDefaultUrl();
    }

    public void setRefreshing(boolean refreshing) {
        if (mPullToRefreshWebView != null) {
            mPullToRefreshWebView.setRefreshing(refreshing);
        }
    }

    /**
     * init calls createLoadingView only when showLoadingView is set and createErrorView only when
     * showErrorView is set; either may return null.
     */
    public interface ViewFactory {
        View createLoadingView(HybridWebView webView);

        View createErrorView(HybridWebView webView);
    }

    /**
     * init reads url, jsBridgeEnabled, showLoadingView and showErrorView; a null Options passed to
     * init is replaced with one holding these defaults.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class Options {
        public String url;
        public boolean enabled = true;
        public boolean jsBridgeEnabled = true; // default JsBridge enabled
        public boolean showLoadingView = true; // default, show loading view
        public boolean showErrorView = true;
        public boolean keepAlive = false;
        public boolean ucCoreEnabled = false;

        public void setShowErrorView(boolean showErrorView) {
            this.showErrorView = showErrorView;
        }

        public void setShowLoadingView(boolean showLoadingView) {
            this.showLoadingView = showLoadingView;
        }

        /** Whether the page may run on the UC core (the system core is used when there is none). */
        public void setUcCoreEnabled(boolean ucCoreEnabled) {
            this.ucCoreEnabled = ucCoreEnabled;
        }

        public void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }

        public void setJsBridgeEnabled(boolean jsBridgeEnabled) {
            this.jsBridgeEnabled = jsBridgeEnabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }
}
