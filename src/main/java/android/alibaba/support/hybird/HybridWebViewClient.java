/*
 * Extends the WindVane UC WebView client to route navigations, intercept resource loads and report
 * page lifecycle events for hybrid web views. shouldOverrideUrlLoading runs a chain of handlers
 * (dial links, monkey-test hosts, registered interceptors, the facade, URL handlers, the login
 * interceptor, domain forwarding), and the first one that claims the URL ends the navigation.
 * Otherwise it records whether the JS bridge should be on, and onLoadResource applies that once a
 * resource other than the page started in onPageStarted loads. The two shouldInterceptRequest
 * overloads time the cache read for the first main document and for alicdn script and style files,
 * and the URL overload can serve a cached SSR page snapshot. Page start, finish and error
 * callbacks write metadata on the view, send real-time log events and report load alarms.
 */
package android.alibaba.support.hybird;

import android.alibaba.support.hybird.ssrpage.base.SSRPageIndex;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshot;
import android.alibaba.support.hybird.ssrpage.base.SSRPageSnapshotStatus;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.alibaba.support.hybird.ssrpage.base.util.SSRPageUtil;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.alibaba.track.base.statistic.AlarmObject;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.taobao.windvane.extra.uc.WVUCWebViewClient;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.callback.OnWebViewScaleListener;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.intl.hybrid.hybridreallog.WindVaneLogModel;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.uc.webview.export.SslErrorHandler;
import com.uc.webview.export.WebResourceRequest;
import com.uc.webview.export.WebResourceResponse;
import com.uc.webview.export.WebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.PageIndexManager;
import unnamed.RequestParamsBuilder;
import unnamed.AlarmReporter;
import unnamed.SSRPageMonitorReporter;
import unnamed.SSRPageSnapshotCache;
import unnamed.SSRPageSnapshotRecord;
import unnamed.UcWebViewConfig;
import unnamed.ContextResolver;
import unnamed.DomainWhiteListManager;
import unnamed.HybridRealTimeLogger;
import unnamed.UrlParamRemover;
import unnamed.MonkeyUrlFilter;
import unnamed.WebViewUtils;
import unnamed.HybridUrlHandlerManager;
import unnamed.HybridLog;
import unnamed.WebUrlUtils;
import unnamed.CacheStatistics;

/**
 * Its public fields carry navigation state from one callback to the next, so they are read and
 * written across onPageStarted, shouldOverrideUrlLoading, onLoadResource and both intercept
 * methods.
 */
public class HybridWebViewClient extends WVUCWebViewClient {
    public static final String TAG = "HybridWebViewClient";

    /**
     * Script injected after page finish: on any click in the body it finds the closest anchor, and
     * if that anchor's target attribute is _blank (any case) and its href is non-empty, it
     * resolves the href against the document base URI and appends target=_blank to the query
     * unless a target parameter is already there, which shouldOverrideUrlLoading later detects and
     * strips.
     */
    private static final String AUTO_UPDATE_LINK_TARGET_JS = "(function(e){document.body.addEventListener(\"click\",function(){var target=event.target||event.srcElement;var target=target.closest(\"a\");if(target!=null){console.log(\"current click element is : \",target);var targetV=target.getAttribute(\"target\");console.log(\"current targetV is \"+targetV);if(targetV!==null&&targetV!==undefined&&targetV.toLocaleLowerCase()===\"_blank\"){var link=target.getAttribute(\"href\");if(link!==null&&link!==undefined&&link!==\"\"){var uri=new URL(link,document.baseURI);if(!uri.searchParams.has(\"target\")){uri.searchParams.append(\"target\",\"_blank\");target.setAttribute(\"href\",uri.toString())}}}}})})()";

