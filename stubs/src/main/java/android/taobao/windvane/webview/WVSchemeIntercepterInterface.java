// Stand-in for WindVane's URL scheme hook (android.taobao.windvane.webview.WVSchemeIntercepterInterface).
package android.taobao.windvane.webview;

public interface WVSchemeIntercepterInterface {
    /** The URL to load instead of the given one (the same URL when nothing changes). */
    String dealUrlScheme(String url);
}
