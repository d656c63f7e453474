/*
 * Narrows WebView references to the concrete types used by the hybrid layer: each as method checks
 * the runtime class and casts, returning null for null or any other type. Three methods take the
 * UC WebView type and two take the platform android.webkit.WebView. isSandboxedRenderProcess
 * decides by the current process name.
 */
package unnamed;

import android.alibaba.support.hybird.view.HybridWebView;
import android.alibaba.support.hybird.view.SystemWebView;
import android.content.Context;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.webview.IWVWebView;
import android.taobao.windvane.webview.WVWebView;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.uc.webview.export.WebView;

public class WebViewUtils {

    public static IHybridWebViewBase asHybridWebViewBase(WebView webView) {
        // instanceof already yields false for null, so null input falls through to the null
        // return.
        if (webView != null && webView instanceof HybridWebView) {
            return (IHybridWebViewBase) webView;
        }
        return null;
    }

    public static IWVWebView asWvucWebView(WebView webView) {
        // The check is against WVUCWebView, and the result is exposed only through the IWVWebView
        // interface.
        if (webView != null && webView instanceof WVUCWebView) {
            return (IWVWebView) (WVUCWebView) webView;
        }
        return null;
    }

    public static HybridWebView asHybridWebView(WebView webView) {
        if (webView != null && webView instanceof HybridWebView) {
            return (HybridWebView) webView;
        }
        return null;
    }

    public static IHybridWebViewBase asSystemHybridWebViewBase(android.webkit.WebView webView) {
        if (webView != null && webView instanceof SystemWebView) {
            return (IHybridWebViewBase) webView;
        }
        return null;
    }

    public static IWVWebView asWvWebView(android.webkit.WebView webView) {
        // Same pattern for the platform WebView: only a WVWebView instance is returned, typed as
        // IWVWebView.
        if (webView != null && webView instanceof WVWebView) {
            return (IWVWebView) (WVWebView) webView;
        }
        return null;
    }

    /**
     * 判断当前进程是否为渲染进程或GPU进程
     *
     * @return 是否为渲染进程或GPU进程
     */
    public static boolean isSandboxedRenderProcess(Context context) {
        // Matching is by substring, so a name such as app:gpu_process or app:normal_render_proc
        // counts; a null or empty name gives false.
        String processName = AppInfoUtils.getProcessName(context);
        if (!TextUtils.isEmpty(processName)) {
            return processName.contains(":normal_render_proc") || processName.contains(":gpu_process");
        }
        return false;
    }
}
