/*
 * Starts an mtop prefetch for a page URL before the WebView loads it, and hands the result to page
 * code that asks for it. handleEarlyPrefetch takes the request from the URL's "wh_prefetch"
 * parameter or from PrefetchMapControl's config. It checks the API against the whitelist and fills
 * URL-derived values into the params. It then registers a pending-callback list under the request
 * id before firing the request. getData, called later with the same request JSON, queues on that
 * list while the request is in flight. Otherwise it looks in the mtop cache and, if nothing is
 * found, checks the list again before reporting an error. When the prefetch finishes, the list is
 * removed and every queued handler gets the result.
 */
package com.alibaba.android.intl.hybrid.early;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.android.early.module.ELRequest;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.intl.weex.early.ELCacheHandler;
import com.alibaba.android.intl.weex.early.ELDataHandlerInterface;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.CacheStatistics;
import unnamed.HybridRealTimeLogger;
import unnamed.UcWebViewConfig;

public class WebViewEarlyManager {
    public static String DISABLE_PRE_INIT_PREFETCH_FLAG_URL = "disable_pre_init_prefetch";
    private static String DISABLE_PREFETCH_IN_URL = "disablePrefetch";
    private static WebViewEarlyManager mInstance;
    private static String PREFETCH_FLAG_URL = "wh_prefetch";
    private static String PREFETCH_KEY_IN_URL = "prefetchKey";
    private static String TAG = "WebViewEarlyManager";
    /**
     * Maps request id to the handlers waiting for an in-flight prefetch. A present key means a
     * prefetch has started and not finished. The lists are copy-on-write, so handlers can be added
     * while a completion callback iterates.
     */
    private Map<String, List<ELDataHandlerInterface>> mPendingCallbacks = new ConcurrentHashMap();

