// Stand-in for the IM PaaS SDK's (DingTalk DPS) engine settings: what the app sets before the
// engine starts (data path, app and device identity, token provider, long-link host, HTTP hook).
package com.alibaba.dingpaas.base;

import java.util.HashMap;
import java.util.Map;

public final class DPSSettingService {
    private final Map<String, Object> values = new HashMap<>();
    private DPSAuthTokenCallback authTokenCallback;
    private DPSHttpRequestCallback httpRequest;

    private void put(String key, Object value) {
        synchronized (values) {
            values.put(key, value);
        }
    }

    /** A value set under that name (the setter's name without "set"), null when never set. */
    public Object get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    public void setDataPath(String path) { put("DataPath", path); }

    public String getDataPath() { return (String) get("DataPath"); }

    public void setAppKey(String appKey) { put("AppKey", appKey); }

    public void setAppID(String appId) { put("AppID", appId); }

    public void setAppName(String appName) { put("AppName", appName); }

    public void setAppVersion(String version) { put("AppVersion", version); }

    public void setDeviceId(String deviceId) { put("DeviceId", deviceId); }

    public void setDeviceName(String name) { put("DeviceName", name); }

    public void setDeviceType(String type) { put("DeviceType", type); }

    public void setDeviceLocale(String locale) { put("DeviceLocale", locale); }

    public void setOSName(String name) { put("OSName", name); }

    public void setOSVersion(String version) { put("OSVersion", version); }

    public void setEnvType(DPSEnvType envType) { put("EnvType", envType); }

    public void setLonglinkServerAddress(String address) { put("LonglinkServerAddress", address); }

    public void setEnableMultiConnection(boolean enable) { put("EnableMultiConnection", enable); }

    public void setEnableNetworkOptimize(boolean enable) { put("EnableNetworkOptimize", enable); }

    public void setBackupRequestConfig(HashMap<DPSBackupRequestRpc, String> config) { put("BackupRequestConfig", config); }

    public void setEnableSmartHeartbeat(boolean enable) { put("EnableSmartHeartbeat", enable); }

    public void setEnableRpcTimeoutHeartbeatDetect(boolean enable) { put("EnableRpcTimeoutHeartbeatDetect", enable); }

    public void setNetworkConfig(HashMap<String, Boolean> config) { put("NetworkConfig", config); }

    public void setFirstLoginConvSize(int size) { put("FirstLoginConvSize", size); }

    public void setAuthTokenCallback(DPSAuthTokenCallback callback) {
        this.authTokenCallback = callback;
    }

    public DPSAuthTokenCallback getAuthTokenCallback() {
        return authTokenCallback;
    }

    public void setHttpRequest(DPSHttpRequestCallback httpRequest) {
        this.httpRequest = httpRequest;
    }

    public DPSHttpRequestCallback getHttpRequest() {
        return httpRequest;
    }
}
