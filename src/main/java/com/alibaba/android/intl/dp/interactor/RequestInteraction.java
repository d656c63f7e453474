/*
 * Builds the request that identifies the user and context for an experiment key. generateRequest
 * combines three parts. The first is a diversion key, picked by the key type the native layer
 * reports for the experiment. The second is a fixed android/origin condition, enriched with
 * country, language and version from the config callback when one is present. The third is the
 * caller's custom conditions.
 */
package com.alibaba.android.intl.dp.interactor;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.intl.dp.bean.Condition;
import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.bean.Request;
import com.alibaba.android.intl.dp.jni.DataPhantJNI;
import com.alibaba.android.intl.dp.track.EventTrack;
import com.alibaba.android.sourcingbase.SourcingBase;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppInfoUtils;

public class RequestInteraction {
  // diversion key type
  public static final String DEVICE_ID = "deviceId";
  public static final String ACCOUNT_ID = "accountId";
  public static final String ALI_ID = "aliId";

  public static final String PLATFORM_ANDROID = "android";
  public static final String CHANNEL_ORIGIN = "origin";

  /**
   * May be null; generateCondition then sets only platform and channel.
   */
  DataPhantConfig mConfig;

  public RequestInteraction(DataPhantConfig config) {
    mConfig = config;
  }

  /**
   * Either entry may be null, and callers read the entries by these exact key strings.
   */
  private Map<String, String> diversionKeyResult(String diversionKey,
      String errorMsg) {
    Map<String, String> result = new HashMap<>();
    result.put("diversionKey", diversionKey);
    result.put("errorMsg", errorMsg);
    return result;
  }

  private Condition generateCondition() {
    Condition condition = (new Condition()).setPlatform("android")
        .setChannel("origin");
    if (mConfig != null && mConfig.getConfigCallback() != null) {
      return condition.setCountry(mConfig.getConfigCallback().getCountry())
          .setLanguage(mConfig.getConfigCallback().getLanguage())
          .setVersion(mConfig.getVersion());
    }
    return condition;
  }

  public Request generateRequest(String expKey, Map<String, String> exps) {
    // Only the key is used here; the error message from getDiversionKey is dropped.
    Map<String, String> keyResult = getDiversionKey(expKey, mConfig);
    return (new Request()).setDiversionKey(keyResult.get("diversionKey"))
        .setCondition(generateCondition()).setCustomConditions(exps);
  }

  @SuppressWarnings("ConstantConditions")
  public Map<String, String> getDiversionKey(String expKey, DataPhantConfig config) {
    String diversionKey = null;
    String errorMsg = null;
    // The native type string is URI-encoded before it is compared, so a type must equal one of the
    // constants after encoding.
    String sampleType = Uri.encode(DataPhantJNI.diversionKeyType(expKey));
    // Account and ali ids require a logged-in user: an empty id gives "need login", and a missing
    // config or callback leaves both key and message null.
    if (TextUtils.equals(sampleType, ACCOUNT_ID)) {
      if (config != null && config.getConfigCallback() != null) {
        diversionKey = config.getConfigCallback().getAccountId();
        if (diversionKey.length() != 0) {
          errorMsg = null;
        } else {
          errorMsg = "need login";
        }
      }
    } else if (TextUtils.equals(sampleType, ALI_ID)) {
      if (config != null && config.getConfigCallback() != null) {
        diversionKey = config.getConfigCallback().getAliId();
        if (diversionKey.length() != 0) {
          errorMsg = null;
        } else {
          errorMsg = "need login";
        }
      }
    } else if (TextUtils.equals(sampleType, DEVICE_ID)) {
      // Device ids need no login and never set an error message.
      diversionKey = AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext());
    } else {
      // Unknown non-empty types are only logged, and errorMsg stays null.
      if (TextUtils.isEmpty(sampleType)) {
        errorMsg = "empty sample type";
        EventTrack.sendLog("NoExperimentOrNoSampleType,testKey=" + expKey);
      } else {
        EventTrack.sendLog(
            "UndefineSampleType,testKey=" + expKey + ",sampleType=" + sampleType);
      }
    }
    // Logged on every path that ends without a key, including the "need login" cases.
    if (TextUtils.isEmpty(diversionKey)) {
      EventTrack.sendLog("diversionKey for " + expKey + " is nil");
    }
    return diversionKeyResult(diversionKey, errorMsg);
  }

}