    public static WebViewEarlyManager getInstance() {
        if (mInstance == null) {
            synchronized (WebViewEarlyManager.class) {
                if (mInstance == null) {
                    mInstance = new WebViewEarlyManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The pending map is checked again here because a prefetch may have started while the cache
     * lookup ran. If the list was already removed by a finished prefetch, get returns null and the
     * handler gets an error.
     */
    private void getMtopCacheCallback(long j, String str, JSONObject jSONObject, ELDataHandlerInterface eLDataHandlerInterface) {
        if (jSONObject != null) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "get early data success from cache, key=[" + str + "]");
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "get early data time=[" + String.valueOf(System.currentTimeMillis() - j) + "]");
            eLDataHandlerInterface.onDataWithSuccess(jSONObject);
            return;
        }
        if (this.mPendingCallbacks.containsKey(str)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "get early data waiting for mPendingCallbacks, key=[" + str + "]");
            List<ELDataHandlerInterface> list = this.mPendingCallbacks.get(str);
            if (list != null) {
                list.add(eLDataHandlerInterface);
                return;
            }
        }
        String str2 = "get early data failed : no data, key=[" + str + "]";
        eLDataHandlerInterface.onDataWithError(str2);
        HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, str2);
    }

    /**
     * Example: with no "prefetchKey" parameter, a URL with host "h" and path "/p/index.html" gives
     * the key "h/p/index.html". A parse exception gives null, and getPrefetchConfig then returns
     * null.
     */
    private String getPrefetchKeyInUrl(String str) {
        Uri uri;
        try {
            uri = Uri.parse(str);
        } catch (Exception unused) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Error, TAG, "url syntax is error");
            uri = null;
        }
        if (uri == null) {
            return null;
        }
        String queryParameter = uri.getQueryParameter(PREFETCH_KEY_IN_URL);
        return TextUtils.isEmpty(queryParameter) ? uri.getHost() + uri.getPath() : queryParameter;
    }

    /**
     * optString with a null default returns null when "apiName" is absent, which the empty check
     * turns into false.
     */
    private boolean isApiInWhiteList(JSONObject jSONObject) {
        try {
            String optString = jSONObject.optString("apiName", null);
            if (TextUtils.isEmpty(optString)) {
                return false;
            }
            return PrefetchMapControl.getInstance().isInPrefetchApiWhiteList(optString);
        } catch (Exception e2) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Error, TAG, "Failed to do isApiInWhiteList: " + e2.getMessage());
            return false;
        }
    }

    /**
     * The request id from ELCacheHandler must equal the one handleEarlyPrefetch registered, so
     * queuing only works when the page sends the same request JSON that was prefetched.
     */
    public void getData(String str, final ELDataHandlerInterface eLDataHandlerInterface) {
        final JSONObject buildJSONObject = ELCacheHandler.buildJSONObject(str);
        final ELRequest buildELRequest = ELCacheHandler.buildELRequest(str, buildJSONObject);
        if (buildELRequest == null) {
            eLDataHandlerInterface.onDataWithError("option is invalid");
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "option is invalid");
            return;
        }
        final String str2 = buildELRequest.requestId;
        if (this.mPendingCallbacks.containsKey(str2)) {
            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "get early data waiting for mPendingCallbacks, key=[" + str2 + "]");
            List<ELDataHandlerInterface> list = this.mPendingCallbacks.get(str2);
            if (list != null) {
                list.add(eLDataHandlerInterface);
                return;
            }
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // The cache lookup runs as an async job, and both outcomes go through
        // getMtopCacheCallback, with a thrown error treated as a cache miss (null).
        TaskFactory.forJob(() -> ELCacheHandler.getMtopCache(str, buildJSONObject, buildELRequest))
                .success(result -> getMtopCacheCallback(currentTimeMillis, str2, result, eLDataHandlerInterface))
                .error(exc -> getMtopCacheCallback(currentTimeMillis, str2, null, eLDataHandlerInterface))
                .fire();
    }

    /**
     * Returns the URL the WebView should load. This is the input URL, or the input plus a
     * "wh_prefetch" parameter when the request came from config. Any exception returns the input
     * URL unchanged.
     */
    public String handleEarlyPrefetch(String str, String str2) {
        boolean z;
        CacheStatistics.begin();
        if (TextUtils.isEmpty(str2)) {
            str2 = "Default";
        }
        HybridRealTimeLogLevel hybridRealTimeLogLevel = HybridRealTimeLogLevel.Debug;
        HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, String.format("start handleEarlyPrefetch, url is %s from %s scene", str, str2));
        // This is a plain substring test on the whole URL, so the flag anywhere in the URL (path
        // or any parameter) stops prefetching.
        if (str.contains(DISABLE_PREFETCH_IN_URL)) {
            HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, "DISABLE_PREFETCH_IN_URL");
            return str;
        }
        if (str.contains(DISABLE_PRE_INIT_PREFETCH_FLAG_URL)) {
            HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, "DISABLE_PRE_INIT_PREFETCH_FLAG_URL");
            z = false;
        } else {
            z = UcWebViewConfig.getInstance().isEnablePreInitEarlyPrefetch();
            if (!z) {
                HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, "DISABLE_PRE_INIT_PREFETCH_BY_ORANGE");
            }
        }
        if (z) {
            String resultUrl = str;
            try {
                Uri parse = Uri.parse(str);
                if (parse == null) {
                    return str;
                }
                String queryParameter = parse.getQueryParameter(PREFETCH_FLAG_URL);
                // A request already in the URL takes precedence over config. Only a config-built
                // request is appended to the returned URL, serialized with null values kept so the
                // page sees the same fields.
                if (TextUtils.isEmpty(queryParameter)) {
                    com.alibaba.fastjson.JSONObject prefetchConfig = PrefetchMapControl.getInstance().getPrefetchConfig(getPrefetchKeyInUrl(str));
                    if (!(prefetchConfig == null || prefetchConfig.getJSONObject("data") == null)) {
                        queryParameter = JSON.toJSONString(prefetchConfig.getJSONObject("data"), SerializerFeature.WriteMapNullValue);
                        resultUrl = parse.buildUpon().appendQueryParameter(PREFETCH_FLAG_URL, queryParameter).toString();
                    }
                }
                // No request from either source means nothing to prefetch; resultUrl is then the
                // unchanged input.
                if (TextUtils.isEmpty(queryParameter)) {
                    HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, "requestStr is empty, just ignore prefetch");
                    return resultUrl;
                }
                HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, "requestStr is " + queryParameter);
                final long currentTimeMillis = System.currentTimeMillis();
                JSONObject jSONObject = new JSONObject(queryParameter);
                if (!isApiInWhiteList(jSONObject)) {
                    try {
                        HybridRealTimeLogger.log(hybridRealTimeLogLevel, TAG, "API not in whitelist, skip prefetch.");
                        // Rebuilds from the parsed original URL instead of starting a request.
                        return parse.buildUpon().appendQueryParameter(PREFETCH_FLAG_URL, null).appendQueryParameter(PREFETCH_KEY_IN_URL, null).build().toString();
                    } catch (Exception e3) {
                        HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, e3.toString());
                        return str;
                    }
                } else {
                    // The first pattern matches $name$ placeholders lazily, so "$a$-$b$" yields
                    // two matches. The second matches from a "^" to the first "$" after it.
                    Pattern compile = Pattern.compile("\\$.*?\\$");
                    Pattern compile2 = Pattern.compile("\\^.*?\\$");
                    // Throws if "params" is missing, which reaches the outer catch and returns the
                    // input URL without prefetching.
                    JSONObject jSONObject2 = jSONObject.getJSONObject("params");
                    Iterator<String> keys = jSONObject2.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        String string = jSONObject2.getString(next);
                        Matcher matcher = compile.matcher(string);
                        boolean z2 = false;
                        String str3 = string;
                        // $name$ placeholders take the value of the URL query parameter "name"
                        while (matcher.find()) {
                            z2 = true;
                            String group = matcher.group();
                            // Example: "$feedsIds$" with URL parameter feedsIds=7,8 becomes "7,8".
                            // A missing parameter becomes an empty string.
                            String queryParameter2 = parse.getQueryParameter(group.replaceAll("\\$", ""));
                            if (TextUtils.isEmpty(queryParameter2)) {
                                queryParameter2 = "";
                            }
                            // The "$" signs are escaped so the placeholder is matched literally.
                            // quoteReplacement stops "$" or "\" in the URL value from being read
                            // as group references. Every occurrence of the same placeholder is
                            // replaced in one pass.
                            str3 = str3.replaceAll(group.replace("$", "\\$"), Matcher.quoteReplacement(queryParameter2));
                        }
                        if (z2) {
                            string = str3;
                        } else {
                            // a ^...$ value is a regex matched against the URL; its first group becomes the value
                            Matcher matcher2 = compile2.matcher(string);
                            // Placeholder substitution wins: a value with any $name$ match is
                            // never treated as a regex.
                            if (matcher2.find()) {
                                String group2 = matcher2.group();
                                string = "";
                                try {
                                    Matcher matcher3 = Pattern.compile(group2).matcher(parse.toString());
                                    if (matcher3.find()) {
                                        // Group 1 is used only when the pattern defines at least
                                        // one group. With no match, no groups, or a pattern
                                        // that won't compile, the value becomes empty.
                                        if (matcher3.groupCount() >= 1) {
                                            string = matcher3.group(1);
                                        }
                                    }
                                } catch (Exception unused) {
                                }
                                z2 = true;
                            }
                        }
                        // Only values that were substituted or regex-matched are rewritten; other
                        // params keep their original values and types.
                        if (z2) {
                            jSONObject2.put(next, (Object) string);
                        }
                    }
                    jSONObject.put("params", (Object) jSONObject2);
                    String jSONObject3 = jSONObject.toString();
                    final JSONObject buildJSONObject = ELCacheHandler.buildJSONObject(jSONObject3);
                    final ELRequest buildELRequest = ELCacheHandler.buildELRequest(jSONObject3, buildJSONObject);
                    // On this path the input URL is returned, even when resultUrl already carried
                    // a config-built request.
                    if (buildELRequest == null) {
                        HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, "option is invalid when handleEarlyPrefetch");
                        return str;
                    }
                    // The list must be registered before the request fires, so getData calls
                    // arriving while it runs queue here instead of missing the cache.
                    this.mPendingCallbacks.put(buildELRequest.requestId, new CopyOnWriteArrayList());
                    CacheStatistics.mark("nativePrefetchStart");
                    // The handler carries the request id so either completion path can remove the
                    // right pending list.
                    ELCacheHandler.getEarlyMtop(jSONObject3, buildJSONObject, buildELRequest, new AbstractELDataHandlerInterfaceImpl(buildELRequest.requestId) {

                        @Override // com.alibaba.android.intl.weex.early.ELDataHandlerInterface
                        public void onDataWithError(String errorMessage) {
                            TrackMap trackMap = new TrackMap();
                            trackMap.addMap("startTime", currentTimeMillis);
                            trackMap.addMap("endTime", System.currentTimeMillis());
                            trackMap.addMap("error", errorMessage);
                            trackMap.addMap("url", str);
                            BusinessTrackInterface.getInstance().trackEvent("earlyFetchMsg", trackMap);
                            CacheStatistics.mark("nativePrefetchEnd");
                            HybridRealTimeLogLevel hybridRealTimeLogLevel = HybridRealTimeLogLevel.Debug;
                            HybridRealTimeLogger.log(hybridRealTimeLogLevel, WebViewEarlyManager.TAG, "prefetch early data fail, key=[" + getRequestId() + "]");
                            HybridRealTimeLogger.log(hybridRealTimeLogLevel, WebViewEarlyManager.TAG, "prefetch early data fail, errormsg=[" + errorMessage + "]");
                            // Removing before notifying means later getData calls for this id no
                            // longer queue and go to the cache path instead.
                            List list = (List) WebViewEarlyManager.this.mPendingCallbacks.remove(getRequestId());
                            if (list != null) {
                                Iterator it = list.iterator();
                                while (it.hasNext()) {
                                    ((ELDataHandlerInterface) it.next()).onDataWithError(errorMessage);
                                }
                            }
                        }

                        @Override // com.alibaba.android.intl.weex.early.ELDataHandlerInterface
                        public void onDataWithSuccess(JSONObject jSONObject) {
                            TrackMap trackMap = new TrackMap();
                            trackMap.addMap("startTime", currentTimeMillis);
                            trackMap.addMap("endTime", System.currentTimeMillis());
                            trackMap.addMap("url", str);
                            BusinessTrackInterface.getInstance().trackEvent("earlyFetchEnd", trackMap);
                            CacheStatistics.mark("nativePrefetchEnd");
                            HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, WebViewEarlyManager.TAG, "prefetch early data success, key=[" + getRequestId() + "]");
                            // Each queued handler receives the same response object.
                            List list = (List) WebViewEarlyManager.this.mPendingCallbacks.remove(getRequestId());
                            if (list != null) {
                                Iterator it = list.iterator();
                                while (it.hasNext()) {
                                    HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, WebViewEarlyManager.TAG, "get early data success from mPendingCallbacks, key=[" + getRequestId() + "]");
                                    ((ELDataHandlerInterface) it.next()).onDataWithSuccess(jSONObject);
                                }
                            }
                        }
                    });
                    return resultUrl;
                }
            } catch (Exception e4) {
                HybridRealTimeLogger.log(HybridRealTimeLogLevel.Debug, TAG, e4.toString());
                return str;
            }
        } else {
            return str;
        }
    }

    /**
     * Inner, non-static so that the anonymous subclass can reach the outer manager's pending map;
     * it only stores the id passed at construction.
     */
    public abstract class AbstractELDataHandlerInterfaceImpl implements ELDataHandlerInterface {
        private String requestId;

        public AbstractELDataHandlerInterfaceImpl(String str) {
            this.requestId = str;
        }

        public String getRequestId() {
            return this.requestId;
        }
    }
}
