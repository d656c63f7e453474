/*
 * Refreshes the logged-in member's web login cookies and classifies login-related URLs.
 * refreshCookieInternal checks login state, skips members already in refreshingUrls and throttles
 * refreshes to one per 30 minutes unless forced. It then asks BizHybrid for a passport URL on the
 * network queue and hands that URL to loginWithWebView. There the cookie is written either by
 * loading the passport URL in an off-screen HybridWebView until navigation reaches the login URL,
 * or, in the TradeLink app, by a raw HTTP request whose Set-Cookie headers are copied into the UC
 * CookieManager. Outcomes reach the FreeLoginCallback and a "FreeLogin" tracking event. The static
 * state shared across calls is refreshingUrls, lastRefreshCookieTime, customizer and refreshFlag.
 */
package android.alibaba.support.hybird.service;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.hybird.sdk.biz.BizHybrid;
import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.taobao.windvane.extra.uc.WVUCWebViewClient;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.callback.FreeLoginCallback;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.android.intl.hybrid.models.FreeLoginCookieInfo;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.uc.webview.export.CookieManager;
import com.uc.webview.export.SslErrorHandler;
import com.uc.webview.export.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.DomainWhiteListManager;
import unnamed.ExecutorRegistry;
import unnamed.Logger;
import unnamed.WebViewUtils;

/**
 * FreeLogin处理类
 */
public class FreeLoginService {

    public static String TAG = "FreeLoginService";
    public static final String RETURN_URL_PARAM = "return_url";

    // 默认的url
    public static final String BASE_URL = (SourcingBase.getInstance().getRuntimeContext().isAccioApp() ? "https://assistant.example":"https://m.marketplace.example") ;

    //上次刷新的时间
    public static final AtomicLong lastRefreshCookieTime = new AtomicLong(0);

    //正在刷新中的memberId
    public static final HashMap<String, String> refreshingUrls = new HashMap<String, String>();

    /**
     * Guards the read-compare-update of lastRefreshCookieTime in refreshCookieInternal, so two
     * non-forced callers cannot both see an expired interval.
     */
    public static Object lock = new Object();

    /**
     * While this is null, the defaults below apply: no extra login URLs, no cookie refresh on
     * token refresh, UC support checking on, and a login delay of 3000.
     */
    public static IFreeLoginCustomizer customizer;
    /**
     * Matched by substring, or as a normalized URL prefix, in isLoginUrl.
     */
    public static HashSet<String> loginUrlKeywords = new HashSet<String>();

    // 登录页面URL
    public static HashSet<String> loginPageUrls = new HashSet<String>();

    static {
        // Each entry is host plus path with no scheme, matching the host-plus-path form that
        // isLoginPageUrl builds for comparison.
        loginPageUrls.add("m.marketplace.example/login.html");
        loginPageUrls.add("passport.marketplace.example/icbu_login.htm");
        loginPageUrls.add("passport.marketplace.example/icbuLogin.htm");
        loginPageUrls.add("passport.marketplace.example/newlogin/icbuLogin.htm");
        loginPageUrls.add("passport.marketplace.example/mini_login.htm");

        // Every login page URL is also a keyword, so isLoginUrl matches every URL that
        // isLoginPageUrl matches, without requiring return_url.
        loginUrlKeywords.addAll(loginPageUrls);
        loginUrlKeywords.add("login.marketplace.example");
        loginUrlKeywords.add("mbp.marketplace.example/p4padvertise/jump.htm");
        loginUrlKeywords.add("login.htm");
        loginUrlKeywords.add("LoginPhpProxy.htm");
        loginUrlKeywords.add("mobileLogin.htm");
        loginUrlKeywords.add("paylater.marketplace.example/mKab/index.htm");
        loginUrlKeywords.add("rule.marketplace.example/selfservice/help/center.htm");
    }

    /**
     * Lets the host app add login URLs and override the defaults used by the static helpers below.
     */
    public interface IFreeLoginCustomizer {
        boolean isLoginUrl(String url);
        boolean needRefreshCookieWhenRefreshToken();
        boolean needCheckUCSupport();
        int loginDelayTime();
    }

