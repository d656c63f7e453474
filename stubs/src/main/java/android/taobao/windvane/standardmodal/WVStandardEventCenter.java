// Stand-in for WindVane's event center: sends a named event with its data into the page.
package android.taobao.windvane.standardmodal;

import android.taobao.windvane.webview.IWVWebView;

public class WVStandardEventCenter {
    public static void postNotificationToJS(IWVWebView webView, String eventName, String param) {
        if (webView != null) {
            webView.fireEvent(eventName, param);
        }
    }
}
