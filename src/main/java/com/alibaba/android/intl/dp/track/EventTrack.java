/*
 * Reports experiment outcomes and diagnostic messages to the business tracking service under three
 * fixed event names. sendAbSuccess and sendAbError report how fetching an experiment config turned
 * out. sendLog always writes to the debug logger but forwards to tracking only in testing builds.
 */
package com.alibaba.android.intl.dp.track;

import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import com.alibaba.android.intl.dp.bean.Response;
import com.alibaba.android.intl.dp.jni.DataPhantJNI;
import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.Logger5;

public class EventTrack {


  public static void sendAbError(String expKey, Response response) {
    // A null response sends nothing.
    if (response == null) return;
    TrackMap map = new TrackMap();
    map.put("failCode", String.valueOf(response.getCode()));
    map.put("failMsg", response.getMessage());
    map.put("exp_key", expKey);
    map.put("version", response.getVersion());
    BusinessTrackInterface.getInstance().sendCustomEvent(AB_ERROR, map);
    Logger5.debug("DataPhantAndroid", "send error:" + expKey);
  }

  public static void sendAbSuccess(String expKey, String key, Response response) {
    TrackMap map = new TrackMap();
    map.put("exp_id", response.getExperimentId());
    map.put("exp_ver", response.getReleaseId());
    map.put("key_type", response.getExperimentKeyType());
    map.put("segment_id", response.getSegmentId());
    // The group id is reported under the bucket_id field.
    map.put("bucket_id", String.valueOf(response.getGroupId()));
    map.put("diver_key", key);
    map.put("ver", DataPhantJNI.version());
    map.put("exp_key", expKey);
    map.put("version", response.getVersion());
    BusinessTrackInterface.getInstance().sendCustomEvent(AB_SUCCESS, map);
    Logger5.debug("DataPhantAndroid", "send success:" + key);
  }

  public static void sendLog(String msg) {
    sendLog(msg, "");
  }

  public static void sendLog(String msg, String detail) {
    TrackMap trackMap = new TrackMap();
    trackMap.put("msg", msg);
    // The extra field is added only for non-empty detail, so the one-argument overload sends just
    // msg.
    if (!TextUtils.isEmpty(detail)) {
      trackMap.put("extra", detail);
    }
    // Outside testing builds these log events reach only the debug logger.
    if (SourcingBase.getInstance().getRuntimeContext().isTestingApp()) {
      BusinessTrackInterface.getInstance().sendCustomEvent(DP_LOG, trackMap);
    }
    Logger5.debug("DataPhantAndroid", msg + " " + detail);
  }

  public static final String AB_ERROR = "dpab_app_get_ab_config_fail";
  public static final String AB_SUCCESS = "dpab_app_get_ab_config_succ";
  public static final String DP_LOG = "dpab_app_log";
}
