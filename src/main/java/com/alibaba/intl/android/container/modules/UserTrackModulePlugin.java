/*
 * Exposes user-tracking actions to hybrid pages by mapping action names from onMethodCall onto
 * BusinessTrackInterface, MonitorTrackInterface and the UT tracker. Calls through a
 * HybridResultCallback whose web view is pre-rendered and not attached are rejected before any
 * tracking. Each recognised action sends success right after its tracking call; exposure events
 * are only scheduled on the default queue before success is sent. Unrecognised actions go to a
 * UserTrackModulePluginV2 instance, and the context of the latest call is kept for the page enter,
 * appear and disappear actions.
 */
package com.alibaba.intl.android.container.modules;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.HybridResultCallback;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.ut.mini.UTAnalytics;

import java.util.HashMap;
import java.util.Map;

import unnamed.ExecutorRegistry;
import unnamed.Logger5;

public class UserTrackModulePlugin extends BaseModulePlugin {

    private static final String TAG = "UserTrackModulePlugin";
    /**
     * Overwritten on every onMethodCall; the page actions cast it to Activity.
     */
    private Context mContext;

    private final UserTrackModulePluginV2 mUserTrackModulePluginV2 = new UserTrackModulePluginV2();

    public UserTrackModulePlugin() {
    }

    public void commitClick(String pageName, String controlName, Map<String, String> args) {
        BusinessTrackInterface.getInstance().onClickEvent(pageName, controlName, new TrackMap(args));
    }

    public void updateNextProp(Map<String, String> args) {
        UTAnalytics.getInstance().getDefaultTracker().updateNextPageProperties(args);
    }

    /**
     * Records a page enter with automatic page tracking turned off around it, then updates page
     * properties. During the enter, "spm-cnt" is replaced by the interface's current value.
     * Afterwards the caller's own value is restored, or the key is removed if it was empty. The
     * caller's args map is modified in place, including "_allow_override_value" set to "true".
     */
    public void commitEnter(Context context, String pageName, String url, Map<String, String> args) {
        if (args == null) {
            args = new HashMap<>();
        }
        args.put("_allow_override_value", "true");
        String spmCnt = args.get("spm-cnt");
        args.put("spm-cnt", BusinessTrackInterface.getInstance().getSpmCnt());
        // A context that isn't an Activity throws ClassCastException here, which this method does
        // not catch.
        BusinessTrackInterface.getInstance().disableAutoPageTrack((Activity) context);
        PageTrackInfo ti = new PageTrackInfo(pageName);
        BusinessTrackInterface.getInstance().onPageEnter(context, ti, new TrackMap(args));
        BusinessTrackInterface.getInstance().enableAutoPageTrack((Activity) context);
        if (!TextUtils.isEmpty(spmCnt)) {
            args.put("spm-cnt", spmCnt);
        }else {
            args.remove("spm-cnt");
        }
        BusinessTrackInterface.getInstance().updatePageProperties(context, new PageTrackInfo(pageName), new TrackMap(args));
    }

    public void commitCustom(String pageName, String eventId, Map<String, String> args) {
        BusinessTrackInterface.getInstance().onCustomEvent(pageName, eventId, new TrackMap(args));
    }

    /**
     * Uses the same disable, enter, enable pattern as commitEnter, with the fixed page name
     * "HybridDefault" and empty args.
     */
    public void pageAppear(Context context) {
        Activity activity = (Activity) context;
        BusinessTrackInterface.getInstance().disableAutoPageTrack(activity);
        PageTrackInfo ti = new PageTrackInfo("HybridDefault");
        BusinessTrackInterface.getInstance().onPageEnter(context, ti, new TrackMap());
        BusinessTrackInterface.getInstance().enableAutoPageTrack(activity);
    }

    public void pageDisAppear(Context context) {
        BusinessTrackInterface.getInstance().onPageLeave(context);
    }

