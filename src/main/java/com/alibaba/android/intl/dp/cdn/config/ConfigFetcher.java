/*
 * Downloads an experiment config body over HTTP once its URL is known. fetch asks ConfigUrlFetcher
 * for a CdnConfig, which comes either from the Orange custom config or from a default URL, and
 * hands each config it receives to fetchCDN. fetchCDN skips the download when the cache already
 * holds that version, picks a URL and passes it to sendRequestAsync. The request then runs
 * synchronously on the network queue and reports to the CDNResponse through onResponse, onError or
 * onCancel. ConfigUrlFetcher can report more than once per fetch, so one listener may receive
 * several callbacks.
 */
package com.alibaba.android.intl.dp.cdn.config;

import android.app.Application;
import android.nirvana.core.async.TaskFactory;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import anetwork.channel.Response;

import com.alibaba.android.intl.dp.cache.ICache;
import com.alibaba.android.intl.dp.cdn.CdnConfig;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.nio.charset.StandardCharsets;

import unnamed.ExecutorRegistry;
import unnamed.AnetRequest;
import unnamed.HttpSender;
import unnamed.Logger5;

/**
 * @description: ConfigFetcher is used to fetch cloud experiment from orange and cdn.
 */
public class ConfigFetcher implements IConfigFetcher {

  /**
   * Resolved once when the class loads and shared by every instance to build HTTP senders.
   */
  private static final Application mContext = SourcingBase.getInstance().getApplicationContext();
  private final ConfigUrlFetcher configUrlFetcher = new ConfigUrlFetcher();

  public interface CDNResponse {

    void onResponse(String version, String body);

    /**
     * Called when downloading the config fails.
     */
    void onError();

    void onCancel();
  }

  /**
   * Only status 200 with a non-null body counts as success; any other code, including other 2xx
   * codes, goes to onError.
   */
  private boolean isSuccess(Response response) {
    return response.getStatusCode() == 200 && response.getBytedata() != null;
  }

  private void notifyResponseCancel(CDNResponse responseListener) {
    if (responseListener != null) {
      responseListener.onCancel();
    }
  }

  @Override
  public void fetch(String configKey,
      @NonNull CDNResponse responseListener, String defaultConfigUrl, ICache cache) {
    EventTrack.sendLog("开始拉取Url: " + defaultConfigUrl);
    // This listener fires once right away and again on each later config update for the key, so
    // fetchCDN can run several times for one fetch call.
    configUrlFetcher.fetch(configKey, defaultConfigUrl, cache, new ConfigUrlFetcher.FetchListener() {

      @Override
      public void onFetch(CdnConfig cdnConfig) {
        fetchCDN(cache, cdnConfig, responseListener);
      }

      @Override
      public void onCancel() {
        notifyResponseCancel(responseListener);
      }
    });
  }


  public void fetchCDN(final ICache cache, CdnConfig cdnConfig,
      CDNResponse cdnResponse) {
    if (cdnConfig == null) {
      notifyResponseCancel(cdnResponse);
      return;
    }
    // A config built from the default URL carries the sentinel version. It skips the cache check
    // and is passed on with a null version, so it is downloaded every time. For example, a cache
    // version "7" and a config version "7" cancel here, but a sentinel config never does.
    final boolean isFallback = ConfigUrlFetcher.DEFAULT_VERSION.equals(cdnConfig.getVersion());
    if (!isFallback && TextUtils
        .equals(cache.getVersion(), cdnConfig.getVersion())) {
      EventTrack.sendLog("命中缓存");
      notifyResponseCancel(cdnResponse);
      return;
    }
    EventTrack.sendLog("缓存未命中 orange");
    // An empty result covers both a config with no entries and one where no entry matches the
    // running version.
    String configUrl = configUrlFetcher.getConfigUrl(cdnConfig);
    Logger5.debug("DataPhantAndroid", "configUrl: " + configUrl);
    if (TextUtils.isEmpty(configUrl)) {
      EventTrack.sendLog("invalid cdn url");
      notifyResponseCancel(cdnResponse);
      return;
    }
    sendRequestAsync(cdnResponse, configUrl, isFallback ? null : cdnConfig.getVersion());
  }

  /**
   * do actual request to download cdn config
   *
   * @param configUrl     cdn config url
   * @param cdnResponse   cdn response
   * @param cacheVersion  version handed to the response, null for the default config
   */
  public void sendRequest(String cacheVersion,
      String configUrl, CDNResponse cdnResponse) {
    // A monotonic clock, so wall-clock changes do not affect the duration logged at the end.
    long beforeTime = SystemClock.elapsedRealtime();
    EventTrack.sendLog("拉取网络数据:" + configUrl);
    // Blocks the calling thread until the response arrives; sendRequestAsync moves this work onto
    // the network queue.
    Response response = new HttpSender(mContext)
        .syncSend(new AnetRequest(configUrl), null);
    Logger5.debug("DataPhantAndroid",
        "updateExpConfigWith: " + response.getStatusCode());
    if (isSuccess(response)) {
      String data = new String(response.getBytedata(), StandardCharsets.UTF_8);
      Logger5.debug("DataPhantAndroid", "updateExpConfigWith body: " + data);
      if (cdnResponse != null) {
        cdnResponse.onResponse(cacheVersion, data);
      }
      Logger5.debug("DataPhantAndroid", "updateExpConfigWith: " + data);
    } else {
      if (cdnResponse != null) {
        cdnResponse.onError();
        String errorCode = "code: " + response.getStatusCode() + " desc:" + response.getDesc()
            + " error:" + response.getError();
        EventTrack.sendLog("fail download cdn file error " + errorCode);
      }
    }
    // The duration is logged on both success and failure.
    EventTrack
        .sendLog("CDN拉取耗时",
            String.valueOf(SystemClock.elapsedRealtime() - beforeTime));
  }


  /**
   * Runs {@link ConfigFetcher#sendRequest(String, String, CDNResponse)} asynchronously.
   */
  @Override
  public void sendRequestAsync(CDNResponse cdnResponse, String configUrl, String version) {
    // The task runs on the shared network executor, so every callback arrives on that worker
    // thread and not on the caller's thread.
    TaskFactory.forJob(() -> {
      sendRequest(version, configUrl, cdnResponse);
      return null;
    }).executeOn(ExecutorRegistry.getNetworkQueue());
  }

}
