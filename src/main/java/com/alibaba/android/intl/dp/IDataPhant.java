package com.alibaba.android.intl.dp;

import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.bean.Request;
import com.alibaba.android.intl.dp.bean.Response;
import com.alibaba.android.intl.dp.debug.IDataPhantDebugTool;
import com.alibaba.android.intl.dp.listner.DPInitListener;

import java.util.Map;

/**
 * The A/B test client: init with the app's config, then ask which group a test key puts this
 * user or device in.
 */
public interface IDataPhant {
    Response ab(String testKey);

    Response ab(String testKey, Map<String, String> params);

    IDataPhantDebugTool getDebugTool();

    void init(DataPhantConfig config);

    String registerInitListener(DPInitListener listener);

    Response request(String testKey, Request request) throws Exception;

    void unregisterInitListener(String listenerMD5);
}
