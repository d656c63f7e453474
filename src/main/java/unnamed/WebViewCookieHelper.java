/*
 * Static helpers that move cookies to and from the WebView CookieManager singleton, skipping calls
 * with an empty URL.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class WebViewCookieHelper {

    public static final String TAG = "WVCookieManager";


    public static void initCookieSync(Context context) {
        CookieSyncManager.createInstance(context);
    }

    /**
     * 设置cookie，非异步方法
     */
    public static void setCookie2(String url, String cookie) {
        // A null or empty url or a null cookie makes this do nothing; an empty cookie string is
        // still written.
        if (!TextUtils.isEmpty(url) && cookie != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Turns acceptance on if it was off so the cookie below is kept.
            if (!cookieManager.acceptCookie()) {
                cookieManager.setAcceptCookie(true);
            }
            cookieManager.setCookie(url, cookie);
        }
    }

    /**
     * 获取cookie， 非异步方法
     */
    public static String getCookie2(String url) {
        if (TextUtils.isEmpty(url)) {
            // Returns null without touching CookieManager; otherwise the manager's result, which
            // may itself be null.
            return null;
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            return cookieManager.getCookie(url);
        }
    }
}
