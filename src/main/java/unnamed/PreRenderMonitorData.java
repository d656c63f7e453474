package unnamed;

import android.alibaba.support.hybird.prerender.PreRenderWebView;
import android.alibaba.support.hybird.prerender.appmonitor.PreRenderWebViewStatus;

/**
 * One pre-render outcome to report: the page URL and how it ended.
 */
public class PreRenderMonitorData {
    public String url;
    public PreRenderWebViewStatus status;

    public static PreRenderMonitorData create(PreRenderWebView webView, PreRenderWebViewStatus status) {
        PreRenderMonitorData data = new PreRenderMonitorData();
        data.url = webView == null ? null : webView.getUrl();
        data.status = status;
        return data;
    }
}
