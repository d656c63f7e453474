/*
 * Produces the CdnConfig that says which config file to download, and picks the URL inside it.
 * fetch first reads the locally cached Orange custom config for the key. If that is missing, it
 * falls back to a one-entry config built from the default URL, and it reports the result at once.
 * It then registers a listener that reports again whenever that key's config updates. getConfigUrl
 * later picks a URL from a config, and it treats the sentinel DEFAULT_VERSION as "use the first
 * entry".
 */
package com.alibaba.android.intl.dp.cdn.config;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.intl.dp.cache.ICache;
import com.alibaba.android.intl.dp.cdn.CdnConfig;
import com.alibaba.android.intl.dp.jni.DataPhantJNI;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.intl.dp.utils.DPFlag;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.taobao.orange.OrangeConfig;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger5;

public class ConfigUrlFetcher {

  /**
   * Sentinel version that marks a config built from a plain default URL rather than parsed from
   * remote config.
   */
  public static final String DEFAULT_VERSION = "-100";

  private CdnConfig getDefaultCdnConfig(String configUrl) {
    ArrayList<CdnConfig.ConfigBean> cdnBeanList = new ArrayList<>();
    cdnBeanList.add(new CdnConfig.ConfigBean().setUrl(configUrl));
    return new CdnConfig().setConfig(cdnBeanList).setVersion(DEFAULT_VERSION);
  }

  public interface FetchListener {

    void onFetch(CdnConfig cdnConfig);

    void onCancel();
  }

  public void fetch(String orangeKey, String cdnUrl, ICache cache,
      @NonNull final FetchListener responseListener) {
    //     orange配置缓存 同步
    String customConfig = OrangeConfig.getInstance().getCustomConfig(orangeKey, "");
    CdnConfig cdnConfig = null;
    boolean orangeCdnFetched = false;
    // Unparsable JSON yields null here, which lets the default URL below take over.
    if (!TextUtils.isEmpty(customConfig)) {
      cdnConfig = getConfig(customConfig);
      orangeCdnFetched = cdnConfig != null;
    }

    // 本地配置优先于默认CDN配置
    if (cdnConfig == null && !TextUtils.isEmpty(cdnUrl)) {
      EventTrack.sendLog("使用默认CDN配置");
      cdnConfig = getDefaultCdnConfig(cdnUrl);
    }
    // Exactly one of onFetch or onCancel fires synchronously, before the update listener is
    // registered.
    if (cdnConfig != null) {
      Logger5.debug("DataPhantAndroid", "dp_startup_fetch src=" + (orangeCdnFetched ? "orange_cache" : "default_url"));
      responseListener.onFetch(cdnConfig);
    } else {
      responseListener.onCancel();
    }
    // Each call registers another listener, so repeated fetch calls for one key deliver repeated
    // callbacks.
    OrangePlatform
        .registerListener(orangeKey, (key, success) -> {
          // The callback can arrive for other keys, and those are ignored.
          if (!TextUtils.equals(orangeKey, key)) {
            return;
          }
          Logger5.debug("DataPhantAndroid", "dp_orange_callback_fired fromCache=" + success);
          String customConfig1 = OrangeConfig.getInstance().getCustomConfig(key, "");
          Logger5.debug("DataPhantAndroid", "customConfig: " + customConfig1);
          if (TextUtils.isEmpty(customConfig1)) {
            responseListener.onCancel();
            return;
          }
          DPFlag.get().markOrangeCDNInfo();
          // getConfig can return null for malformed JSON; the listener receives that null, and
          // fetchCDN turns it into a cancel.
          responseListener.onFetch(getConfig(customConfig1));
        });
  }

  /**
   * Any parse failure is caught and turned into a null return rather than thrown.
   */
  public CdnConfig getConfig(String customConfig1) {
    CdnConfig cdnConfig;
    try {
      cdnConfig = JsonMapper.json2pojo(customConfig1, CdnConfig.class);
    } catch (Exception e) {
      cdnConfig = null;
    }
    Logger5.debug("DataPhantAndroid", "cdnConfig: " + (cdnConfig != null ? "Y" : "N"));
    return cdnConfig;
  }

  /**
   * get appropriate config url.
   *
   * @param cdnConfig cdn config
   * @return appropriate config url
   */
  public String getConfigUrl(CdnConfig cdnConfig) {
    if (cdnConfig == null) {
      return null;
    }
    List<CdnConfig.ConfigBean> cdnBeanList = cdnConfig.getConfig();
    if (cdnBeanList == null || cdnBeanList.size() <= 0) {
      return null;
    }
    // Sentinel configs skip version matching and always use their first entry.
    if (DEFAULT_VERSION.equals(cdnConfig.getVersion()) && cdnConfig.getConfig()
        .get(0) != null) {
      return cdnConfig.getConfig().get(0).getUrl();
    }
    // Entries are tried in list order, and the first whose lowest_version compares non-negative
    // against the running library version wins, so list order sets priority. Entries without
    // lowest_version are never chosen.
    for (CdnConfig.ConfigBean bean : cdnBeanList) {
      if (bean == null) {
        continue;
      }
      String version = bean.getLowest_version();
      if (TextUtils.isEmpty(version)) {
        continue;
      }
      long c = DataPhantJNI.compareVersion(DataPhantJNI.version(), version);
      if (c >= 0) {
        return bean.getUrl();
      }
    }
    // Returns an empty string, not null, when nothing matches; fetchCDN treats both the same way.
    return "";
  }
}
