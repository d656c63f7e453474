/*
 * toUT2 parses the parameter string into a map with transStringToMap and forwards the original
 * string unchanged to the parent WVUserTrack only after its checks pass. Every early return sends
 * nothing and makes no call on the callback context. The map is used only to read _h5url for the
 * source check.
 */
package android.alibaba.support.hybird.plugin;

import android.net.Uri;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.text.TextUtils;

import com.alibaba.analytics.utils.StringUtils;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.ut.mini.core.WVUserTrack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拦截toUT2:
 * 1. 预加载且未挂载的webview不上报
 * 2. _h5url与当前页面不一致时不上报
 */
public class WVTBUserTrack extends WVUserTrack {

    public static final String PLUGINNAME = "WVTBUserTrack";

    /**
     * 将参数字符串转换成map
     *
     * @param param 字符串形式的参数
     * @return Map形式的参数
     */
    private Map<String, String> transStringToMap(String param) {
        // Invalid JSON is swallowed, so callers get an empty or partial map rather than an
        // exception. Entries with an empty key or an empty value are skipped.
        Map<String, String> result = new HashMap<>();
        JSONObject object;
        try {
            object = new JSONObject(param);
            Iterator it = object.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                String value = object.getString(key);
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                result.put(key, value);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public void toUT2(String param, WVCallBackContext cbc) {
        if (mContext == null) {
            return;
        }
        if (cbc.getWebview() instanceof IHybridWebViewBase && ((IHybridWebViewBase) cbc.getWebview()).isPreRenderWebViewNoAttached()) {
            ///预加载状态，禁止发送
            return;
        }

        String url = mWebView.getUrl();
        Map<String, String> map = transStringToMap(param);
        if (null != map) {
            boolean isSameSource = true;
            String srcUrl = map.get("_h5url");
            //source check
            if (!TextUtils.isEmpty(srcUrl)) {
                try {
                    Uri uri1 = Uri.parse(url);
                    Uri uri2 = Uri.parse(srcUrl);
                    // Only host plus path are compared, ignoring case, so URLs that differ only in
                    // scheme, query or fragment count as the same page. A parse failure leaves
                    // isSameSource true, and so does a missing or empty _h5url.
                    isSameSource = (uri1.getHost() + uri1.getPath()).equalsIgnoreCase(uri2.getHost() + uri2.getPath());
                } catch (Exception e) {
                }

            }

            if (isSameSource) {
                super.toUT2(param, cbc);
            }
        } else {
            //无法转换，不上传
            return;
        }
    }

}
