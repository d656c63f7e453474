/*
 * Loads the experiment config from the CDN and from its disk cache and pushes it into the native
 * layer through resetExperimentConfig. fetch goes through the config fetcher together with the
 * cache, loadNetDataIgnoreCache sends a direct async request, and initCache replays the stored
 * copy. Every outcome of a request (response, error or cancel) marks DPFlag and runs the shared
 * onResponse runnable, then the optional callback.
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

public class ConfigCDNFetcher implements ICDNFetcher {

    /**
     * Joined with the app id to form the request URL.
     */
    public static final String DEFAULT_CDN_URL_PREFIX = "https://s.alicdn.com/@xconfig/dataphant/app/";

    public IConfigFetcher configFetcher = new ConfigFetcher();

    Cache cache = new Cache("dp_sdk_config_info", "dp_sdk_config_version");

    private final Runnable onResponse;

    public ConfigCDNFetcher(Runnable onResponse) {
        this.onResponse = onResponse;
    }

    /**
     * Builds a listener bound to one callback, which is null for plain fetches. Cancel and error
     * both mark the net as initialized, while a response marks CDNResponse instead before the
     * payload is applied.
     */
    @NonNull
    private ConfigFetcher.CDNResponse getConfigResponse(FetchCallback callback) {
        return new ConfigFetcher.CDNResponse() {
            @Override
            public void onCancel() {
                DPFlag.get().markNetInitialized();
                notifyInitialized();
                if (callback != null) {
                    callback.call();
                }
            }

            @Override
            public void onError() {
                DPFlag.get().markNetInitialized();
                notifyInitialized();
                if (callback != null) {
                    callback.call();
                }
            }

            @Override
            public void onResponse(String version, String response) {
                DPFlag.get().markCDNResponse();
                ConfigCDNFetcher.this.onCDNInfoResponse(version, response);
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

    /**
     * Applies the payload to native first and only then writes it to the cache. Any Throwable from
     * either step is dropped, and the finally block runs the runnable even when applying or saving
     * fails.
     */
    private void onCDNInfoResponse(String version, String response) {
        try {
            EventTrack.sendLog("拉取网络数据成功:" + !TextUtils.isEmpty(response));
            DataPhantJNI.resetExperimentConfig(response);
            cache.saveCache(response, version);
            EventTrack.sendLog("net resetExperimentConfig");
        } catch (Throwable throwable) {} finally {
            notifyInitialized();
        }
    }

    @Override
    public void fetch(DataPhantConfig config) {
        String cdnUrl = "";
        // With no app id the URL stays empty; an id of abc gives the prefix followed by abc.
        if (!TextUtils.isEmpty(config.getAppId())) {
            cdnUrl = DEFAULT_CDN_URL_PREFIX + config.getAppId();
        }
        configFetcher.fetch(config.getConfigName(), getConfigResponse(null), cdnUrl, cache);
    }

    @Override
    public Cache getCache() {
        return cache;
    }

    @Override
    public void initCache() {
        // An empty file means no config was saved, so the stored version is reported and cleared
        // to keep it from outliving its content. The empty value is still passed to native.
        String configInfo = cache.getCache();
        LogUtil.log("DataPhantAndroid", "local info: " + configInfo);
        if (TextUtils.isEmpty(configInfo)) {
            EventTrack.sendLog("read json empty", "version=" + cache.getVersion());
            cache.clearVersion();
        }
        DataPhantJNI.resetExperimentConfig(configInfo);
    }

    @Override
    public void loadNetDataIgnoreCache(DataPhantConfig config, FetchCallback latch) {
        String cdnUrl = "";
        if (!TextUtils.isEmpty(config.getAppId())) {
            cdnUrl = DEFAULT_CDN_URL_PREFIX + config.getAppId();
        }
        EventTrack.sendLog("ingnoreCache 开始拉取Url: " + cdnUrl);
        // The current time in milliseconds, so each forced request carries a different value.
        String request = String.valueOf(System.currentTimeMillis());
        configFetcher.sendRequestAsync(getConfigResponse(latch), cdnUrl, request);
    }
}
