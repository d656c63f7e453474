/*
 * Keeps the launch config in step with the CDN and its own disk cache, feeding each copy to the
 * native layer through resetLaunchConfig. Its flow matches the experiment-config fetcher, with its
 * own URL prefix, config name and cache keys. Error and cancel here only mark the launch flag and
 * call the callback, without running the shared runnable.
 */
package com.alibaba.android.intl.dp.cdn;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.cache.Cache;
import com.alibaba.android.intl.dp.cdn.config.ConfigFetcher;
import com.alibaba.android.intl.dp.cdn.config.IConfigFetcher;
import com.alibaba.android.intl.dp.jni.DataPhantJNI;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.intl.dp.utils.DPFlag;
import com.alibaba.android.intl.dp.utils.FetchCallback;

import unnamed.LogUtil;

public class LaunchCDNFetcher implements ICDNFetcher {

    static final String DEFAULT_LAUNCH_LIST_URL_PREFIX = "https://s.alicdn.com/@xconfig/dataphant/app/launch/";

    public IConfigFetcher configFetcher = new ConfigFetcher();

    /**
     * These keys differ from the other two fetchers' keys, so the three payloads never share a
     * file or a version entry.
     */
    Cache cache = new Cache("dp_sdk_launch_config_info", "dp_sdk_launch_config_version");

    private final Runnable onResponse;

    public LaunchCDNFetcher(Runnable onResponse) {
        this.onResponse = onResponse;
    }

    /**
     * A response marks the flag, applies the payload natively and then caches it. Anything that
     * step throws is dropped, and the finally block still runs the runnable and the callback, so a
     * barrier counting callbacks sees this fetcher finish.
     */
    @NonNull
    private ConfigFetcher.CDNResponse getConfigResponseListener(FetchCallback callback) {
        return new ConfigFetcher.CDNResponse() {
            @Override
            public void onResponse(String version, String response) {
                try {
                    DPFlag.get().markLaunchConfigResponse();
                    EventTrack.sendLog("拉取推全数据成功:" + !TextUtils.isEmpty(response));
                    DataPhantJNI.resetLaunchConfig(response);
                    cache.saveCache(response, version);
                    EventTrack.sendLog("net resetLaunchList");
                } catch (Throwable t) {} finally {
                    notifyInitialized();
                    if (callback != null) {
                        callback.call();
                    }
                }
            }

            @Override
            public void onCancel() {
                // Calls the callback even on cancel, so a shared completion count still advances.
                DPFlag.get().markLaunchConfigResponse();
                if (callback != null) {
                    callback.call();
                }
            }

            @Override
            public void onError() {
                DPFlag.get().markLaunchConfigResponse();
                if (callback != null) {
                    callback.call();
                }
            }
        };
    }

    private void notifyInitialized() {
        if (onResponse != null) {
            onResponse.run();
        }
    }

    @Override
    public void fetch(DataPhantConfig config) {
        String cdnUrl = "";
        // Without an app id the URL stays empty; id abc gives the launch prefix plus abc.
        if (!TextUtils.isEmpty(config.getAppId())) {
            cdnUrl = DEFAULT_LAUNCH_LIST_URL_PREFIX + config.getAppId();
        }
        configFetcher.fetch(config.getLaunchConfigName(), getConfigResponseListener(null), cdnUrl, cache);
    }

    @Override
    public Cache getCache() {
        return cache;
    }

    @Override
    public void initCache() {
        // An empty launch cache reports and clears its stored version, then still resets the
        // native launch config with that empty value.
        String info = cache.getCache();
        LogUtil.log("DataPhantAndroid", "launch cache info: " + info);
        if (TextUtils.isEmpty(info)) {
            EventTrack.sendLog("read launch json empty", "version=" + cache.getVersion());
            cache.clearVersion();
        }
        DataPhantJNI.resetLaunchConfig(info);
    }

    @Override
    public void loadNetDataIgnoreCache(DataPhantConfig config, FetchCallback callback) {
        String cdnUrl = "";
        if (!TextUtils.isEmpty(config.getAppId())) {
            cdnUrl = DEFAULT_LAUNCH_LIST_URL_PREFIX + config.getAppId();
        }
        EventTrack.sendLog("ignoreCache 开始拉取Url: " + cdnUrl);
        // A millisecond timestamp, so each forced request passes a fresh value.
        String request = String.valueOf(System.currentTimeMillis());
        configFetcher.sendRequestAsync(getConfigResponseListener(callback), cdnUrl, request);
    }
}
