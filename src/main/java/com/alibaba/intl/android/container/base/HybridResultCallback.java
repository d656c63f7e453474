/*
 * Bridges a plugin Result back to a WindVane JavaScript callback and reports each call to
 * monitoring. The constructor only stores the web view and callback context, and update must set
 * module, method and params before sendResult, since sendResult and getAppMonitorTracker read
 * those fields. sendResult converts the fastjson result into an org.json payload and answers with
 * success, keep-alive success or error. It then sends a custom track event and a real-time log
 * entry carrying the final status.
 */
package com.alibaba.intl.android.container.base;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.webview.IWVWebView;

import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.h5.realtimelog.RealTimeLogUtil;
import com.alibaba.mtl.appmonitor.AppMonitor;

import org.json.JSONException;

/**
 * 包装Hybrid的callback，统一返回
 * @packageName com.alibaba.intl.android.container.base
 */
public class HybridResultCallback implements ResultCallback {

    protected final static String APP_MONITOR_MODULE = "ASApp";
    protected final static String APP_MONITOR_MODULE_POINT = "Container";
    protected WVCallBackContext mCallBackContext = null;
    protected IWVWebView mWebView = null;

    protected String mMethod;
    protected String mModule;
    protected JSONObject mParams = null;

    /**
     * 构造函数
     *
     * @param webView
     * @param callBackContext
     */
    public HybridResultCallback(IWVWebView webView, WVCallBackContext callBackContext) {
        mWebView = webView;
        mCallBackContext = callBackContext;
    }

    /**
     * Builds the AppMonitor tracker JSON from module, method and the web view URL; if anything
     * throws, for example when there is no web view, the literal "{}" is returned.
     */
    public String getAppMonitorTracker(){
        String result = "{}";
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "bridge");
            jsonObject.put("subType", "call");
            jsonObject.put("moduleName", mModule);
            jsonObject.put("methodName", mMethod);
            jsonObject.put("env", "H5");
            jsonObject.put("url", mWebView.getUrl());
            result = jsonObject.toJSONString();
        }catch (Exception ex){
            // just do nothing
        }
        return result;
    }

    @Override
    public void sendResult(Result result) {
        // Stays HY_SUCCESS unless the failure branch runs, and is handed to the real-time log at
        // the end.
        String status = "HY_SUCCESS";
        TrackMap trackMap = new TrackMap();
        trackMap.put("module", mModule);
        trackMap.put("method", mMethod);
        trackMap.put("env", "h5");
        if(mParams != null){
            // Params are recorded, as their string form, only when present.
            trackMap.put("param", String.valueOf(mParams));
        }

        WVResult wvResult;
        if (result.isSuccess()) {
            wvResult = new WVResult();
            // The fastjson object is reparsed from its JSON text because WVResult takes an
            // org.json object; if that parse throws, the result is sent without data.
            String jsonString = result.getResultJSONObject().toJSONString();
            try {
                org.json.JSONObject data = new org.json.JSONObject(jsonString);
                wvResult.setData(data);
            } catch (JSONException ex){
            }
            // Keep-alive results are marked success explicitly and sent as a JSON string through
            // successAndKeepAlive; other results go through success with the WVResult object.
            if (!result.isKeepAlive()) {
                mCallBackContext.success(wvResult);
            } else {
                wvResult.setSuccess();
                mCallBackContext.successAndKeepAlive(wvResult.toJsonString());
            }
            // 构造打点数据上报
            trackMap.put("isSuccess", String.valueOf(true));
            AppMonitor.Alarm.commitSuccess(APP_MONITOR_MODULE, APP_MONITOR_MODULE_POINT, getAppMonitorTracker());
        } else {
            wvResult = new WVResult();
            JSONObject jsonObject = result.getResultJSONObject();
            int errorCode = 0;
            String errorMsg = "";

            // errorCode and errorMessage are read for the AppMonitor failure record, and the whole
            // result object is copied into the error payload.
            try {
                errorCode = jsonObject.getIntValue("errorCode");
                errorMsg = jsonObject.getString("errorMessage");
                org.json.JSONObject data = new org.json.JSONObject(jsonObject.toJSONString());
                wvResult.setData(data);
            } catch (JSONException ex){}
            mCallBackContext.error(wvResult);
            // 构造打点数据上报
            trackMap.put("isSuccess", String.valueOf(false));
            // Only failures put the full payload into the track map.
            trackMap.put("result", wvResult.toJsonString());
            // app monitor埋点
            AppMonitor.Alarm.commitFail(APP_MONITOR_MODULE, APP_MONITOR_MODULE_POINT,
                getAppMonitorTracker(), String.valueOf(errorCode), errorMsg);
            status = "HY_FAILED";
        }
        // Both branches reach this point, so each sendResult emits one "container" custom event
        // and one real-time log entry.
        MonitorTrackInterface.getInstance().sendCustomEvent("container", trackMap);
        RealTimeLogUtil.jsApiCallbackLog(mCallBackContext, mModule, mMethod, JSON.parse(wvResult.toJsonString()), status);
    }

    public WVCallBackContext getCallBackContext(){
        return mCallBackContext;
    }

    /**
     * 通过该回调，获取当前的webview对象
     */
    public IWVWebView getWebView() {
        if(mWebView != null) {
            return mWebView;
        }
        return null;
    }

    /**
     * 获取hybrid的webView对象，防止类型转换
     */
    public IHybridWebViewBase getHybridWebViewBase() {
        // Returns null when the web view is absent or is not a hybrid web view, so callers need no
        // cast.
        if (mWebView instanceof IHybridWebViewBase) {
            return (IHybridWebViewBase) mWebView;
        }
        return null;
    }

    /**
     * 判断预渲染WebView是否暂未Attach状态
     */
    public boolean isPreRenderWebViewNoAttached() {
        IHybridWebViewBase hybridWebViewBase = getHybridWebViewBase();
        if (hybridWebViewBase != null) {
            return hybridWebViewBase.isPreRenderWebViewNoAttached();
        }
        // A plain WindVane web view, or none at all, reports false.
        return false;
    }

    /**
     * Call this before sendResult; it replaces earlier values, so the instance reports whichever
     * call was set last.
     */
    public void update(String module, String method, JSONObject param){
       mModule = module;
       mMethod = method;
       mParams = param;
    }
}
