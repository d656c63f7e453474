/*
 * Wraps the hybrid container's web view with page-metadata tracking, nested scrolling, touch
 * handling for enclosing pagers, rounded-corner drawing for dialog use, and real-time lifecycle
 * logging. Each constructor runs init. init installs the page and chrome clients, injects
 * environment, debug and dark-mode scripts when getCurrentViewCoreType() returns 3, and registers
 * an application-wide activity callback so the view destroys itself with its host activity. Every
 * URL-loading path records the requested URL in mCurrentUrl, which the logs read and which getUrl
 * returns after destroy. Metadata added through addMetaData is published on a LiveData that
 * setWebViewLoadListener observes. destroy runs only once, reports XPage load state for unit and
 * tab types, then tears down and clears shared references.
 */
package android.alibaba.support.hybird.view;

import android.alibaba.support.hybird.CommonHybridActivity;
import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.HybridWebViewClient;
import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.standardmodal.WVStandardEventCenter;
import android.taobao.windvane.webview.IWVWebView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.callback.OnWebViewLoadListener;
import com.alibaba.android.intl.hybrid.callback.OnWebViewScaleListener;
import com.alibaba.android.intl.hybrid.hybridreallog.WindVaneLogModel;
import com.alibaba.android.intl.hybrid.interfaces.IHybridActivityBase;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.android.intl.hybrid.models.IHybridWebSettings;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.google.android.material.internal.ViewUtils;
import com.uc.webview.export.CookieManager;
import com.uc.webview.export.DownloadListener;
import com.uc.webview.export.WebChromeClient;
import com.uc.webview.export.WebView;
import com.uc.webview.export.WebViewClient;
import com.uc.webview.export.extension.UCExtension;

import java.util.HashMap;
import java.util.Map;

import unnamed.AlarmReporter;
import unnamed.DarkModeScriptBuilder;
import unnamed.HybridEnvironment;
import unnamed.HybridRealTimeLogger;
import unnamed.HybridWebChromeClient;
import unnamed.Logger4;
import unnamed.MetaDataLiveData;
import unnamed.ConsoleLogChromeClient;
import unnamed.MonkeyUrlFilter;
import unnamed.ToastHelper;
import unnamed.UcExtensionClient;
import unnamed.WebSettingsWrapper;
import unnamed.WebUrlUtils;
import unnamed.WvH5PPManager;

/**
 * Implements NestedScrollingChild by delegating to mChildHelper while it exists. destroy sets the
 * helper to null, and from then on each nested-scroll method falls back to the superclass.
 */
public class HybridWebView extends WVUCWebView implements NestedScrollingChild, IHybridWebViewBase {

    private static final String TAG = "HybridWebView";

    /**
     * Performance timing script; evaluateJavascript calls with exactly this script are skipped.
     */
    private static final String BLOCK_JS_CONTENT = "(function(p){"
            + "if(!p||!p.timing)return;"
            + "var t=p.timing,s=t.navigationStart,sc=t.secureConnectionStart,dc=t.domComplete,les=t.loadEventStart,lee=t.loadEventEnd;"
            + "return JSON.stringify({"
            + "dns:t.domainLookupEnd-t.domainLookupStart,"
            + "c:t.connectEnd-t.connectStart,"
            + "scs:sc>0?sc-s:0,"
            + "req:t.requestStart-s,"
            + "rps:t.responseStart-s,"
            + "rpe:t.responseEnd-s,"
            + "dl:t.domLoading-s,"
            + "dcl:t.domContentLoadedEventEnd-s,"
            + "dc:dc>0?dc-s:0,"
            + "les:les>0?les-s:0,"
            + "lee:lee>0?lee-s:0})"
            + "})(window.performance)";

    /**
     * Application the lifecycle callback was registered on, kept so unregistering uses the same
     * instance; reset to null once unregistered.
     */
    private Application mApplication = null;

    /**
     * Guards the language-update broadcast in init. It is a per-instance field, so the broadcast
     * is sent at most once per view.
     */
    private boolean mIsSendOnce;

    /**
     * Nearest ViewPager or ViewPager2 ancestor, cached by getParentViewPager. It stays null, and
     * the search runs again on the next call, when no such ancestor is found.
     */
    private ViewParent parentViewPager;

    /**
     * Set by destroy. Once set, destroy returns at once, getUrl returns the cached URL and
     * getProgress returns 0.
     */
    private boolean hasDestroy = false;

    /**
     * Set to null by destroy; every nested-scroll override checks it before delegating.
     */
    private NestedScrollingChildHelper mChildHelper;

    private HybridWebViewClient mHybridWebViewClient;

    /**
     * Chooses whether init injects the debug script and whether destroy sends the XPage load
     * report.
     */
    private WebViewType webViewType = WebViewType.NORMAL;

    private String xPageUnitKey = null;

    /**
     * 缓存当前加载的URL，销毁后由getUrl()返回
     */
    private String mCurrentUrl = null;

    /**
     * Notified once the page is exposed and finished loading
     */
    private OnWebViewLoadListener mWebViewLoadListener = null;

