/*
 * Dispatches bridge calls from a web view to the activity hosting it, which must implement
 * XPagePluginInterface; each action maps to one interface method, and reply turns its JSON answer
 * into a success or error callback. All actions but enablePrefetchTab answer at once; that one
 * answers later through its callback. Returning false tells the bridge the action is not handled.
 */
package android.alibaba.support.hybird.xpage.plugin;

import android.alibaba.support.hybird.view.HybridWebView;
import android.content.Context;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;

import com.alibaba.fastjson.JSONObject;

/**
 * The "XPage" bridge: a web part of a tabbed hybrid page calls the page's actions by their names
 * (enableXPage, getXPageEnv, getXPageInfo, bottomNavigation, switchBottomNavigation, postMessage,
 * enablePrefetchTab, topTabs, slideSwiper). The answer goes back as success when its "success" is
 * true; pages that are not tabbed pages answer nothing (the action is unknown to them).
 */
public class XPagePlugin extends WVApiPlugin {

    @Override
    public boolean execute(String action, String params, final WVCallBackContext callback) {
        Context context = getContext();
        // Only a host that implements the page interface can serve these actions; any other
        // context makes every action unknown.
        if (!(context instanceof XPagePluginInterface)) {
            return false;
        }
        XPagePluginInterface page = (XPagePluginInterface) context;
        JSONObject result;
        switch (action == null ? "" : action) {
            case "enableXPage":
                result = page.enableXPage(params);
                break;
            case "getXPageEnv":
                result = page.getXPageEnv(params);
                break;
            case "getXPageInfo": {
                // The unit key and view type let the page tell which of its web parts asked; a web
                // view that is not a HybridWebView passes null for both.
                HybridWebView webView = mWebView instanceof HybridWebView ? (HybridWebView) mWebView : null;
                result = page.getXPageInfo(params, webView == null ? null : webView.getXPageUnitKey(),
                        webView == null ? null : webView.getWebViewType());
                break;
            }
            case "bottomNavigation":
                result = page.bottomNavigation(params);
                break;
            case "switchBottomNavigation":
                result = page.switchBottomNavigation(params);
                break;
            case "postMessage":
                result = page.postMessage(params, mWebView == null ? null : mWebView.getUrl());
                break;
            case "enablePrefetchTab":
                // Returns without replying; the reply is sent whenever the page invokes the
                // callback.
                page.enablePrefetchTab(params, answer -> reply(callback, answer));
                return true;
            case "topTabs":
                result = page.topTabs(params);
                break;
            case "slideSwiper":
                result = page.slideSwiper(params);
                break;
            default:
                return false;
        }
        reply(callback, result);
        return true;
    }

    private static void reply(WVCallBackContext callback, JSONObject result) {
        if (callback == null) {
            return;
        }
        // A null answer still reaches the page, as "{}" through error; only an answer whose
        // "success" is exactly true goes through success, so a missing or false flag counts as
        // failure.
        String json = result == null ? "{}" : result.toJSONString();
        if (result != null && Boolean.TRUE.equals(result.getBoolean("success"))) {
            callback.success(json);
        } else {
            callback.error(json);
        }
    }
}
