package com.alibaba.intl.android.container.h5.realtimelog;

import android.taobao.windvane.jsbridge.WVCallBackContext;

import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLog;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;

/**
 * Real-time log lines of the web container's JS bridge.
 */
public class RealTimeLogUtil {

    /**
     * Logs the answer a JS call got: module.method, its status and result, under the page's URL.
     */
    public static void jsApiCallbackLog(WVCallBackContext callBackContext, String module, String method,
                                        Object result, String status) {
        String url = callBackContext != null && callBackContext.getWebview() != null
                ? callBackContext.getWebview().getUrl() : null;
        HybridRealTimeLog.log("HY_SUCCESS".equals(status) ? HybridRealTimeLogLevel.Info : HybridRealTimeLogLevel.Error,
                url, "jsapi callback " + module + "." + method + " " + status + " " + result);
    }
}
