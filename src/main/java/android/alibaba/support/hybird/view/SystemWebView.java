/*
 * Wraps the platform WebView as a hybrid container. Construction sets up settings, cookies, the
 * user agent and both clients, and every URL load or post passes through DomainWhiteListManager
 * normalization before reaching the platform. SystemWebViewClient takes over each navigation: tel
 * handling, registered interceptors and HybridFacade may claim it first, and otherwise it reloads
 * the normalized or mapped URL with common request headers. SystemWebChromeClient answers
 * geolocation requests with a confirm dialog and settles JavaScript dialogs without any UI. When
 * the view is hosted in an ordinary Activity, WebViewLifecycleCallback destroys it once that
 * Activity is destroyed, and destroy unregisters the callback again.
 */
package android.alibaba.support.hybird.view;

import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.hybird.CommonHybridActivity;
import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.HybridWebViewClient;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.taobao.windvane.webview.IWVWebView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.callback.OnWebViewScaleListener;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.RequestParamsBuilder;
import unnamed.AppEnvironment;
import unnamed.DomainWhiteListManager;
import unnamed.WebViewUtils;
import unnamed.LogUtil;

/**
 * Both constructors run init after the platform constructor, so each instance gets the same
 * settings, clients and nested-scrolling helper.
 */
public class SystemWebView extends WebView implements NestedScrollingChild, IHybridWebViewBase {
    /**
     * The client created in init, kept so interceptors, the load listener and the scale listener
     * can be handed to it. It becomes null in destroy, after which those setters do nothing.
     */
    private SystemWebViewClient mHybridWebViewClient;
    /**
     * Set only while registered with mApplication. unregisterHybridViewLifeCycleCallback clears
     * both fields together.
     */
    private WebViewLifecycleCallback mHybridViewCallback;
    /**
     * Receives every NestedScrollingChild call. It is created in init and set to null in destroy,
     * so those calls expect a view that has not been destroyed.
     */
    private NestedScrollingChildHelper mChildHelper;

    public SystemWebView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Compatibility mode lets HTTPS pages load some HTTP subresources. Any Throwable is swallowed
     * so that init still continues.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableMixedContent() {
        try {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } catch (Throwable ex) {
            // Do nothing.
        }
    }