    public static void setCustomizer(IFreeLoginCustomizer cus) {
        customizer = cus;
    }
    public static boolean needRefreshCookieWhenRefreshToken() {
        if(customizer == null) {
            return false;
        }

        return customizer.needRefreshCookieWhenRefreshToken();
    }

    public static boolean needCheckUCSupport() {
        if(customizer == null) {
            return true;
        }

        return customizer.needCheckUCSupport();
    }

    public static void setLastRefreshCookieTime(long time) {
        Logger.debug(TAG, "set lastRefreshCookieTime=" + time);
        lastRefreshCookieTime.set(time);
    }

    /**
     * Despite the parameter name, the keys are member ids passed in by refreshCookieInternal. A
     * null argument is ignored.
     */
    public static void removeRefreshing(String url) {
        if(url == null) {
            return;
        }

        if(refreshingUrls.containsKey(url)) {
            refreshingUrls.remove(url);
        }
    }
    /**
     * The value simply repeats the key, so the map acts as a set of members whose refresh is in
     * flight.
     */
    public static void addRefreshing(String url) {
        if(url == null) {
            return ;
        }
        if(!refreshingUrls.containsKey(url)) {
            refreshingUrls.put(url, url);
        }
    }

    public static String getTag() {
        return TAG;
    }

    public static boolean isDebug() {
        SourcingBase env = SourcingBase.getInstance();
        return env.getRuntimeContext().isDebug();
    }
    /**
     * Returns 0 until the first refresh, so the first non-forced refresh always qualifies: current
     * time minus 0 far exceeds 30 minutes.
     */
    public static long  getLastRefreshCookieTime() {

        Logger.debug(TAG, "get lastRefreshCookieTime=" + lastRefreshCookieTime.get());

        if(lastRefreshCookieTime != null) {
            return lastRefreshCookieTime.get();
        }

        return 0;
    }
    /**
     * Fails the callback with the given exception, or with a new one carrying the reason, then
     * calls finish and dismiss in that order. The tracking event is sent even when callback is
     * null.
     */
    public static void notifyFailure(String reason, Exception ex, FreeLoginCallback callback) {
        if(callback != null) {
            callback.onWriteCookieFailed(ex == null ? new Exception(reason): ex);
            callback.onWriteCookieFinish();
            // 失败时最终处理UI资源
            callback.dismissLoadingDialog();
        }

        MonitorTrackInterface.getInstance().sendCustomEvent("FreeLogin", new TrackMap("result", "failure")
                .addMap("type", "before")
                .addMap("errMsg", reason)
        );

    }
    /**
     * A non-Activity context, such as the application context, always counts as not finishing.
     */
    public static boolean isActivityFinishing(Context ctx) {
        if(ctx instanceof Activity) {
            if(((Activity) ctx).isFinishing()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Each keyword matches if it occurs anywhere in the URL or if the URL starts with its
     * normalized form. The customizer is asked only when no keyword matched, so it can add login
     * URLs but cannot veto one.
     */
    public static boolean isLoginUrl(String url) {
        if(url == null) {
            return false;
        }
        for(String loginUrl : loginUrlKeywords) {
            if(url.contains(loginUrl) || url.startsWith(DomainWhiteListManager.getInstance().normalizeUrl(loginUrl))) {
                return true;
            }
        }

        if(customizer != null && customizer.isLoginUrl(url)) {
            return true;
        }

        return false;
    }

    /**
     * 判断URL是否是登录URL
     * @param url
     * @return
     */
    public static boolean isLoginPageUrl(String url) {
        // An empty URL is never a login page. The return_url check below also rejects login URLs
        // that carry no destination.
        if(TextUtils.isEmpty(url)) {
            return false;
        }

        //必须带上return_url
        try {
            final Uri uri = Uri.parse(url);
            final String returnUrl = uri.getQueryParameter(RETURN_URL_PARAM);
            if(TextUtils.isEmpty(returnUrl)) {
                return false;
            }
            final String path = uri.getPath();
            if(TextUtils.isEmpty(path)) {
                return false;
            }
            final String host = uri.getHost();

            String mergePath = null;
            // Joins host and path with exactly one slash; for example, host "h" with path "a.htm"
            // becomes "h/a.htm", and host "h" with path "/a.htm" gives the same result.
            if(path.startsWith("/") || host.endsWith("/")) {
                mergePath = host + path;
            } else {
                mergePath = host + "/" + path;
            }

            // Uses a prefix match, so extra path segments after a listed page still count.
            for(String loginUrl : loginPageUrls) {
                if(mergePath.startsWith(loginUrl)) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }

        // Any Throwable raised while parsing or matching is swallowed, and the URL is treated as
        // not a login page.
        return false;
    }

    /**
     * Falls back to the "params" query parameter when return_url is missing or empty, and returns
     * null when neither is present.
     */
    public static String getReturnUrl(Uri uri) {
        if(uri == null) {
            return null;
        }
        String url = uri.getQueryParameter(RETURN_URL_PARAM);
        if(TextUtils.isEmpty(url)) {
            // paylater 登录URL使用params参数

            return uri.getQueryParameter("params");
        }
        return url;
    }

    /**
     * 解析登录url里的returnUrl
     * 1. 主要是用于处理二次编码
     * @param url
     * @return
     */
    public static String resolveReturnUrl(String url) {
        // A null URL gets the raw BASE_URL, while the exception path below gets the normalized
        // one.
        if(url == null) {
            return BASE_URL;
        }

        // 先获取原始的
        Uri uri = Uri.parse(url);
        if(uri != null) {
            try {
                String returnUrl = getReturnUrl(uri);

                //解码后
                if(TextUtils.isEmpty(returnUrl)) {
                    // When the return parameter is hidden by an extra layer of encoding, for
                    // example "%3Freturn_url%3D…", decoding the whole URL once exposes the query
                    // so it can be read.
                    uri = Uri.parse(Uri.decode(url));

                    returnUrl = getReturnUrl(uri);
                    // 兜底
                    if(TextUtils.isEmpty(returnUrl)) {
                        if(TextUtils.isEmpty(url)) {
                            url = DomainWhiteListManager.getInstance().normalizeUrl(BASE_URL);
                            if(url.startsWith("//")) {
                                url = uri.getScheme() + url;
                            }
                        }

                        // With no return parameter even after decoding, the caller gets its own
                        // URL back, or the normalized BASE_URL if that URL was empty.
                        return url;
                    }

                    return returnUrl;
                }

                // 获取到了
                return returnUrl;
            } catch (Exception ex) {
                // Any failure while reading parameters falls back to the normalized default page
                // instead of propagating.
                return DomainWhiteListManager.getInstance().normalizeUrl(BASE_URL);
            }

        }

        return null;
    }

    /**
     * 刷新FreeLogin的cookie
     * @param ctx
     * @param loginUrl
     * @param callback
     */
    public static synchronized void refreshCookie(final Context ctx, String loginUrl, final FreeLoginCallback callback) {
            // 这边设置为非强制更新
        refreshCookieInternal(ctx, loginUrl, callback, false);
    }

    /**
     * Synchronized on the class, like refreshCookie, but it holds the monitor only while deciding.
     * The network work runs asynchronously, and its handlers release the member mark.
     */
    public static synchronized void refreshCookieInternal(final Context ctx, String loginUrl, final FreeLoginCallback callback, final boolean isChangeAccount) {
        final boolean isUserLogin = MemberInterface.getInstance().hasAccountLogin();

        if(isDebug()) {
            Objects.toString(callback);
        }

        // With no context or no logged-in account, only finish is called. No loading dialog is
        // shown, no failure is reported and nothing is tracked.
        if (ctx == null || !isUserLogin) {
            if (callback != null) {
                callback.onWriteCookieFinish();
            }
            return;
        }

        final String memberId = MemberInterface.getInstance().getMemberId();
        //避免重复刷新
        if (isRefreshing(memberId)) {
            isDebug();
            return;
        }

        // The mark is cleared in the not-needed branch below or in the job's success and error
        // handlers.
        addRefreshing(memberId);

        boolean needFresh = false;

        //深度切换账号
        if (isChangeAccount) {
            // A forced refresh also resets the 30-minute window, so a non-forced call shortly
            // afterwards is skipped.
            needFresh = true;
            // 更新时间戳
            setLastRefreshCookieTime(System.currentTimeMillis());
        } else {
            synchronized (lock) {
                final long interval = System.currentTimeMillis() - getLastRefreshCookieTime();
                // The threshold is 1,800,000 ms. Last refresh at T plus a call at T+20 min means
                // no refresh; at T+31 min it refreshes. The timestamp is stamped before the
                // network work, so even a failed refresh blocks the next one for 30 minutes.
                needFresh = interval > 30 * 60 * 1000;

                if (needFresh) {
                    setLastRefreshCookieTime(System.currentTimeMillis());
                }
            }

            // sellerApp忽略上次刷新的时间
            if(!needFresh && SourcingBase.getInstance().getRuntimeContext().isSellerApp()) {
                // The seller app refreshes on every call, but the timestamp is left unchanged in
                // this case.
                needFresh = true;
            }
        }

        if (!needFresh) {
            removeRefreshing(memberId);
            // Calls finish without dismiss because the loading dialog is shown only after this
            // point.
            if (callback != null) {
                callback.onWriteCookieFinish();
            }
            return;
        }

        // 刷新，并且显示loading
        if (callback != null) {
            // Paired with dismissLoadingDialog in the success, intercept and failure paths further
            // down.
            callback.showLoadingDialog();
        }

        // 登录URL，用于登录完成后，返回之前的URL路径
        if (TextUtils.isEmpty(loginUrl)) {
            // This URL serves both as the return destination and as the prefix that
            // loginWithWebView treats as success.
            loginUrl = BASE_URL;
        }
        final String fullLoginUrl = loginUrl;

        TaskFactory.forJob(new Job<String>() {
            @Override
            public String doJob() throws Exception {
                // Runs on the network queue. Any exception thrown here, including JSONException,
                // goes to the error handler.
                return BizHybrid.getPassportUrl(fullLoginUrl);
            }
        }).success(new Success<String>() {
            @Override
            public void result(String passportUrl) {
                removeRefreshing(memberId);

                if(isDebug()) {
                    getTag();
                }

                if (!TextUtils.isEmpty(passportUrl)) {
                    FreeLoginCookieInfo cookieInfo = new FreeLoginCookieInfo();
                    cookieInfo.passportUrl = passportUrl;
                    // Returning true means the callback consumed the passport URL itself, so no
                    // WebView or HTTP cookie write happens.
                    if (callback != null && callback.onInterceptCookieInfo(cookieInfo)) {
                        //被业务拦截
                        callback.onWriteCookieFinish();
                        callback.dismissLoadingDialog();
                    } else {
                        // FreeLogin
                        loginInWebView(ctx,callback,fullLoginUrl,passportUrl,memberId);
                    }
                } else {
                   // A null or empty passport URL is reported as a failure rather than loaded.
                   reportFailure("passportUrl_is_null",null,callback);
                }
            }

        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception ex) {
                removeRefreshing(memberId);

                if(isDebug()) {
                    getTag();
                }
                reportFailure("passAuthApp2Web_exception",ex,callback);
            }
        }).fire(ExecutorRegistry.getNetworkQueue());
    }

    public static void reportFailure(String message,Exception e , FreeLoginCallback callback ) {
        notifyFailure(message, e, callback);
    }

    /**
     * The argument is compared against member-id keys, so it must be the member id used when the
     * mark was added.
     */
    public static boolean isRefreshing(String cookie) {
        if (cookie == null) {
            return false;
        }

        return refreshingUrls.containsKey(cookie);
    }

    /**
     * 加载网页
     * @param context
     * @param callback
     * @param loginUrl
     * @param passportUrl
     */
    public static void loginInWebView(Context context,final FreeLoginCallback callback,final String loginUrl,String passportUrl,final String memberId){

            // Passes its arguments through unchanged.
            loginWithWebView(context,callback,loginUrl,passportUrl,memberId);

    }
    /**
     * 通过WebView去加载
     * @param loginUrl
     */
    public static void loginWithWebView(final Context ctx, final FreeLoginCallback callback, final String loginUrl, final String passportUrl, final String memberId) {
        SourcingBase env = SourcingBase.getInstance();
        if(env.getRuntimeContext().isTradeLinkApp()) {
            // The TradeLink app confirms the cookie write with a plain HTTP redirect check instead
            // of a WebView.
            checkRedirectCookie(callback, loginUrl, passportUrl, memberId);
            return;
        }

        final HybridWebView webView;
        try {
            // A construction failure is logged and reported to the callback. The member was
            // already released.
            webView = new HybridWebView(ctx);
        } catch (Throwable e) {
            Logger.error(TAG, e.toString());
            reportFailure("hybridwebview_create_error", null, callback);
            return;
        }
        webView.setWebViewClient(new WVUCWebViewClient(ctx) {

            // 0 means pending, 1 success and 2 failure. Keeping the state makes releaseWebView
            // report "early_release" only while no outcome has been reported, so the callback is
            // not notified twice.
            public int state = 0;

            public void onSuccess() {
                state = 1;

                MonitorTrackInterface.getInstance().sendCustomEvent("FreeLogin", new TrackMap("result", "success")
                        .addMap("type", "before")
                );

                if (callback != null) {
                    callback.onWriteCookieSuccess(loginUrl);
                    callback.onWriteCookieFinish();
                    callback.dismissLoadingDialog();
                }
            }

            // Its callback parameter shadows the captured one; every caller here passes the
            // captured callback.
            public void onFailure(String reason, Exception ex, FreeLoginCallback callback) {
                state = 2;

                reportFailure(reason,ex,callback);
            }

            // Destroys the view through its hybrid wrapper. Errors during teardown are only
            // logged, so they never reach the callback.
            public void releaseWebView(WebView webView) {
                if (webView != null) {
                    try {
                        IHybridWebViewBase wvb = WebViewUtils.asHybridWebViewBase(webView);
                        if (wvb != null) {
                            wvb.destroy();
                        }

                        if (state <= 0) {
                            // 设置为失败
                            onFailure("early_release", null, callback);
                        }
                    } catch (Throwable e) {
                        Logger.error(getTag(), e.toString());
                    }
                }
            }



            @Override
            public void onPageFinished(WebView view, String url) {
                if (isDebug()) {
                    getTag();
                }

                super.onPageFinished(view, url);
                // Navigation reaching a URL that starts with loginUrl means the passport redirect
                // chain ended at the return page, which is counted as success.
                if (loginUrl != null && (url != null && url.startsWith(loginUrl))) {
                    if (isDebug()) {
                        getTag();
                    }

                    onSuccess();
                    releaseWebView(view);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isDebug()) {
                    getTag();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {
                super.onReceivedError(view, errorCode, description, url);

                // The reason combines the code and the description, for example "-2_" followed by
                // the WebView's text.
                onFailure(errorCode + "_" + description, null, callback);
                releaseWebView(view);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                // Records the primary SSL error code in the reason when one is available.
                String reason = error == null ? "sslerror" : ("sslerror_" + error.getPrimaryError());
                onFailure(reason, null, callback);
                releaseWebView(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isDebug()) {
                    getTag();
                }

                if (loginUrl != null && (url != null && url.startsWith(loginUrl))) {
                    onSuccess();
                    releaseWebView(view);
                    // Returning true stops the WebView from loading the return page, since only
                    // reaching that URL matters.
                    return true;
                }
                return false;
            }
        });

        // A view destroyed before loading starts is reported as a failure, so the loading dialog
        // is still dismissed.
        if (webView.isDestroied()) {
            // 这里是释放过早，那就回调失败
            if (callback != null) {
                notifyFailure("hybridwebview is destoried before trigger load url", null, callback);
            }
        } else {
            webView.loadUrlForCookieWebView(passportUrl);
        }

    }


    /**
     * Requests the passport URL once without following redirects, forwarding any UC cookies stored
     * for it. It stores each Set-Cookie header under the fixed login host and flushes the
     * CookieManager. Only a 301 or 302 response counts as success.
     */
    public static void checkRedirectCookie(final FreeLoginCallback callback, final String loginUrl, final String passportUrl, final String memberId) {
        // 通过http请求的形式去判断cookie是否写入成功
        TaskFactory.forJob(new Job<Boolean>() {

            @Override
            public Boolean doJob() throws Exception {
                Boolean result = false;

                HttpURLConnection conn = null;

                URL url = new URL(passportUrl);
                conn = (HttpURLConnection) url.openConnection();

                // Redirects must not be followed, so the response code stays 3xx and its
                // Set-Cookie headers can be read from this response.
                conn.setInstanceFollowRedirects(false);

                // Allows 10 seconds each for connecting and reading; a timeout throws and ends in
                // "http_connection_error".
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                CookieManager cm = CookieManager.getInstance();

                String urlCookie = cm.getCookie(passportUrl);
                if (urlCookie != null) {
                    conn.setRequestProperty("Cookie", urlCookie);
                }
                int code;
                try {
                    conn.connect();

                    code = conn.getResponseCode();

                    //  处理头部set-cookie
                    Map<String, List<String>> map =  conn.getHeaderFields();
                    if (map != null) {
                        // Tries two capitalizations of the header name, since the map lookup
                        // depends on how the keys are cased.
                        List<String> setCookies = map.get("Set-Cookie");

                        if (setCookies == null) {
                            setCookies = map.get("set-cookie");
                        }

                        if (setCookies != null) {
                            for (String setCookie : setCookies) {
                                cm.setCookie("https://login.marketplace.example", setCookie);
                            }
                            cm.flush();
                        }
                    }
                } finally {
                    // Disconnects even when connect or getResponseCode throws. That exception then
                    // reaches the error handler.
                    conn.disconnect();
                }

                // Any other status, for example 200, yields false and is reported as
                // "http_not_redirect".
                if (code == 302 || code == 301) {
                    result = true;
                }
                return result;
            }
        }).success(new Success<Boolean>() {
            @Override
            public void result(Boolean result) {
                removeRefreshing(memberId);

                if(result) {
                    MonitorTrackInterface.getInstance().sendCustomEvent("FreeLogin", new TrackMap("result", "success")
                                    .addMap("type", "before")
                    );

                    if (callback != null) {
                        callback.onWriteCookieSuccess(loginUrl);
                        callback.onWriteCookieFinish();
                        callback.dismissLoadingDialog();
                    }
                } else {
                    reportFailure("http_not_redirect",null,callback);
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception ex) {
                removeRefreshing(memberId);
                reportFailure("http_connection_error",ex,callback);
            }
        }).fire(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * 是否真的已经登录，
     *
     * @return
     */
    public static boolean isLoggedIn() {
        MemberInterface mm = MemberInterface.getInstance();
        if (mm != null) {
            return mm.hasAccountLogin();
        } else {
            // A missing member interface counts as logged in.
            return true;
        }
    }

    /**
     * 不在刷新中时，刷新cookie
     */
    public static void refreshCookieIfNeeded() {
        // refreshFlag is tracked apart from refreshingUrls and is set only through markRefreshing
        // and resetRefreshFlag. Within this class it is read only here.
        if(refreshFlag != null && refreshFlag.get()) {
            isDebug();
            return;
        }

        // An empty login URL becomes BASE_URL, and a null callback means no dialog and no
        // callbacks. The 30-minute throttle still applies.
        refreshCookie(SourcingBase.getInstance().getApplicationContext(), "", null);
    }

    public static int getLoginDelayTime() {
        if(customizer == null) {
            // Default delay used when no customizer is set; its unit is defined by the callers.
            return 3000;
        }
       return customizer.loginDelayTime();
    }

    /**
     * 清除刷新标记
     */
    public static void resetRefreshFlag(){
        if(refreshFlag != null) {
            refreshFlag.set(false);
        }
    }

    /**
     * 标记开始刷新
     */
    public static void markRefreshing() {
        if(refreshFlag != null) {
            refreshFlag.set(true);
        }
    }
    public static final AtomicBoolean refreshFlag = new AtomicBoolean(false);

    /**
     * Called when a web login page opens: the app keeps no phone number for web login pages in
     * this build, so there is nothing to clear.
     */
    public static void clearPhoneNumber() {
    }
}