    public void monitorSuccess(JSONObject params) {
        if (params == null) {
            return;
        }
        // The fastjson object's inner map, including all of its keys, is committed as the monitor
        // payload; null params are ignored.
        MonitorTrackInterface.getInstance().commit("commitSucc", params.getInnerMap());
    }

    public void monitorFail(JSONObject params) {
        if (params == null) {
            return;
        }
        MonitorTrackInterface.getInstance().commit("commitFail", params.getInnerMap());
    }

    @Override
    public String getRegisterPluginToken() {
        return "7xki7JER9FJzAPdOEpuo8SxQHaf+TDlsS3JjO/mSjv4=";
    }

    @Override
    public Result onMethodCall(Context context, String action, JSONObject params) {
        return null;
    }

    @Override
    public boolean onMethodCall(Context context, final String action, final JSONObject params, final ResultCallback resultCallback) {
        mContext = context;

        // A pre-rendered, unattached web view gets "has_illegal_execution" set in its metadata and
        // a failure with code 4. Returning true marks the call as handled, so neither this plugin
        // nor V2 tracks it.
        if (resultCallback instanceof HybridResultCallback) {
            final IHybridWebViewBase hybridWebViewBase = ((HybridResultCallback) resultCallback).getHybridWebViewBase();
            if (null != hybridWebViewBase && hybridWebViewBase.isPreRenderWebViewNoAttached()) {
                hybridWebViewBase.addMetaData("has_illegal_execution","1");
                resultCallback.sendResult(Result.setResultFail("userTrack module can not be called in prerender status",4));
                return true;
            }
        }

        // Missing params return false before any action, and the V2 plugin is not consulted.
        if (params == null) {
            return false;
        }
        if ("commitClick".equals(action)) {
            commitClick(params.getString("pageName"), params.getString("controlName"), params.getObject("args", Map.class));
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        }else if ("commitExposure".equals(action)) {
            // Exposure is committed on the default queue, and success is sent without waiting for
            // it.
            TaskFactory.forJob(() -> {
                if (params == null) {
                    return null;
                }
                commitExposure(params.getString("pageName"), params.getString("exposeName"),params.getIntValue("exposeTime"), params.getObject("args", Map.class));
                return null;
            }).executeOn(ExecutorRegistry.getDefaultQueue());
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        } else if ("commitEnter".equals(action) || "commitUpdate".equals(action)) {
            commitEnter(mContext, params.getString("pageName"), params.getString("pageURL"), params
                    .getObject("args", Map.class));
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        } else if ("commitCustom".equals(action)) {
            commitCustom(params.getString("pageName"), params.getString("eventName"), params.getObject("args", Map.class));
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        } else if ("commitPageAppear".equals(action)) {
            pageAppear(mContext);
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        } else if ("commitPageDisAppear".equals(action)) {
            pageDisAppear(mContext);
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        } else if ("commitMonitorSuccess".equals(action)) {
            monitorSuccess(params);
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        } else if ("commitMonitorFail".equals(action)) {
            monitorFail(params);
            resultCallback.sendResult(Result.setResultSuccess());
            return true;
        }

        // Any action not matched above is delegated; an exception there is logged and reported as
        // unhandled by returning false.
        if (mUserTrackModulePluginV2 != null) {
            try {
                return mUserTrackModulePluginV2.onMethodCall(mContext, action, params, resultCallback);
            } catch (Exception e) {
                Logger5.error(TAG, e.getMessage());
                return false;
            }
        }

        return false;
    }

    /**
     * Commits an exposure event with exposeTime sent as its decimal string; a missing "exposeTime"
     * read through getIntValue arrives as 0. Like commitEnter, it writes "_allow_override_value"
     * into the caller's map.
     */
    public void commitExposure(String pageName, String eventId,int exposeTime, Map<String, String> args) {
        if (args == null) {
            args = new HashMap<>();
        }
        args.put("_allow_override_value", "true");
        BusinessTrackInterface.getInstance().onExposureEvent(new PageTrackInfo(pageName),eventId,String.valueOf(exposeTime),new TrackMap(args));
    }

}
