/*
 * Turns web view activity into calls to HybridRealTimeLog. Each line is keyed by a web view id,
 * and structured lines also carry a title, a category, an event, a data map and the current time.
 * Bridge calls and their answers are keyed through webViewIdOf, which falls back to the page URL.
 * Resource requests go out at Debug level. Other structured lines go out at Info level, except a
 * bridge answer that is not "HY_SUCCESS", which goes out at Error level.
 */
package unnamed;

import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.IWVWebView;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.uc.webview.export.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes what a web view does to the real-time log: plain lines (traced by a tag or by the web
 * view's id), life-cycle events, JS bridge calls and their answers, JS events fired into the page,
 * and resource requests.
 */
public class HybridRealTimeLogger {

    /**
     * log, logByTag and logByWebViewId pass straight through. They differ only in what the second
     * argument is meant to hold.
     */
    public static void log(HybridRealTimeLogLevel level, String tag, String msg) {
        HybridRealTimeLog.log(level, tag, msg);
    }

    public static void logByTag(HybridRealTimeLogLevel level, String tag, String msg) {
        HybridRealTimeLog.log(level, tag, msg);
    }

    /**
     * The web view id takes the tag's place, so all lines for one view can be found under that id.
     */
    public static void logByWebViewId(HybridRealTimeLogLevel level, String webViewId, String msg) {
        HybridRealTimeLog.log(level, webViewId, msg);
    }

    public static void logEvent(String event, String webViewId) {
        logEvent(event, webViewId, null);
    }

    /**
     * When url is null, the URL key is left out of the data rather than stored as null.
     */
    public static void logEvent(String event, String webViewId, String url) {
        Map<String, Object> data = new HashMap<>();
        if (url != null) {
            data.put(LogConstants.URL_KEY, url);
        }
        // Here the event string is both the title and the fifth argument, and EVENT_NAME takes the
        // category position. The bridge and JS-event methods pass a real category there instead.
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, webViewId, event, LogConstants.EVENT_NAME, event, data,
                System.currentTimeMillis());
    }

    /**
     * type is a number the caller attaches to the event (the page's SSL status on start-load).
     */
    public static void logEventWithType(String event, String webViewId, String url, int type) {
        // Unlike logEvent, the URL key is put even when url is null. type is stored as an Integer.
        Map<String, Object> data = new HashMap<>();
        data.put(LogConstants.URL_KEY, url);
        data.put("type", type);
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, webViewId, event, LogConstants.EVENT_NAME, event, data,
                System.currentTimeMillis());
    }

    /**
     * Page life-cycle events are written in exactly the same shape as logEvent with a URL.
     */
    public static void logPageEvent(String event, String webViewId, String url) {
        logEvent(event, webViewId, url);
    }

    /**
     * The title is the JS event's name, so lines for one event group together across views.
     */
    public static void logFireEvent(String webViewId, String eventName, String params) {
        Map<String, Object> data = new HashMap<>();
        data.put(LogConstants.NAME_KEY, eventName);
        data.put(LogConstants.PARAMS_KEY, params);
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, webViewId, eventName, LogConstants.JS_EVENT_CATEGORY,
                LogConstants.EVENT_NAME, data, System.currentTimeMillis());
    }

    public static void logRequest(WVCallBackContext context, String plugin, String action, String params) {
        Map<String, Object> data = new HashMap<>();
        // A call to plugin "ui" with action "toast" is named "ui.toast", both in the data and as
        // the title.
        data.put(LogConstants.NAME_KEY, plugin + "." + action);
        data.put(LogConstants.PARAMS_KEY, params);
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Info, webViewIdOf(context), plugin + "." + action,
                LogConstants.BRIDGE_CATEGORY, LogConstants.INVOKE_EVENT, data, System.currentTimeMillis());
    }

    /**
     * status is "HY_SUCCESS" for an answered call; anything else is logged as an error.
     */
    public static void logResponse(WVCallBackContext context, String plugin, String action, Object result, String status) {
        Map<String, Object> data = new HashMap<>();
        data.put(LogConstants.NAME_KEY, plugin + "." + action);
        data.put(LogConstants.STATUS_KEY, status);
        data.put(LogConstants.RESULT_KEY, result);
        // The status comparison is done on the literal, so a null status is safe and is logged at
        // Error level, like "HY_FAILED".
        HybridRealTimeLog.log("HY_SUCCESS".equals(status) ? HybridRealTimeLogLevel.Info : HybridRealTimeLogLevel.Error,
                webViewIdOf(context), plugin + "." + action, LogConstants.BRIDGE_CATEGORY, LogConstants.CALLBACK_EVENT,
                data, System.currentTimeMillis());
    }

    public static void logResourceRequest(IHybridWebViewBase view, WebResourceRequest request) {
        // A request with no URL is dropped without being logged.
        if (request == null || request.getUrl() == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put(LogConstants.URL_KEY, request.getUrl().toString());
        data.put(LogConstants.METHOD, request.getMethod());
        data.put(LogConstants.HEADER, request.getRequestHeaders());
        // The main-frame flag separates page navigations from sub-resource loads.
        data.put(LogConstants.MAIN_FRAME_KEY, request.isForMainFrame());
        // With no view, the line is written with a null id.
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Debug, view != null ? view.getWebViewId() : null,
                request.getUrl().toString(), LogConstants.NETWORK_CATEGORY, LogConstants.REQUEST_EVENT, data,
                System.currentTimeMillis());
    }

    /**
     * For callers that have only a URL string. The data holds just the URL, which is stored even
     * when it is null.
     */
    public static void logResourceUrl(IHybridWebViewBase view, String url) {
        Map<String, Object> data = new HashMap<>();
        data.put(LogConstants.URL_KEY, url);
        HybridRealTimeLog.log(HybridRealTimeLogLevel.Debug, view != null ? view.getWebViewId() : null, url,
                LogConstants.NETWORK_CATEGORY, LogConstants.REQUEST_EVENT, data, System.currentTimeMillis());
    }

    /**
     * The id comes from an IHybridWebViewBase when the web view is one. Another web view gives its
     * current URL, and a null context or web view gives null.
     */
    private static String webViewIdOf(WVCallBackContext context) {
        IWVWebView webView = context != null ? context.getWebview() : null;
        if (webView instanceof IHybridWebViewBase) {
            return ((IHybridWebViewBase) webView).getWebViewId();
        }
        return webView != null ? webView.getUrl() : null;
    }
}
