package unnamed;

import android.annotation.SuppressLint;
import android.taobao.windvane.webview.IWVWebView;
import android.text.TextUtils;

/**
 * 在shouldInterceptRequest 中处理url
 */
public class SecurityRequestFilter extends WVFilterBase {

    @Override
    @SuppressLint({"NewApi", "DefaultLocale"})
    public WVWebResponse shouldInterceptRequest(IWVWebView view, String url) {
        if (WVLog.isLogEnabled()) {
            WVLog.debug("WVSecurityFilter", "WVSecurityFilter shouldInterceptRequest url =" + url);
        }
        if (!TextUtils.isEmpty(url)) {
            if (url.length() > 6) {
                String scheme = url.substring(0, 7);

                if ( scheme.toLowerCase().startsWith("file://")){
                    // An empty utf-8 response takes the place of the local file.
                    return new WVWebResponse("","utf-8", null,null);
                }
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

}