    /**
     * Observer created by setWebViewLoadListener, kept so it can be removed when it fires, when a
     * new listener replaces it, or in destroy.
     */
    private Observer mWebViewMetaDataLiveDataObserver = null;

    /**
     * Built lazily by getWebViewId and fixed for the life of the view, so every log event of one
     * view carries the same id.
     */
    private String mWebViewId = null;

    /**
     * Created lazily by the first addMetaData or getMetaDataLiveData call; it is constructed with
     * mMetaDataMap as its value.
     */
    private MetaDataLiveData<Map<String, String>> _metaDataMapLiveData = null;

    /**
     * Page track metadata, key-value
     */
    private Map<String, String> mMetaDataMap;

    /**
     * Set through the four-argument constructor or setPreRender; the first onResume clears it.
     */
    private boolean mIsPreRender;

    /**
     * The type is assigned before init runs, so init's debug-script check sees the passed type
     * rather than the NORMAL default.
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    public HybridWebView(Context context, WebViewType webViewType) {
        super(context);
        this.webViewType = webViewType;
        init();
    }

    /**
     * xPageUnitKey is assigned only after init has finished, so nothing in init can read it.
     */
    public HybridWebView(Context context, WebViewType webViewType, String xPageUnitKey) {
        this(context, webViewType);
        this.xPageUnitKey = xPageUnitKey;
    }

    /**
     * Like xPageUnitKey, the pre-render flag is set after init, and the first onResume clears it
     * again.
     */
    public HybridWebView(Context context, WebViewType webViewType, String xPageUnitKey, boolean isPreRender) {
        this(context, webViewType, xPageUnitKey);
        this.mIsPreRender = isPreRender;
    }

