// Stand-in for the device-security SDK (com.taobao.dp.DeviceSecuritySDK), which issues the device token
// (umid). There is no device-security service here: init obtains no token, so the async init reports
// failure (-1, never 200) and the token is null.
package com.taobao.dp;

import android.content.Context;

import com.taobao.dp.client.IInitResultListener;

public class DeviceSecuritySDK {

    private static final DeviceSecuritySDK INSTANCE = new DeviceSecuritySDK();

    public static DeviceSecuritySDK getInstance(Context context) {
        return INSTANCE;
    }

    public void initAsync(String appKey, int flag, OnlineHost host, IInitResultListener listener) {
        if (listener != null) {
            listener.onInitFinished(null, -1);
        }
    }

    public void initSync(String appKey, int flag, OnlineHost host) {
    }

    public String getSecurityToken() {
        return null;
    }

    public void setOnlineHost(OnlineHost host) {
    }
}