    /**
     * Checked after the registered interceptors, the facade and the URL handler manager; when null
     * the check is skipped.
     */
    public WebViewRequestLoginInterceptor loginInterceptor = null;
    /**
     * shouldOverrideUrlLoading notifies the listener found on the client that the HybridWebView
     * reports, not this field directly.
     */
    public OnWebViewLoadListener loadListener;
    /**
     * Custom navigation interceptors; as a HashSet it drops duplicates and runs them in no defined
     * order, and the first one returning true stops the navigation.
     */
    public Set<IHybridWebViewBase.Interceptor> interceptors = new HashSet<>();
    /**
     * Receives scale changes from onScaleChanged; null means nobody is told.
     */
    public OnWebViewScaleListener scaleListener;

    public interface OnWebViewLoadListener {
        void onOverrideUrlLoading(String url);
    }

    public interface WebViewRequestLoginInterceptor {
        boolean handleRequestLoginOnOverrideUrlLoading(String url);
    }

    /**
     * When true, both shouldInterceptRequest overloads return null instead of a response, although
     * the request-based overload still lets HybridFacade answer first.
     */
    public boolean disabled = false;

    public HybridWebViewClient(Context context) {
        super(context);
    }

    /**
     * Bridge state to apply after the next navigation; set by shouldOverrideUrlLoading from
     * isJsBridgeEnabledUrl and reset to false by onLoadResource once used.
     */
    public boolean jsBridgeEnabledAfterLoad = false;
    /**
     * True while a bridge state waits to be applied by onLoadResource; shouldOverrideUrlLoading
     * leaves it false for data:text/html navigations.
     */
    public boolean jsBridgePending = false;
    /**
     * URL of the page last started, set in onPageStarted; onLoadResource applies pending bridge
     * state only for a resource whose URL differs from it, ignoring case.
     */
    public String currentUrl = "";
    /**
     * Set once the first main document has been timed; nothing in this class clears it, so later
     * main-document matches are treated as ordinary resources.
     */
    public boolean mainDocHandled = false;

