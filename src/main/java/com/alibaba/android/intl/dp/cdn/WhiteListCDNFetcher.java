/*
 * Syncs the white list between the CDN, its disk cache and the native layer via resetWhiteList.
 * fetch uses the cache-aware path, loadNetDataIgnoreCache bypasses it with a direct async request,
 * and initCache replays the stored copy. Only a successful response runs the shared runnable;
 * error and cancel mark the white-list flag and call the callback alone.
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

public class WhiteListCDNFetcher implements ICDNFetcher {
    static final String DEFAULT_WHITE_LIST_URL_PREFIX = "https://s.alicdn.com/@xconfig/dataphant/app/whitelist/";

    public IConfigFetcher whiteListFetcher = new ConfigFetcher();

    Cache cache = new Cache("dp_sdk_whitelist_config_info", "dp_sdk_whitelist_config_version");

    private final Runnable onResponse;

    public WhiteListCDNFetcher(Runnable onResponse) {
        this.onResponse = onResponse;
    }

    @NonNull
    private ConfigFetcher.CDNResponse getWhiteListResponseListener(FetchCallback callback) {
        // Listener tied to one callback, which is null for plain fetches. Every path marks the
        // white-list flag and then calls the callback if set, which keeps a shared completion
        // count moving even on failure.
        return new ConfigFetcher.CDNResponse() {
            @Override
            public void onCancel() {
                DPFlag.get().markWhiteListResponse();
                if (callback != null) {
                    callback.call();
                }
            }

            @Override
            public void onError() {
                DPFlag.get().markWhiteListResponse();
                if (callback != null) {
                    callback.call();
                }
            }

            // The payload goes to native before it is cached, so a save failure never undoes the
            // native reset. Anything thrown is dropped, and finally still notifies and calls back.
            @Override
            public void onResponse(String version, String response) {
                try {
                    DPFlag.get().markWhiteListResponse();
                    EventTrack.sendLog("拉取白名单数据成功:" + !TextUtils.isEmpty(response));
                    DataPhantJNI.resetWhiteList(response);
                    cache.saveCache(response, version);
                    EventTrack.sendLog("net resetWhiteList");
                } catch (Throwable t) {} finally {
                    notifyInitialized();
                    if (callback != null) {
                        callback.call();
                    }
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
        // No app id leaves the URL empty; id abc yields the white-list prefix plus abc.
        if (!TextUtils.isEmpty(config.getAppId())) {
            cdnUrl = DEFAULT_WHITE_LIST_URL_PREFIX + config.getAppId();
        }
        whiteListFetcher.fetch(config.getWhiteListConfigName(), getWhiteListResponseListener(null), cdnUrl, cache);
    }

    @Override
    public Cache getCache() {
        return cache;
    }

    @Override
    public void initCache() {
        // When the file is empty, the stored version is logged and cleared so it cannot claim
        // content that is gone. Native still receives the empty value.
        String whiteListInfo = cache.getCache();
        LogUtil.log("DataPhantAndroid", "whiteList info: " + whiteListInfo);
        if (TextUtils.isEmpty(whiteListInfo)) {
            EventTrack.sendLog("read whitelist json empty", "version=" + cache.getVersion());
            cache.clearVersion();
        }
        DataPhantJNI.resetWhiteList(whiteListInfo);
    }

    @Override
    public void loadNetDataIgnoreCache(DataPhantConfig config, FetchCallback callback) {
        String cdnUrl = "";
        if (!TextUtils.isEmpty(config.getAppId())) {
            cdnUrl = DEFAULT_WHITE_LIST_URL_PREFIX + config.getAppId();
        }
        EventTrack.sendLog("ingnoreCache 开始拉取Url: " + cdnUrl);
        // A millisecond clock value, distinct for each forced request made at least a millisecond
        // apart.
        String request = String.valueOf(System.currentTimeMillis());
        whiteListFetcher.sendRequestAsync(getWhiteListResponseListener(callback), cdnUrl, request);
    }
}