    public HybridWebView(Context context) {
        super(context);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Turns off the app cache, forces LOAD_NO_CACHE and disables the page client. enableHttpCache
     * reverses all three steps.
     */
    private void disableHttpCache() {
        getSettings().setAppCacheEnabled(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (mHybridWebViewClient != null) {
            mHybridWebViewClient.setDisabled(true);
        }
    }

    /**
     * ACTION_DOWN passes true so pager and pull-to-refresh ancestors stop taking the gesture;
     * ACTION_UP or an overscroll passes false to hand it back. ViewPager2 is toggled with
     * setUserInputEnabled and the inverted flag rather than with
     * requestDisallowInterceptTouchEvent.
     */
    private void disallowInterceptTouchEvent(boolean disallowIntercept) {
        if (getParentViewPager() != null) {
            if (parentViewPager instanceof ViewPager2) {
                ((ViewPager2) parentViewPager).setUserInputEnabled(!disallowIntercept);
            } else {
                parentViewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
        }
        if (getParentPullToRefreshWebView() != null) {
            parentPullToRefreshWebView.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    private void enableHttpCache() {
        getSettings().setAppCacheEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (mHybridWebViewClient != null) {
            mHybridWebViewClient.setDisabled(false);
        }
    }

    /**
     * Nearest PullToRefreshWebView ancestor, cached by getParentPullToRefreshWebView.
     */
    private ViewParent parentPullToRefreshWebView;

    /**
     * Walks up the parent chain until it meets a PullToRefreshWebView or runs out of parents. A
     * found ancestor is cached; a null result is stored too, so the walk repeats on the next call.
     */
    private ViewParent getParentPullToRefreshWebView() {
        if (parentPullToRefreshWebView != null) {
            return parentPullToRefreshWebView;
        }
        ViewParent parent = null;
        if (getParent() != null) {
            parent = getParent();
        }
        while (parent != null) {
            if (!(parent instanceof PullToRefreshWebView)) {
                if (getParent() != null) {
                    parent = parent.getParent();
                }
            } else {
                break;
            }
        }
        parentPullToRefreshWebView = parent;
        return parent;
    }

    /**
     * Same upward walk, stopping at the first ViewPager or ViewPager2. For a ViewPager2 nested
     * inside a ViewPager, the inner ViewPager2 is returned because it is reached first.
     */
    private ViewParent getParentViewPager() {
        if (parentViewPager != null) {
            return parentViewPager;
        }
        ViewParent parent = null;
        if (getParent() != null) {
            parent = getParent();
        }
        while (parent != null) {
            if (!(parent instanceof ViewPager2) && !(parent instanceof ViewPager)) {
                if (getParent() != null) {
                    parent = parent.getParent();
                }
            } else {
                break;
            }
        }
        parentViewPager = parent;
        return parent;
    }

    private void init() {
        // Logged first so the init event span covers all of setup. This also fixes the web view id
        // before any URL is known.
        initStartLog();
        // The helper must exist before setNestedScrollingEnabled, because that override ignores
        // the call while the helper is null.
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
        // The facade is initialized before the clients below are created.
        HybridFacade.getInstance().ensureInitialized();
        mHybridWebViewClient = new HybridWebViewClient(context);
        setWebViewClient(mHybridWebViewClient);
        setWebChromeClient(new HybridWebChromeClient(context));
        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // Reads the manifest's debuggable flag. Remote contents debugging is a static switch, so
        // enabling it affects every web view in the process.
        boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Registration errors are swallowed. In that case the view is not destroyed automatically
        // when its activity is destroyed.
        try {
            registerHybridViewLifeCycleCallback(context);
        } catch (Throwable throwable) {
            // ignore.
        }
        this.setDownloadListener(new HybridDownloadListener());
        // The broadcast is sent only when ActivityTraceHelper reports that the home screen exists.
        if (ActivityTraceHelper.getInstance().isHomeExists() && !mIsSendOnce) {
            mIsSendOnce = true;
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("android.intl.language.update"));
        }

        // Scripts injected early are in place before page scripts run. The environment parameters
        // come from the host if it implements IHybridActivityBase, otherwise from null.
        if (getCurrentViewCoreType() == 3) {
            injectJsEarly("window.__alibaba_environment__=" + JSON.toJSONString(HybridEnvironment.buildParams(getContext() instanceof IHybridActivityBase ? (IHybridActivityBase) getContext() : null)));

            // Debug builds only
            if (SourcingBase.getInstance().getRuntimeContext().isDebug()) {
                // Limited to debug runtimes and to the NORMAL, DIALOG and X_PAGE_UNIT types.
                if (webViewType == WebViewType.NORMAL || webViewType == WebViewType.DIALOG || webViewType == WebViewType.X_PAGE_UNIT) {
                    injectJsEarly("!(function(){var script=document.createElement(\"script\");script.type=\"text/javascript\";script.src=\"https://dev-cdn.example/lockon-wap-inject/0.1.0/index.js\";setTimeout(function(){document.head.appendChild(script)})})();");
                }
            }

            final String darkModeStyle = DarkModeScriptBuilder.getDarkModeStyle();
            // Injected only when the builder returns a non-empty style script.
            if (!TextUtils.isEmpty(darkModeStyle)) {
                injectJsEarly(darkModeStyle);
            }
        }

        final UCExtension ucExtension = this.getUCExtension();
        // The extension client is installed only when the core exposes a UCExtension.
        if (ucExtension != null) {
            ucExtension.setClient(new UcExtensionClient(this));
        }

        // wvh5PPManager and wvErrorManager are fields inherited from the superclass.
        wvh5PPManager = new WvH5PPManager(this);

        wvErrorManager = new ConsoleLogChromeClient();

        initEndLog();
    }

    private void initEndLog() {
        HybridRealTimeLogger.logEvent(WindVaneLogModel.EVENT_INIT_END, getWebViewId());
    }

    private void initStartLog() {
        HybridRealTimeLogger.logEvent(WindVaneLogModel.EVENT_INIT_START, getWebViewId());
    }

    /**
     * Returns the _wx_nocache query flag. With Uri.getBooleanQueryParameter, a missing parameter
     * gives false, "false" or "0" give false, and any other value such as "1" gives true. A parse
     * failure, for example a null URL, is logged and treated as false.
     */
    private boolean isDisableHttpCache(String url) {
        try {
            final Uri uri = Uri.parse(url);
            return uri.getBooleanQueryParameter("_wx_nocache", false);
        } catch (Exception e) {
            Logger4.error(TAG, e.toString());
        }

        return false;
    }

    /**
     * Requires both setRadius having marked this a dialog view and Android 10 (Q) or later.
     */
    private boolean isEnableCornerDraw() {
        return isDialogWebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The target-blank script is wanted only when WebUrlUtils marks the URL as blocked and the URL
     * is not also whitelisted.
     */
    private boolean isEnableTargetBlankFind(String url) {
        final boolean isBlockedUrl = WebUrlUtils.isBlockedUrl(url);
        return isBlockedUrl && !WebUrlUtils.isWhitelistedUrl(url);
    }

    /**
     * Reads mCurrentUrl, so callers assign the URL before calling this.
     */
    private void loadRequestLog() {
        HybridRealTimeLogger.logPageEvent(WindVaneLogModel.EVENT_LOAD_REQUEST, getWebViewId(), mCurrentUrl);
    }

    private void pageDestroyLog() {
        HybridRealTimeLogger.logEvent(WindVaneLogModel.EVENT_DEALLOC, getWebViewId());
    }

    private void pagePauseLog() {
        HybridRealTimeLogger.logPageEvent(WindVaneLogModel.EVENT_DISAPPEAR, getWebViewId(), mCurrentUrl);
    }

    private void pageResumeLog() {
        HybridRealTimeLogger.logPageEvent(WindVaneLogModel.EVENT_APPEAR, getWebViewId(), mCurrentUrl);
    }

    /**
     * Hook before loading a resource; currently does nothing.
     *
     * @param url Resource link
     */
    private void preDealWith(String url) {
    }

    /**
     * Synchronized so two calls cannot both register. It returns early for a null context, when a
     * callback is already registered, or for a CommonHybridActivity context. A non-activity
     * context also ends without registering.
     */
    private synchronized void registerHybridViewLifeCycleCallback(Context ctx) {
        if (null == ctx) {
            return;
        }

        if (null != mHybridViewCallback) {
            return;
        }

        if (ctx instanceof CommonHybridActivity) {
            return;
        }

        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            mApplication = activity.getApplication();

            if (null != mApplication) {
                mHybridViewCallback = new HybridActivityLifecycleCallbacks(ctx, this);
                mApplication.registerActivityLifecycleCallbacks(mHybridViewCallback);
            }
        }
    }

    /**
     * Non-null only while registered; unregisterHybridViewLifeCycleCallback and destroy clear it.
     */
    private HybridActivityLifecycleCallbacks mHybridViewCallback;

    /**
     * Sends nothing unless the metadata has an isStarted entry. Trace: with isLoaded missing,
     * exposed "true" and no StatusCode, the measures are isLoaded "0", isExposed "1" and
     * StatusCode "200". If loaded and exposed are both "0", StatusCode stays null.
     */
    private void sendXPageTrack() {
        if (mMetaDataMap == null || mMetaDataMap.get(Constants.PAGE_STARTED) == null) {
            return;
        }

        try {
            final Map<String, String> dimension = new HashMap<>();
            final Map<String, String> measure = new HashMap<>();
            dimension.put(Constants.X_PAGE_ID, mMetaDataMap.get(Constants.X_PAGE_ID));
            dimension.put(Constants.X_PAGE_QUERY, mMetaDataMap.get(Constants.X_PAGE_QUERY));
            dimension.put(Constants.X_PAGE_SCENE, mMetaDataMap.get(Constants.X_PAGE_SCENE));

            dimension.put(Constants.X_PAGE_POSITION, mMetaDataMap.get(Constants.X_PAGE_POSITION));
            dimension.put(Constants.X_PAGE_PAGE_ID_X, mMetaDataMap.get(Constants.X_PAGE_PAGE_ID_X));
            dimension.put(Constants.X_PAGE_PAGE_UNIT_ID, mMetaDataMap.get(Constants.X_PAGE_PAGE_UNIT_ID));
            dimension.put(Constants.X_PAGE_PAGE_UNIT_QUERY, mMetaDataMap.get(Constants.X_PAGE_PAGE_UNIT_QUERY));

            final String pageFinishedVal = mMetaDataMap.get(Constants.PAGE_LOADED);
            final String pageExposedVal = mMetaDataMap.get(Constants.PAGE_EXPOSED);
            String pageStatusCodeVal = mMetaDataMap.get(Constants.PAGE_STATUS_CODE);
            final String pageLoadedVal = pageFinishedVal == null ? "0" : pageFinishedVal;
            final String pageExposedColVal = pageExposedVal != null && pageExposedVal.equals("true") ? "1" : "0";
            if (pageStatusCodeVal == null && (pageLoadedVal.equals("1") || pageExposedColVal.equals("1"))) {
                pageStatusCodeVal = "200";
            }

            measure.put(Constants.PAGE_LOADED, pageLoadedVal);
            measure.put(Constants.PAGE_EXPOSED_COL, pageExposedColVal);
            measure.put(Constants.PAGE_STATUS_CODE, pageStatusCodeVal);

            AlarmReporter.report("XPage", "PageLoadMonitor", dimension, measure);
        } catch (Exception e) {
            Logger4.error(TAG, e.toString());
        }
    }

    /**
     * Unregisters and clears both fields only when both are set; any error is swallowed.
     */
    private void unregisterHybridViewLifeCycleCallback() {
        try {
            HybridActivityLifecycleCallbacks hybridViewCallback = mHybridViewCallback;
            Application application = mApplication;

            if (null != hybridViewCallback && null != application) {
                application.unregisterActivityLifecycleCallbacks(hybridViewCallback);
                mApplication = null;
                mHybridViewCallback = null;
            }
        } catch (Throwable throwable) {
            // ignore
        }
    }

    @Override
    public void addJsObject(String clazz, Object object) {
        super.addJsObject(clazz, object);
    }

    @SuppressWarnings("unused")
    public void addMetaData(Map<String, String> metaData) {
        if (mMetaDataMap == null) {
            mMetaDataMap = new HashMap<>();
        }
        if (_metaDataMapLiveData == null) {
            _metaDataMapLiveData = new MetaDataLiveData<>(mMetaDataMap);
        }
        mMetaDataMap.putAll(metaData);
        _metaDataMapLiveData.setValue(mMetaDataMap);
    }

    /**
     * Add browser url intercept when loading web page
     */
    @Override
    public void addUrlInterceptor(IHybridWebViewBase.Interceptor urlInterceptor) {
        // After destroy the client is null and the interceptor is dropped without notice.
        if (null != mHybridWebViewClient) {
            mHybridWebViewClient.addInterceptor(urlInterceptor);
        }
    }

    @Override
    public boolean coreDispatchTouchEvent(MotionEvent event) {
        Logger4.debug(TAG, "onTouchEvent is " + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            disallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            disallowInterceptTouchEvent(false);
        }
        return super.coreDispatchTouchEvent(event);
    }

    @Override
    public void coreDraw(Canvas canvas) {
        try {
            if (isEnableCornerDraw()) {
                Path path = new Path();
                // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded.
                float[] rads = new float[]{radiusByPixel, radiusByPixel, radiusByPixel, radiusByPixel, 0f, 0f, 0f, 0f};
                float w = width;
                float h = height;
                path.addRoundRect(new RectF(0, 0, w, h), rads, Path.Direction.CW);
                canvas.clipPath(path);
                Logger4.debug(TAG, "width:" + width + ";height:" + height);
                Logger4.debug(TAG, "scrollX:" + getCoreView().getScrollX() + ";" + "scrollY:" + getCoreView().getScrollY());
            }
            super.coreDraw(canvas);
        } catch (AssertionError error) {
            RuntimeContext context = SourcingBase.getInstance().getRuntimeContext();
            if (context.isDebug() || context.isMonkeyEnable() || context.isHttpsHook()) {
                throw error;
            }
        }
    }

    @Override
    public boolean coreOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean isOverScroll = super.coreOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
        Logger4.debug(TAG, "isOverScroll is " + String.valueOf(isOverScroll));
        // On overscroll, control goes back to the pagers so an edge swipe can turn the page.
        if (isOverScroll) {
            disallowInterceptTouchEvent(false);
        }
        return isOverScroll;
    }

    @Override
    public void destroy() {
        if (hasDestroy) {
            return;
        }
        try {
            unregisterHybridViewLifeCycleCallback();
        } catch (Throwable e) {
        }
        // The observer was added with observeForever, so it has to be removed by hand or the
        // LiveData keeps a reference to it.
        if (null != mWebViewMetaDataLiveDataObserver && null != _metaDataMapLiveData) {
            //页面销毁时移除监听
            _metaDataMapLiveData.removeObserver(mWebViewMetaDataLiveDataObserver);
        }
        hasDestroy = true;
        // Only X_PAGE_UNIT, BOTTOM_NAVIGATION and TOP_TABS views send the XPage load report.
        if(webViewType.equals(WebViewType.X_PAGE_UNIT) || webViewType.equals(WebViewType.BOTTOM_NAVIGATION) || webViewType.equals(WebViewType.TOP_TABS)) {
            sendXPageTrack();
        }
        try {
            // Goes through this class's loadUrl, which skips the request log for about:blank but
            // still sets mCurrentUrl. After destroy, getUrl therefore returns "about:blank".
            loadUrl("about:blank");
        } catch (Throwable e) {
        }
        try {
            ViewGroup viewGroup = (ViewGroup) getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this);
            }
        } catch (Exception ignored) {
        }
        try {
            clearAnimation();
            removeAllViews();
        } catch (Throwable e) {
        }
        try {
            super.destroy();
        } catch (Exception ignored) {
        }
        try {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            cancelPendingInputEvents();
        } catch (Throwable e) {
        }
        // context is the inherited field. HybridDownloadListener checks it for null before using
        // it.
        context = null;
        mChildHelper = null;
        mHybridWebViewClient = null;
        mHybridViewCallback = null;
        try {
            // entryManager is an inherited field.
            entryManager = null;
        } catch (Throwable ignored) {
        }
        // Runs last and still uses the cached web view id.
        pageDestroyLog();
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (mChildHelper != null) {
            return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
        } else {
            return (super.dispatchNestedFling(velocityX, velocityY, consumed));
        }
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (mChildHelper != null) {
            return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
        } else {
            return (super.dispatchNestedPreFling(velocityX, velocityY));
        }
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (mChildHelper != null) {
            return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        } else {
            return (super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow));
        }
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (mChildHelper != null) {
            return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
        } else {
            return (super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow));
        }
    }

    @Override
    public void evaluateJavascript(String value, ValueCallback<String> resultCallback) {
        if (BLOCK_JS_CONTENT.equals(value)) {
            return;
        }
        super.evaluateJavascript(value, resultCallback);
    }

    @Override
    public void fireEvent(String type) {
        super.fireEvent(type);
        HybridRealTimeLogger.logFireEvent(getWebViewId(), type, "{}");
    }

    @Override
    public void fireEvent(String type, String msg) {
        super.fireEvent(type, msg);
        HybridRealTimeLogger.logFireEvent(getWebViewId(), type, msg);
    }

    @Override
    public View getCoreView() {
        return isDestroied() ? null : super.getCoreView();
    }

    /**
     * Returns the URL last requested for loading.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public String getHybridCurrentUrl() {
        return mCurrentUrl;
    }

    /**
     * Lazily created wrapper of the web view settings
     */
    private WebSettingsWrapper webSettingImpl = null;

    @Override
    public IHybridWebSettings getHybridWebSettings() {
        if (null == webSettingImpl) {
            webSettingImpl = new WebSettingsWrapper(getSettings());
        }
        return webSettingImpl;
    }

    public HybridWebViewClient getHybridWebViewClient() {
        return mHybridWebViewClient;
    }

    @Override
    public String getMetaData(String key) {
        if (mMetaDataMap == null) {
            return null;
        }
        return mMetaDataMap.get(key);
    }

    /**
     * Get page Track
     *
     * @return MetaDataLiveData
     */
    @SuppressWarnings("unused")
    public LiveData<Map<String, String>> getMetaDataLiveData() {
        if (_metaDataMapLiveData == null) {
            _metaDataMapLiveData = new MetaDataLiveData<>(mMetaDataMap);
        }
        return _metaDataMapLiveData;
    }

    @Override
    public int getProgress() {
        return (hasDestroy || !isLive()) ? 0 : super.getProgress();
    }

    /**
     * Returns the cached URL once the web view is destroyed.
     *
     * @return URL
     */
    @Override
    public String getUrl() {
        if (hasDestroy) {
            return mCurrentUrl;
        } else {
            return super.getUrl();
        }
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

    @Override
    public IWVWebView getWebView() {
        return this;
    }

    @Override
    public String getWebViewId() {
        if (TextUtils.isEmpty(mWebViewId)) {
            StringBuilder id = new StringBuilder();
            if (TextUtils.isEmpty(mCurrentUrl)) {
                id.append(mCurrentUrl);
            }
            id.append(System.currentTimeMillis()).append(Math.random());
            mWebViewId = String.valueOf(id.toString().hashCode());
        }
        return mWebViewId;
    }

    public WebViewType getWebViewType() {
        return webViewType;
    }

    public String getXPageUnitKey() {
        return xPageUnitKey;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        try {
            result = super.handleMessage(msg);
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public boolean hasNestedScrollingParent() {
        if (mChildHelper != null) {
            return mChildHelper.hasNestedScrollingParent();
        } else {
            return (super.hasNestedScrollingParent());
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        if (mChildHelper != null) {
            return mChildHelper.isNestedScrollingEnabled();
        } else {
            return (super.isNestedScrollingEnabled());
        }
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isOpenByThirdPartyPaymentUrl = false;

    @SuppressWarnings("unused")
    public boolean isOpenByThirdPartyPaymentUrl() {
        return isOpenByThirdPartyPaymentUrl;
    }

    public boolean isPreRender() {
        return mIsPreRender;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        preDealWith(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        preDealWith(url);
        mCurrentUrl = url;
        // Hosts flagged by MonkeyUrlFilter are replaced with a fixed home URL chosen by
        // isAccioApp.
        if (MonkeyUrlFilter.isMonkeyHost(url)) {
            if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                url = "https://app-home.example";
            } else {
                url = "https://mobile-home.example";
            }
        }
        loadRequestLog();
        if (isDisableHttpCache(url)) {
            disableHttpCache();
        }
        // hasInjectLinkJs is shared by both loadUrl overloads, so the click script is injected at
        // most once per view. On DOMContentLoaded it adds target=_blank to the href query of
        // clicked anchors whose target attribute is _blank, unless the query already has a target.
        if (!hasInjectLinkJs && isEnableTargetBlankFind(url)) {
            hasInjectLinkJs = true;
            injectJsEarly("window.addEventListener(\"DOMContentLoaded\",function(e){document.body.addEventListener(\"click\",function(){var target=event.target||event.srcElement;var target=target.closest(\"a\");if(target!=null){console.log(\"current click element is : \",target);var targetV=target.getAttribute(\"target\");console.log(\"current targetV is \"+targetV);if(targetV!==null&&targetV!==undefined&&targetV.toLocaleLowerCase()===\"_blank\"){var link=target.getAttribute(\"href\");if(link!==null&&link!==undefined&&link!==\"\"){var uri=new URL(link,document.baseURI);if(!uri.searchParams.has(\"target\")){uri.searchParams.append(\"target\",\"_blank\");target.setAttribute(\"href\",uri.toString())}}}}})});");
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    public void loadUrlForCookieWebView(String url) {
        // Loads directly on the inner mWebView, skipping host replacement, the cache check and
        // script injection, but still records and logs the URL.
        mCurrentUrl = url;
        loadRequestLog();
        if (!isDestroied()) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isEnableCornerDraw()) {
            Path path = new Path();
            path.setFillType(Path.FillType.WINDING);
            float[] rads = new float[]{radiusByPixel, radiusByPixel, radiusByPixel, radiusByPixel, 0f, 0f, 0f, 0f};
            path.addRoundRect(new RectF(0, getCoreView().getScrollY(), width, getCoreView().getScrollY() + height), rads, Path.Direction.CW);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onPause() {
        super.onPause();
        pagePauseLog();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPreRender = false;
        pageResumeLog();
    }

    /**
     * width and height are recorded only for dialog views, in onSizeChanged. They stay 0 until the
     * first size change that follows setRadius.
     */
    private int width;

    private int height;

    /**
     * Corner radius in dp, default 16; setRadius replaces it.
     */
    private int radiusByDp = 16;

    /**
     * This initializer runs after the superclass constructor, so the inherited context is already
     * set.
     */
    private float radiusByPixel = ViewUtils.dpToPx(context, radiusByDp);

    private boolean isDialogWebView = false;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isDialogWebView) {
            this.width = w;
            this.height = h;
            radiusByPixel = ViewUtils.dpToPx(context, radiusByDp);
            Logger4.debug(TAG, "width:" + this.width + ";height:" + this.height);
        }
    }

    @Override
    public void pause() {
        onPause();
    }

    /**
     * Records the URL the page now shows without loading it (a page client that redirected the
     * load says so, with the reason).
     */
    public void setCurrentUrl(String url, String reason) {
        mCurrentUrl = url;
    }

    /**
     * bridge passes information to the front end
     */
    @Override
    public void postNotificationToJS(String eventName, String param) {
        WVStandardEventCenter.postNotificationToJS(this, eventName, param);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        preDealWith(url);
        mCurrentUrl = url;
        super.postUrl(url, postData);
    }

    /**
     * recycle and redraw pause and resume only the inner web view, skip the page log events, and
     * swallow errors.
     */
    public void recycle() {
        if (mWebView != null) {
            try {
                mWebView.onPause();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    public void redraw() {
        if (mWebView != null) {
            try {
                mWebView.onResume();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    @Override
    public void resume() {
        onResume();
    }

    @Override
    public void setErrorView(View errorView) {
        getWvUIModel().o(errorView);
    }

    @Override
    public void setLoadingView(View loadingView) {
        getWvUIModel().p(loadingView);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        if (mChildHelper != null) {
            mChildHelper.setNestedScrollingEnabled(enabled);
        }
    }

    /**
     * Sets the load callback on the web view client
     *
     * @param listener Callback
     */
    @SuppressWarnings("unused")
    public void setOnWebViewLoadListener(HybridWebViewClient.OnWebViewLoadListener listener) {
        if (mHybridWebViewClient != null) {
            mHybridWebViewClient.setOnWebViewLoadListener(listener);
        }
    }

    @SuppressWarnings("unused")
    public void setOpenByThirdPartyPaymentUrl(boolean openByThirdPartyPaymentUrl) {
        this.isOpenByThirdPartyPaymentUrl = openByThirdPartyPaymentUrl;
    }

    public void setPreRender(boolean preRender) {
        mIsPreRender = preRender;
    }

    @Override
    public void setRadius(int value) {
        setBackgroundColor(Color.TRANSPARENT);
        isDialogWebView = true;
        radiusByDp = value;
        radiusByPixel = ViewUtils.dpToPx(context, value);
    }

    @SuppressWarnings("unused")
    public void setRequestLoginInterceptor(HybridWebViewClient.WebViewRequestLoginInterceptor interceptor) {
        if (mHybridWebViewClient != null) {
            mHybridWebViewClient.setLoginInterceptor(interceptor);
        }
    }

    @Override
    public void setScaleListener(OnWebViewScaleListener listener) {
        if (mHybridWebViewClient != null) {
            mHybridWebViewClient.setOnWebViewScaleListener(listener);
        }
    }

    @Override
    public void setSupportDownload(boolean isOpen) {
        super.setSupportDownload(isOpen);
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
    public void setWebViewLoadListener(OnWebViewLoadListener listener) {
        this.mWebViewLoadListener = listener;
        if (listener != null) {
            if (mWebViewMetaDataLiveDataObserver != null) {
                getMetaDataLiveData().removeObserver(mWebViewMetaDataLiveDataObserver);
            }
            mWebViewMetaDataLiveDataObserver = new Observer<Map<String, String>>() {
                @Override
                public void onChanged(Map<String, String> stringStringMap) {
                    if (stringStringMap == null) {
                        return;
                    }
                    String pageExposedVal = stringStringMap.get(Constants.PAGE_EXPOSED);
                    String pageFinishedVal = stringStringMap.get(Constants.PAGE_FINISHED);
                    boolean isExposed = "true".equals(pageExposedVal);
                    boolean isFinished = "1".equals(pageFinishedVal);
                    if (isExposed && isFinished) {
                        if (mWebViewLoadListener != null) {
                            mWebViewLoadListener.webViewLoad(true, 200);
                        }
                        getMetaDataLiveData().removeObserver(mWebViewMetaDataLiveDataObserver);
                    }
                }
            };
            getMetaDataLiveData().observeForever(mWebViewMetaDataLiveDataObserver);
        }
    }

    @SuppressWarnings("unused")
    public void setWebViewType(WebViewType webViewType) {
        this.webViewType = webViewType;
    }

    @SuppressWarnings("unused")
    public void setXPageUnitKey(String xPageUnitKey) {
        this.xPageUnitKey = xPageUnitKey;
    }

    @Override
    public boolean startNestedScroll(int axes) {
        if (mChildHelper != null) {
            return mChildHelper.startNestedScroll(axes);
        } else {
            return (super.startNestedScroll(axes));
        }
    }

    @Override
    public void stopNestedScroll() {
        if (mChildHelper != null) {
            mChildHelper.stopNestedScroll();
        }
    }

    public void superBaseWebViewLoad(String url) {
        // Bypasses this class's loadUrl processing: no host replacement, cache check, script
        // injection or request log. The URL is still recorded even when an empty URL or a non-live
        // view skips the load.
        mCurrentUrl = url;
        if (isLive() && !TextUtils.isEmpty(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void addMetaData(String key, String value) {
        if (mMetaDataMap == null) {
            mMetaDataMap = new HashMap<>();
        }
        if (_metaDataMapLiveData == null) {
            _metaDataMapLiveData = new MetaDataLiveData<>(mMetaDataMap);
        }
        mMetaDataMap.put(key, value);
        _metaDataMapLiveData.setValue(mMetaDataMap);
    }

    /**
     * load url start
     * When the url has the _wx_nocache query parameter, HTTP caching is disabled.
     */
    @Override
    public void loadUrl(String url) {
        preDealWith(url);
        mCurrentUrl = url;
        //替换url
        if (MonkeyUrlFilter.isMonkeyHost(url)) {
            if (SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                url = "https://app-home.example";
            } else {
                url = "https://mobile-home.example";
            }
        }
        if (null != url && !"about:blank".equals(url) && !url.startsWith("javascript:")) {
            loadRequestLog();
        }
        if (isDisableHttpCache(url)) {
            disableHttpCache();
        }
        if (!hasInjectLinkJs && isEnableTargetBlankFind(url)) {
            hasInjectLinkJs = true;
            injectJsEarly("window.addEventListener(\"DOMContentLoaded\",function(e){document.body.addEventListener(\"click\",function(){var target=event.target||event.srcElement;var target=target.closest(\"a\");if(target!=null){console.log(\"current click element is : \",target);var targetV=target.getAttribute(\"target\");console.log(\"current targetV is \"+targetV);if(targetV!==null&&targetV!==undefined&&targetV.toLocaleLowerCase()===\"_blank\"){var link=target.getAttribute(\"href\");if(link!==null&&link!==undefined&&link!==\"\"){var uri=new URL(link,document.baseURI);if(!uri.searchParams.has(\"target\")){uri.searchParams.append(\"target\",\"_blank\");target.setAttribute(\"href\",uri.toString())}}}}})});");
        }
        super.loadUrl(url);
    }

    /**
     * Set once the target-blank click script has been injected; never reset.
     */
    private boolean hasInjectLinkJs = false;

    /**
     * Metadata and report keys. PAGE_EXPOSED ("exposed") is read from the metadata, while
     * PAGE_EXPOSED_COL ("isExposed") is the measure name written to the report.
     */
    public interface Constants {
        String X_PAGE_ID = "XPageId";
        String X_PAGE_QUERY = "XPageQuery";
        String X_PAGE_SCENE = "Scene";
        String X_PAGE_POSITION = "Position";
        String X_PAGE_PAGE_ID_X = "PageIdx";
        String X_PAGE_PAGE_UNIT_ID = "PageId";
        String X_PAGE_PAGE_UNIT_QUERY = "PageQuery";
        String PAGE_LOADED = "isLoaded";
        String PAGE_EXPOSED_COL = "isExposed";
        String PAGE_FINISHED = "isFinished";
        String PAGE_EXPOSED = "exposed";
        String PAGE_STARTED = "isStarted";
        String PAGE_STATUS_CODE = "StatusCode";
        String PRE_RENDER_HAS_ILLEGAL_EXECUTION = "has_illegal_execution";
    }

    /**
     * Registered on the Application, so it receives events from every activity. Only
     * onActivityDestroyed acts, and only for the activity that hosts the view.
     */
    public static class HybridActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        public HybridWebView hostWebView;
        public Context hostContext;

        public HybridActivityLifecycleCallbacks(Context ctx, HybridWebView webView) {
            this.hostContext = ctx;
            this.hostWebView = webView;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            try {
                // Compares by identity with the host activity. Both references are cleared
                // afterwards so the application-wide callback no longer holds the view or the
                // activity.
                if (hostContext == activity) {
                    if (null != hostWebView) {
                        hostWebView.destroy();
                    }
                    hostWebView = null;
                    hostContext = null;
                }
            } catch (Throwable throwable) {
                // ignore
            }
        }
    }

    public class HybridDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if (!TextUtils.isEmpty(url)) {
                // URLs longer than 5 * 60 * 1024 = 307,200 characters are ignored, as are data:
                // URLs below.
                if (url.length() > 5 * 60 * 1024) {
                    return;
                }
                if (!url.startsWith("data:") && HybridWebView.this.supportDownload) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is set because the stored context need not be an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        if (HybridWebView.this.context != null) {
                            HybridWebView.this.context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        // If no activity can handle the URL, a severerror toast is shown. Errors
                        // while showing the toast are swallowed.
                        if (HybridWebView.this.context != null) {
                            try {
                                ToastHelper.showToast(HybridWebView.this.context, HybridWebView.this.context.getString(R.string.severerror), 1);
                            } catch (Exception exception) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }
}