    /**
     * Activity是否已经销毁了
     */
    @SuppressLint("NewApi")
    private boolean isActivityGone() {
        // Returns true when no context resolves or the activity is destroyed or finishing; a
        // context that is not an Activity counts as still alive.
        Context context = getContext();
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isDestroyed() || activity.isFinishing();
        }
        return false;
    }

    /**
     * Opens the dialer for URLs starting with tel: (case-sensitive). Any other scheme, a null
     * argument, or no activity able to handle ACTION_DIAL gives false, so navigation continues
     * down the chain.
     */
    public static boolean handleTelUrl(Context context, String url) {
        if (context == null || url == null) {
            return false;
        }

        Intent intent = null;
        if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
        }

        if (intent == null) {
            return false;
        }

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Adding the same interceptor twice has no effect because the set keeps one copy.
     */
    public void addInterceptor(IHybridWebViewBase.Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public final AlarmObject createLoadAlarm(String url) {
        AlarmObject alarmObject = new AlarmObject();
        alarmObject.module = "ASApp";// moduleName
        alarmObject.monitorPoint = "Container";// monitorPoint

        Map<String, String> detailMap = new HashMap<>();
        detailMap.put("type", "h5");
        detailMap.put("subType", "load");
        detailMap.put("url", url);

        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception ex) {
            // ignore parse exception
        }

        // An empty resId is written only when parsing yields no Uri.
        if (uri == null) {
            detailMap.put("resId", "");
        } else {
            detailMap.put("resId", uri.getHost() + uri.getPath());
        }
        alarmObject.arg = JSON.toJSONString(detailMap);
        return alarmObject;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Resolves the context held by the superclass through ContextResolver; every handler call in
     * shouldOverrideUrlLoading receives this value.
     */
    public Context getContext() {
        return ContextResolver.resolve(mContext.get());
    }

    /**
     * Returns a cached SSR snapshot to stand in for the main document, or null to let the normal
     * load go on. It gives up early, without reporting, when snapshots are disabled by config, the
     * URL has no host, or the host is not on the SSR white list.
     */
    public final WebResourceResponse interceptSsrPage(String url) {
        String host = null;
        if (UcWebViewConfig.getInstance().isDisableSsrPageSnapshot()) {
            //如果禁止，直接返回null
            SSRPageLogUtil.d(TAG, "SSRPage Snapshot is disabled");
            return null;
        }

        try {
            host = Uri.parse(url).getHost();
        } catch (Exception ex) {
            // ignore parse exception
        }

        if (TextUtils.isEmpty(host)) {
            SSRPageLogUtil.d(TAG, "current host is null");
            return null;
        }

        if (!UcWebViewConfig.getInstance().isInSsrWhiteList(host)) {
            SSRPageLogUtil.d(TAG, "current host in not in ssrpage white list");
            return null;
        }

        SSRPageLogUtil.d(TAG, "real request call intercepted:" + url);

        // Without a page index there is no snapshot to look up and nothing is reported.
        SSRPageIndex pageIndex = PageIndexManager.getInstance().getPageIndex(url);

        if (pageIndex != null) {
            SSRPageLogUtil.d(TAG, "have SSRPageIndex");

            SSRPageSnapshotRecord snapshotRecord = SSRPageSnapshotRecord.createFromUrl(url);
            SSRPageLogUtil.d(TAG, "accept SSRSnapshot");

            // The status is stored on the record before branching so every report below carries
            // it.
            SSRPageSnapshotStatus snapshotStatus = SSRPageUtil.getSnapshotStatus(pageIndex);
            snapshotRecord.status = snapshotStatus;

            if (snapshotStatus.equals(SSRPageSnapshotStatus.VALID)) {
                SSRPageSnapshot snapshot = SSRPageSnapshotCache.getInstance().getSnapshot(pageIndex);

                // A VALID status whose cache lookup returns null falls through to null without a
                // report.
                if (snapshot != null) {
                    SSRPageLogUtil.d(TAG, "have valid SSRSnapshot");

                    // The body is encoded as UTF-8 to match the charset declared on the response
                    // built below.
                    byte[] data = snapshot.getResponseBody().getBytes(Charset.forName("utf-8"));
                    Map<String, java.util.List<String>> headers = snapshot.getResponseHeaders();
                    Map<String, String> responseHeaders = new HashMap<>();
                    // Multi-valued headers collapse to one comma-joined value, e.g. Vary with
                    // values Accept and Cookie becomes Accept,Cookie.
                    for (Map.Entry<String, java.util.List<String>> entry : headers.entrySet()) {
                        responseHeaders.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                    }

                    // the cached page is served in place of the network
                    SSRPageMonitorReporter.reportSnapshot(snapshotRecord);
                    return new WebResourceResponse("text/html", "utf-8", 200, "OK", responseHeaders, new ByteArrayInputStream(data));
                }
            } else {

                if (snapshotStatus.equals(SSRPageSnapshotStatus.EXISTING_BUT_EXPIRED)) {
                    SSRPageLogUtil.d(TAG, "have invalid SSRSnapshot");
                } else if (snapshotStatus.equals(SSRPageSnapshotStatus.HAVE_SSR_PAGE_INDEX)) {
                    SSRPageLogUtil.d(TAG, "have no SSRSnapshot");
                }

                // Expired snapshots, index-only entries and any other non-valid status are
                // reported but not served, so the caller falls back to the normal load.
                SSRPageMonitorReporter.reportSnapshot(snapshotRecord);
            }
        }

        return null;
    }

    /**
     * Returns an empty string for a null request or URL, so isAlicdnJsOrCss on it gives false.
     */
    public final String getRequestUrl(WebResourceRequest webResourceRequest) {
        if (webResourceRequest != null && webResourceRequest.getUrl() != null) {
            return webResourceRequest.getUrl().toString();
        }
        return "";
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * A non-empty URL yields whatever WebUrlUtils.isBlockedUrl returns for it; null or empty gives
     * false.
     */
    public final boolean isJsBridgeEnabledUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            return WebUrlUtils.isBlockedUrl(url);
        }
        return false;
    }

    /**
     * Delegates to isMainDocUrl with the request URL; a null request or URL is never a main
     * document.
     */
    public final boolean isMainDocRequest(WebView view, WebResourceRequest webResourceRequest) {
        HybridLog.trace(TAG, "isMainDoc Process");
        if (webResourceRequest != null && webResourceRequest.getUrl() != null) {
            return isMainDocUrl(view, webResourceRequest.getUrl().toString());
        }
        return false;
    }

    public final boolean isMainDocUrl(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!(view instanceof HybridWebView)) {
            return false;
        }
        String currentUrl = ((HybridWebView) view).getHybridCurrentUrl();
        if (!TextUtils.isEmpty(currentUrl)) {
            return currentUrl.equalsIgnoreCase(url);
        } else if (url.indexOf(".html") != -1 || url.indexOf(".htm") != -1) {
            return true;
        }
        return false;
    }

    /**
     * Plain substring checks, so any URL containing .alicdn.com and .js or .css anywhere, query
     * included, counts.
     */
    public final boolean isAlicdnJsOrCss(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.indexOf(".alicdn.com") != -1 && (url.indexOf(".js") != -1 || url.indexOf(".css") != -1);
    }

    public void setOnWebViewLoadListener(OnWebViewLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setLoginInterceptor(WebViewRequestLoginInterceptor interceptor) {
        this.loginInterceptor = interceptor;
    }

    /**
     * Applies the bridge state decided in shouldOverrideUrlLoading on the first resource of the
     * new page, i.e. one whose URL is not the started page and does not contain lockon-wap-inject;
     * the flags are cleared so it runs once per navigation.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        if (url.contains("lockon-wap-inject")) {
            // injected resources leave the JS bridge state untouched

        } else if (!url.equalsIgnoreCase(currentUrl)) {
            // apply the JS bridge state decided in shouldOverrideUrlLoading
            if (jsBridgePending) {
                WVJsBridge.getInstance().setEnabled(jsBridgeEnabledAfterLoad);
                jsBridgePending = false;
                jsBridgeEnabledAfterLoad = false;
            }
        }
    }

    /**
     * Reports a successful load alarm, marks the view finished, and for core types other than 3
     * injects the link-target script on matching pages.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Alarm failures are swallowed so they cannot stop the metadata and script steps that
        // follow.
        try {
            AlarmObject loadAlarm = createLoadAlarm(url);
            loadAlarm.success = true;
            AlarmReporter.report(loadAlarm);
        } catch (Exception ex) {
            // ignore
        }

        // 上报页面结束
        if (view instanceof IHybridWebViewBase) {
            IHybridWebViewBase hybridWebViewBase = (IHybridWebViewBase) view;
            hybridWebViewBase.addMetaData("isFinished", "1");
            HybridRealTimeLogger.logEvent(WindVaneLogModel.EVENT_FINISH_LOAD, hybridWebViewBase.getWebViewId(), url);
        }

        // The script runs only when the core type is not 3, isBlockedUrl is true and
        // isWhitelistedUrl is false for the finished URL.
        if (view.getCurrentViewCoreType() != 3 && WebUrlUtils.isBlockedUrl(url) && !WebUrlUtils.isWhitelistedUrl(url)) {
            view.evaluateJavascript(AUTO_UPDATE_LINK_TARGET_JS, null);
            HybridLog.info(TAG, "AUTO_UPDATE_LINK_TARGET_JS For SystemWebView");
        }
    }

    /**
     * Records the started URL that onLoadResource compares against, then tags the view and logs
     * the start event with a status code.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        currentUrl = url;

        // 上报页面开始时间
        if (view instanceof IHybridWebViewBase) {
            IHybridWebViewBase hybridWebViewBase = (IHybridWebViewBase) view;
            hybridWebViewBase.addMetaData("isStarted", "1");

            // The first matching check wins: isBlockedUrl gives 8, else isSecureHostUrl gives 10,
            // else isExternalUrl gives 2, otherwise the value stays 1.
            int pageSSLStatus = 1;
            if (WebUrlUtils.isBlockedUrl(url)) {
                pageSSLStatus = 8;
            } else if (WebUrlUtils.isSecureHostUrl(url)) {
                pageSSLStatus = 10;
            } else if (WebUrlUtils.isExternalUrl(url)) {
                pageSSLStatus = 2;
            }
            HybridRealTimeLogger.logEventWithType(WindVaneLogModel.EVENT_START_LOAD, hybridWebViewBase.getWebViewId(), url, pageSSLStatus);
        }
    }

    /**
     * Logs the error, reports a failed load alarm with the code and description, and stores the
     * code on the view.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        HybridLog.info(TAG, "onReceivedError-" + System.currentTimeMillis() + ": " + errorCode + ", " + description + ", " + failingUrl);

        try {
            AlarmObject loadAlarm = createLoadAlarm(failingUrl);
            loadAlarm.success = false;
            loadAlarm.errorCode = String.valueOf(errorCode);
            loadAlarm.errorMsg = description;
            AlarmReporter.report(loadAlarm);
        } catch (Exception ex) {
            // ignore
        }
        // The StatusCode metadata holds the WebView error code here, while onReceivedHttpError
        // stores the HTTP status under the same key.
        if (view instanceof IHybridWebViewBase) {
            IHybridWebViewBase hybridWebViewBase = (IHybridWebViewBase) view;
            hybridWebViewBase.addMetaData("StatusCode", String.valueOf(errorCode));
        }
    }

    /**
     * Subresource HTTP errors are ignored; a main-frame error stores the status code and logs a
     * page-empty event.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        // only main frame http errors are recorded
        if (!request.isForMainFrame()) {
            return;
        }

        if (view instanceof IHybridWebViewBase) {
            IHybridWebViewBase hybridWebViewBase = (IHybridWebViewBase) view;
            hybridWebViewBase.addMetaData("StatusCode", String.valueOf(errorResponse.getStatusCode()));
            HybridRealTimeLogger.logEvent(WindVaneLogModel.EVENT_PAGE_EMPTY, hybridWebViewBase.getWebViewId(), request.getUrl().toString());
        }
    }

    /**
     * Debug and https-hook runtimes proceed past the certificate error; every other runtime leaves
     * the decision to the superclass.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // debug builds and https hook mode accept the certificate
        if (SourcingBase.getInstance().getRuntimeContext().isDebug() || SourcingBase.getInstance().getRuntimeContext().isHttpsHook()) {
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }

        // The tracking event is sent whichever branch ran.
        TrackMap trackMap = new TrackMap();
        trackMap.put("error", error.toString());
        MonitorTrackInterface.getInstance().sendCustomEvent("onReceivedSslError", trackMap);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);

        // Read once into a local so the null check and the call use the same reference.
        OnWebViewScaleListener scaleListener = this.scaleListener;
        if (scaleListener != null) {
            scaleListener.onScaleChanged(WebViewUtils.asHybridWebViewBase(view), oldScale, newScale);
        }
    }

    public void setOnWebViewScaleListener(OnWebViewScaleListener listener) {
        this.scaleListener = listener;
    }

    /**
     * Returns null, so no replacement response is produced; this form can be overridden while the
     * URL form below is final.
     */
    public WebResourceResponse shouldInterceptHybridRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    public final WebResourceResponse shouldInterceptHybridUrl(WebView view, String url) {
        return null;
    }

    /**
     * Request-based intercept: only core type 3 classifies and times requests here, while the URL
     * overload handles the other core types.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // HybridFacade gets the first chance, even when disabled is true.
        WebResourceResponse response = HybridFacade.getInstance().interceptResourceRequest(view, request);
        if (response != null) {
            return response;
        }

        if (disabled) {
            return null;
        }
        String url;

        if (WebView.getCoreType() == 3 && view instanceof IHybridWebViewBase) {
            HybridRealTimeLogger.logResourceRequest((IHybridWebViewBase) view, request);
        }

        boolean isUCMainDoc = false;
        boolean isUCAlicdnJsCss = false;
        // For core type 3, the first request that isMainDocRequest accepts sets mainDocHandled and
        // is timed as the main document; every later request is timed only when it is an alicdn js
        // or css URL.
        if (WebView.getCoreType() == 3) {
            if (mainDocHandled || !isMainDocRequest(view, request)) {
                isUCAlicdnJsCss = isAlicdnJsOrCss(getRequestUrl(request));
            } else {
                mainDocHandled = true;
                isUCMainDoc = true;
            }
        }

        if (isUCMainDoc || isUCAlicdnJsCss) {
            // elapsedRealtime is monotonic, so the measured duration is unaffected by wall-clock
            // changes.
            long startTime = SystemClock.elapsedRealtime();
            WebResourceResponse fullResponse = super.shouldInterceptRequest(view, request);
            long endTime = SystemClock.elapsedRealtime();
            long duration = endTime - startTime;
            url = request.getUrl().toString();
            HybridLog.trace(TAG, url);

            if (isUCMainDoc) {
                HybridLog.trace(TAG, "shouldInterceptRequest(API Level 21):Judge Doc Read Cache Here");
                // A hit needs both a response and a data stream; the cost is recorded only on a
                // hit.
                if (fullResponse != null && fullResponse.getData() != null) {
                    CacheStatistics.setMainDocCacheHit(true);
                    CacheStatistics.setMainDocCacheCost(duration);
                    HybridLog.trace(TAG, "shouldInterceptRequest(API Level 21):Main Doc Read Cache Success:" + String.valueOf(duration));
                } else {
                    CacheStatistics.setMainDocCacheHit(false);
                    HybridLog.trace(TAG, "shouldInterceptRequest(API Level 21):Main Doc Read Cache Fail");
                }
                return fullResponse;
            }

            if (isUCAlicdnJsCss) {
                HybridLog.trace(TAG, "shouldInterceptRequest(API Level 21):Judge Main Js/Css Read Cache Here");
                if (fullResponse != null && fullResponse.getData() != null) {
                    CacheStatistics.recordResourceCacheCost(url, duration);
                    HybridLog.trace(TAG, "shouldInterceptRequest(API Level 21):Main Js/Css Read Cache Success:" + String.valueOf(duration));
                } else {
                    // A miss is recorded with cost -1 instead of the measured duration.
                    CacheStatistics.recordResourceCacheCost(url, -1L);
                    HybridLog.trace(TAG, "shouldInterceptRequest(API Level 21):Main Js/Css Read Cache Fail");
                }
                return fullResponse;
            }
        }

        // Requests that were neither the main document nor alicdn js or css go to the superclass
        // untimed.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Navigation chain: each step that claims the URL returns true and ends it, in the order strip
     * target, dial, monkey host, interceptors, facade, URL handlers, login, forwarding. Unclaimed
     * URLs set the pending bridge state and either reload with common headers or go to the
     * superclass.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!TextUtils.isEmpty(url)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "override loading:" + url);
        } else {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "override loading empty url");
        }
        // remove 'target' query from url
        boolean useTargetBlank = false;
        // A target=_blank marker, such as the one added by the injected link script, is removed
        // from the URL and passed on as useTargetBlank to the URL handler manager.
        if (url.contains("target=_blank")) {
            useTargetBlank = true;
            url = UrlParamRemover.removeParam(url, "target");
        }

        if (handleTelUrl(getContext(), url)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "handleSystemSchemaUrl success");
            return true;
        }

        if (MonkeyUrlFilter.isMonkeyHost(url)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "isForbiddenForMonkeyTest");
            return true;
        }

        // Null entries are skipped, and the first interceptor returning true ends the chain.
        if (interceptors != null) {
            for (IHybridWebViewBase.Interceptor interceptor : interceptors) {
                if (interceptor == null) {
                    continue;
                }

                boolean blocked = interceptor.intercept(getContext(), WebViewUtils.asHybridWebViewBase(view), url);

                if (blocked) {
                    HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "custom interceptor success");
                    return true;
                }

            }
        }

        if (HybridFacade.getInstance().shouldInterceptUrl(getContext(), url)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "global interceptor success");
            return true;
        }

        if (HybridUrlHandlerManager.getInstance().handleUrl(getContext(), url, useTargetBlank)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "hybrid url handler success");
            return true;
        }

        if (loginInterceptor != null) {
            boolean handleLogin = loginInterceptor.handleRequestLoginOnOverrideUrlLoading(url);
            if (handleLogin) {
                HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "loginInterceptor success");
                return true;
            }
        }

        // The load listener is told about the URL before forwarding, so it hears of every
        // navigation that got past the handlers.
        boolean isHybridSampleWebView = view instanceof HybridWebView;

        if (isHybridSampleWebView) {
            final HybridWebViewClient client = ((HybridWebView) view).getHybridWebViewClient();
            if (client != null && client.loadListener != null) {
                client.loadListener.onOverrideUrlLoading(url);
            }
        }
        // Any Throwable from the mapping lookup leaves forwardUrl null, so the URL is not
        // forwarded.
        String forwardUrl = null;
        try {
            forwardUrl = DomainWhiteListManager.getInstance().getMappedDomain(url);
        } catch (Throwable throwable) { /**/}

        // Common request parameters built as headers; used for forwarded loads and the final
        // header reload on core types other than 3.
        Map<String, String> headerMap = RequestParamsBuilder.addCommonParams(null);
        // A mapped domain replaces the navigation: the view's current URL is updated first, then
        // the forward URL is loaded and a forward event is tracked.
        if (!TextUtils.isEmpty(forwardUrl)) {
            if (isHybridSampleWebView) {
                ((HybridWebView) view).setCurrentUrl(forwardUrl, "shouldOverrideUrlLoading");
            }
            // Only core types other than 3 load the forward URL with the common headers.
            if (view.getCurrentViewCoreType() != 3) {
                view.loadUrl(forwardUrl, headerMap);
            } else {
                view.loadUrl(forwardUrl);
            }

            try {
                TrackMap trackMap = new TrackMap();
                trackMap.put("originURL", url);
                trackMap.put("forwardURL", forwardUrl);
                MonitorTrackInterface.getInstance().sendCustomEvent("forbiddenH5ForwardEvent", trackMap);
            } catch (Throwable ignored) {/**/}
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "forwordAddress success");
            return true;
        }

        // Marks a bridge update as pending, except for data:text/html URLs.
        jsBridgePending = true;
        if (url.startsWith("data:text/html")) {
            // data urls do not change the JS bridge state
            jsBridgePending = false;
        }

        // The chosen value takes effect only when onLoadResource later sees a resource differing
        // from the started page.
        if (isJsBridgeEnabledUrl(url)) {
            jsBridgeEnabledAfterLoad = true;
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "isEnableJsBridgeAfterOverrideUrlloading is true");
        } else {
            jsBridgeEnabledAfterLoad = false;
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "isEnableJsBridgeAfterOverrideUrlloading is false");
            // The security warning is shown only for a HybridWebView outside the Accio app that
            // was not opened by a third-party payment URL and whose URL isUntrustedUrl accepts.
            HybridWebView hybridWebView = WebViewUtils.asHybridWebView(view);
            if (hybridWebView != null
                && !SourcingBase.getInstance().getRuntimeContext().isAccioApp()
                && !hybridWebView.isOpenByThirdPartyPaymentUrl()
                && WebUrlUtils.isUntrustedUrl(url)) {
                WebUrlUtils.showUrlSecurityWarning(getContext(), url);
            }
        }
        HybridLog.info(TAG, "shouldOverrideUrlLoading: " + url);
        HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "shouldOverrideUrlLoading until last");
        // For core types other than 3, a URL that isBlockedUrl accepts and isExternalUrl rejects
        // is reloaded by this client with the common headers and reported as handled.
        if (view.getCurrentViewCoreType() != 3 && WebUrlUtils.isBlockedUrl(url) && !WebUrlUtils.isExternalUrl(url)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "shouldOverrideUrlLoading loadurl with headers");
            view.loadUrl(url, headerMap);
            return true;
        } else {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "shouldOverrideUrlLoading default");
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * URL-based intercept: only core types other than 3 are classified and timed here, mirroring
     * the request overload, with an SSR snapshot tried first for the main document.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        try {
            if (disabled) {
                return null;
            }
            // Resource URLs are logged only for core types other than 3.
            if (WebView.getCoreType() != 3 && view instanceof IHybridWebViewBase) {
                HybridRealTimeLogger.logResourceUrl((IHybridWebViewBase) view, url);
            }
            boolean isUCMainDoc = false;
            boolean isUCAlicdnJsCss = false;
            if (WebView.getCoreType() != 3) {
                if (mainDocHandled || !isMainDocUrl(view, url)) {
                    isUCAlicdnJsCss = isAlicdnJsOrCss(url);
                } else {
                    mainDocHandled = true;
                    isUCMainDoc = true;
                }
            }
            if (isUCMainDoc || isUCAlicdnJsCss) {
                long startTime = SystemClock.elapsedRealtime();
                WebResourceResponse response = null;
                // The SSR snapshot is tried only for the main document inside the Accio app; the
                // timing includes the snapshot lookup.
                if (isUCMainDoc && SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
                    // 处理SSRPage返回的情况
                    response = interceptSsrPage(url);
                }

                // A null from interceptSsrPage, or any request that skipped it, falls back to the
                // superclass response.
                if (response == null) {
                    // 其他情况还是走原始逻辑
                    response = super.shouldInterceptRequest(view, url);
                }
                long endTime = SystemClock.elapsedRealtime();
                long duration = endTime - startTime;

                HybridLog.trace(TAG, url);

                if (isUCMainDoc) {
                    HybridLog.trace(TAG, "shouldInterceptRequest(API Level 11):Judge Doc Read Cache Here");
                    if (response != null && response.getData() != null) {
                        CacheStatistics.setMainDocCacheHit(true);
                        CacheStatistics.setMainDocCacheCost(duration);
                        HybridLog.trace(TAG, "shouldInterceptRequest(API Level 11):Main Doc Read Cache Success:" + String.valueOf(duration));
                    } else {
                        CacheStatistics.setMainDocCacheHit(false);
                        HybridLog.trace(TAG, "shouldInterceptRequest(API Level 11):Main Doc Read Cache Fail");
                    }
                    return response;
                }
                if (isUCAlicdnJsCss) {
                    HybridLog.trace(TAG, "shouldInterceptRequest(API Level 11):Judge Main Js/Css Read Cache Here");
                    if (response != null && response.getData() != null) {
                        CacheStatistics.recordResourceCacheCost(url, duration);
                        HybridLog.trace(TAG, "shouldInterceptRequest(API Level 11):Main Js/Css Read Cache Success:" + String.valueOf(duration));
                    } else {
                        CacheStatistics.recordResourceCacheCost(url, -1L);
                        HybridLog.trace(TAG, "shouldInterceptRequest(API Level 11):Main Js/Css Read Cache Fail");
                    }
                    return response;
                }
            }
            return super.shouldInterceptRequest(view, url);
        } catch (ClassCastException e) {
            return null;
        }

    }

}