    /**
     * The order matters here. The helper must exist before setNestedScrollingEnabled, because that
     * override calls it. HybridFacade must be initialized before the client that consults it can
     * receive navigations.
     */
    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        requestFocus();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        WebSettings webSettings = getSettings();

        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);

        //set user agent
        String appName = AppEnvironment.getInstance().getAppName();
        String appVersion = AppEnvironment.getInstance().getAppVersion();

        // Example: with app name "X", version "1.0" and TTID "t", the agent "Mozilla/5.0 …"
        // becomes "Mozilla/5.0 … AliApp(X/1.0) TTID/t WindVane/8.5.0". The AliApp part needs both
        // values to be non-empty.
        final String UA = webSettings.getUserAgentString();
        String newUserAgent = UA;

        if (newUserAgent != null) {
            if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appVersion)) {
                newUserAgent = newUserAgent + " AliApp(" + appName + "/" + appVersion + ")";
            }

            // The TTID is skipped if the default agent already carries one, so the token never
            // appears twice.
            if (!newUserAgent.contains("TTID/") && !TextUtils.isEmpty(AppEnvironment.getInstance().getTtid())) {
                newUserAgent = newUserAgent + " TTID/" + AppEnvironment.getInstance().getTtid();
            }
        }

        // The WindVane token is appended outside the null check, so it is added in every case.
        newUserAgent = newUserAgent + " WindVane/8.5.0";
        webSettings.setUserAgentString(newUserAgent);

        //set cache mode
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //set database enable
        webSettings.setDatabaseEnabled(true);
        // The database path is built from the package name. The same directory also serves as the
        // geolocation database path below.
        String dir = "/data/data/" + context.getPackageName() + "/databases";
        webSettings.setDatabasePath(dir);

        //geolocation
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(dir);

        webSettings.setDomStorageEnabled(true);

        // Fixing the text zoom at 100 percent keeps page text from following the system font-size
        // setting.
        webSettings.setTextZoom(100);

        try {
            // 初始化剪切板内容
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (null == clipData) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("初始化", ""));
                } else {
                    String dangerousString = "intent:#Intent;S.K_1171477665=;end";
                    String clipString = clipData.getItemAt(0).coerceToText(context).toString();
                    if (dangerousString.equals(clipString)) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("初始化", ""));
                    }
                }
            }
        } catch (Exception e) {
        }

        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);

        HybridFacade.getInstance().ensureInitialized();

        setWebViewClient(mHybridWebViewClient = new SystemWebViewClient(context));
        setWebChromeClient(new SystemWebChromeClient(context));

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // Remote debugging of web contents is turned on only when the app is built debuggable. The
        // setting is process-wide, not per view.
        if ((0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        enableMixedContent();

        // A registration failure must not break construction, so any Throwable is dropped.
        try {
            registerHybridViewLifeCycleCallback(context);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Holds the Application the lifecycle callback was registered with, so it can be unregistered
     * from that same object.
     */
    private Application mApplication = null;

    /**
     * Registers only once per view, and only when the context is an Activity that is not a
     * CommonHybridActivity and has an Application. For a non-Activity context nothing is
     * registered, and the view must be destroyed by its owner.
     */
    private void registerHybridViewLifeCycleCallback(Context context) {
        if (context != null) {
            if (mHybridViewCallback == null) {
                // Do not register any life cycle callback for a hybrid view contained in this Activity.
                if (context instanceof CommonHybridActivity) {
                    return;
                }
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    mApplication = activity.getApplication();
                    if (mApplication != null) {
                        mHybridViewCallback = new WebViewLifecycleCallback(context, this);
                        mApplication.registerActivityLifecycleCallbacks(mHybridViewCallback);
                    }
                }
            }
        }
    }

    /**
     * Both fields are cleared before the unregister call. A second call, such as destroy being
     * reached again through the callback, therefore finds null and does nothing.
     */
    private void unregisterHybridViewLifeCycleCallback() {
        try {
            WebViewLifecycleCallback callback = mHybridViewCallback;
            Application application = mApplication;
            if ((callback != null) && (application != null)) {
                mApplication = null;
                mHybridViewCallback = null;
                application.unregisterActivityLifecycleCallbacks(callback);
            }
        } catch (Throwable throwable) {
        }
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

    @Override
    public IWVWebView getWebView() {
        return null;
    }

    @Override
    public void addUrlInterceptor(Interceptor interceptor) {
        if (null != mHybridWebViewClient) {
            mHybridWebViewClient.addUrlInterceptor(interceptor);
        }
    }

    /**
     * The platform teardown runs first, then the lifecycle callback is unregistered, then the view
     * is detached from its parent. Each step's failure is caught separately, so a failure in one
     * step does not stop the later ones.
     */
    @Override
    public void destroy() {
        try {
            super.destroy();
        } catch (Exception ignore) {
        }

        unregisterHybridViewLifeCycleCallback();

        try {
            ViewGroup parent = (ViewGroup) getParent();
            if (null != parent) {
                parent.removeView(this);
            }
        } catch (Exception e) {
        }

        try {
            clearAnimation();
            removeAllViews();
        } catch (Throwable e) {
        }

        // Once these fields are null, the nested-scroll overrides and the listener setters no
        // longer reach a helper or client.
        mChildHelper = null;
        mHybridWebViewClient = null;
        mHybridViewCallback = null;
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * javascript: URLs run script in the page rather than navigate, so they bypass normalization.
     * Any other non-empty URL is passed through the two DomainWhiteListManager calls, and their
     * result replaces it.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        //normalize url & domain mapping
        if (!TextUtils.isEmpty(url) && !url.startsWith("javascript:")) {
            String host = DomainWhiteListManager.getInstance().normalizeUrl(url);
            url = DomainWhiteListManager.getInstance().normalizeUrlForContext(getContext(), host);
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public IHybridWebSettings getHybridWebSettings() {
        return null;
    }

    public SystemWebViewClient getHybridWebViewClient() {
        return mHybridWebViewClient;
    }

    /**
     * pause and resume of the hybrid interface map directly onto the platform onPause and
     * onResume.
     */
    @Override
    public void pause() {
        super.onPause();
    }

    @Override
    public void resume() {
        super.onResume();
    }

    @Override
    public void setErrorView(View view) {

    }

    @Override
    public void setLoadingView(View view) {

    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    public void setOnWebViewLoadListener(HybridWebViewClient.OnWebViewLoadListener listener) {
        if (null != mHybridWebViewClient) {
            mHybridWebViewClient.setListener(listener);
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    /**
     * Same normalization as the header-taking overload. Empty or null URLs reach the platform
     * unchanged.
     */
    @Override
    public void loadUrl(String url) {
        //normalize url & domain mapping
        if (!TextUtils.isEmpty(url) && !url.startsWith("javascript:")) {
            String host = DomainWhiteListManager.getInstance().normalizeUrl(url);
            url = DomainWhiteListManager.getInstance().normalizeUrlForContext(getContext(), host);
        }
        super.loadUrl(url);
    }

    /**
     * POST targets are normalized the same way before the platform submits postData.
     */
    @Override
    public void postUrl(String url, byte[] postData) {
        //normalize url & domain mapping
        if (!TextUtils.isEmpty(url) && !url.startsWith("javascript:")) {
            String host = DomainWhiteListManager.getInstance().normalizeUrl(url);
            url = DomainWhiteListManager.getInstance().normalizeUrlForContext(getContext(), host);
        }
        super.postUrl(url, postData);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public void setScaleListener(OnWebViewScaleListener scaleListener) {
        if(null != mHybridWebViewClient) {
            mHybridWebViewClient.setScaleListener(scaleListener);
        }
    }

    /**
     * The client is static, so it holds the Context rather than the view. The view comes in
     * through each callback.
     */
    public static class SystemWebViewClient extends WebViewClient {
        private static final String TAG = "SystemWebViewClient";
        Context mContext;
        /**
         * A HashSet, so registering an equal interceptor twice keeps one entry, and the order in
         * which interceptors are asked is not defined.
         */
        Set<Interceptor> mInterceptors = new HashSet<Interceptor>();

        public void addUrlInterceptor(Interceptor inter) {
            mInterceptors.add(inter);
        }

        public SystemWebViewClient(Context context) {
            mContext = context;
        }

        /**
         * Every path returns true, so the platform never follows a navigation by itself. The
         * checks run in order: tel handling, interceptors, HybridFacade, listener notice, then a
         * reload through view.loadUrl. When view is a SystemWebView, that reload passes through
         * its normalizing loadUrl again.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (HybridWebViewClient.handleTelUrl(mContext, url)) {
                return true;
            }

            if (null != mInterceptors) {
                // The first interceptor that claims the URL ends processing, and the later ones
                // are not asked.
                for (Interceptor inter : mInterceptors) {
                    if (inter != null && inter.intercept(mContext, WebViewUtils.asSystemHybridWebViewBase(view), url)) {
                        return true;
                    }
                }
            }

            if (HybridFacade.getInstance().shouldInterceptUrl(mContext, url)) {
                return true;
            }

            // The listener is read from the view's own client, which is normally this same object.
            // It is told about the URL before the reload happens.
            if (view instanceof SystemWebView) {
                SystemWebView webView = (SystemWebView) view;
                SystemWebViewClient client = webView.getHybridWebViewClient();
                if (client != null && client.mListener != null) {
                    client.mListener.onOverrideUrlLoading(url);
                }
            }

            String normalizedUrl = DomainWhiteListManager.getInstance().normalizeUrlForContext(mContext, url);

            // A failure in the mapping lookup leaves the value null, and the load then falls back
            // to the normalized URL.
            String mappedUrl = null;
            try {
                mappedUrl = DomainWhiteListManager.getInstance().getMappedDomain(normalizedUrl);
            } catch (Throwable ignore) {
            }

            // Common parameters from RequestParamsBuilder are sent as extra HTTP headers on
            // whichever URL is loaded.
            Map<String, String> headers = RequestParamsBuilder.addCommonParams(null);
            if (!TextUtils.isEmpty(mappedUrl)) {
                // When a mapping exists, the mapped URL is loaded instead, and a tracking event
                // records both the original and the forwarded URL.
                view.loadUrl(mappedUrl, headers);

                try {
                    TrackMap trackMap = new TrackMap();
                    trackMap.put("originURL", normalizedUrl);
                    trackMap.put("forwardURL", mappedUrl);
                    MonitorTrackInterface.getInstance().sendCustomEvent("forbiddenH5ForwardEvent", trackMap);
                } catch (Throwable ignore) {
                }

                return true;
            } else {
                LogUtil.log(TAG, "shouldOverrideUrlLoading: " + normalizedUrl);
                view.loadUrl(normalizedUrl, headers);
                return true;
            }
        }

        /**
         * The handler proceeds only when the runtime context reports debug, or when the app is
         * debuggable and isHttpsHook is set. Otherwise the default handling runs, which cancels
         * the load. The tracking event is sent in both cases.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            boolean debuggable = mContext != null
                    && 0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()
                    || (debuggable && SourcingBase.getInstance().getRuntimeContext().isHttpsHook())) {
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
            TrackMap trackMap = new TrackMap();
            trackMap.put("error", error.toString());
            MonitorTrackInterface.getInstance().sendCustomEvent("onReceivedSslError", trackMap);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Scale changes are forwarded only after the platform handling, and only when
         * setScaleListener has supplied a listener.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            if(null != mScaleListener) {
                mScaleListener.onScaleChanged(WebViewUtils.asSystemHybridWebViewBase(view), oldScale, newScale);
            }
        }

        public void setListener(HybridWebViewClient.OnWebViewLoadListener listener) {
            this.mListener = listener;
        }

        OnWebViewScaleListener mScaleListener;

        public void setScaleListener(OnWebViewScaleListener scaleListener) {
            mScaleListener = scaleListener;
        }

        HybridWebViewClient.OnWebViewLoadListener mListener;
    }

    /**
     * An inner class, so it holds a reference to the enclosing SystemWebView.
     */
    public class SystemWebChromeClient extends WebChromeClient {
        private Context mContext;

        public SystemWebChromeClient(Context context) {
            mContext = context;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (checkContextUnavailable()) {
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(mContext);
            dialog.setMessage("Location is required by " + origin);
            dialog.setConfirmText(mContext.getString(android.R.string.ok));
            dialog.setCancelText(mContext.getString(android.R.string.cancel));
            dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
                @Override
                public void onDialogClick(int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        callback.invoke(origin, true, false);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
            // Dismissing the dialog without a button counts as a denial, so the page always gets
            // an answer once the dialog has been shown.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.invoke(origin, false, false);
                }
            });
            dialog.show();
        }

        /**
         * If the platform has no default poster, a transparent drawable is returned in its place,
         * so the video element shows no placeholder image.
         */
        @Override
        @Nullable
        public Bitmap getDefaultVideoPoster() {
            Bitmap bitmap = super.getDefaultVideoPoster();
            if (null == bitmap) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.md_transparent);
            }
            return bitmap;
        }

        /**
         * Returning true tells the WebView the dialog was handled. The alert is confirmed at once
         * and nothing is shown to the user.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }

        /**
         * Cancelling makes every page confirm() call evaluate to false, without showing anything.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        /**
         * The prompt is confirmed at once without showing UI or supplying a typed value.
         */
        @Override
        public boolean onJsPrompt(WebView iWVWebView, String url, String message, String defaultValue, JsPromptResult result) {
            result.confirm();
            return true;
        }

        /**
         * The Activity check reads isDestroyed and isFinishing. The lint suppression covers the
         * isDestroyed call on older API levels.
         */
        @SuppressLint("NewApi")
        private boolean checkContextUnavailable() {
            if (null == mContext) {
                return true;
            }
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Registered with the whole Application, so it sees every Activity's events. It acts only on
     * the single Activity it was created with.
     */
    public static class WebViewLifecycleCallback implements Application.ActivityLifecycleCallbacks {
        public Context context;
        public SystemWebView webView;

        public WebViewLifecycleCallback(Context context, SystemWebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        /**
         * Compares by identity, so only the hosting Activity's destruction destroys the view.
         * destroy then unregisters this callback.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                if (this.context == activity) {
                    webView.destroy();
                }
            } catch (Throwable throwable) {
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    }
}
