// Stand-in for mtop's WindVane bridge plugin (com.taobao.mtop.wvplugin.MtopWVPlugin): "send" runs the
// page's mtop call ({"api","v","data"}) through the mtop stand-in off the main thread and answers
// the page with the response's JSON ("ret" and "data"), as success when the API succeeded.
package com.taobao.mtop.wvplugin;

import android.os.Handler;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.taobao.windvane.jsbridge.WVResult;

import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.intf.Mtop;

import org.json.JSONObject;

public class MtopWVPlugin extends WVApiPlugin {
    public static final String PLUGIN_NAME = "MtopWVPlugin";

    public static void register() {
        WVPluginManager.registerPlugin(PLUGIN_NAME, MtopWVPlugin.class);
    }

    @Override
    public boolean execute(String action, String params, final WVCallBackContext callback) {
        if (!"send".equals(action)) {
            return false;
        }
        final MtopRequest request = new MtopRequest();
        try {
            JSONObject object = new JSONObject(params);
            request.setApiName(object.getString("api"));
            request.setVersion(object.optString("v", "1.0"));
            Object data = object.opt("param") != null ? object.opt("param") : object.opt("data");
            request.setData(data == null ? "{}" : data.toString());
        } catch (Exception e) {
            if (callback != null) {
                callback.error(new WVResult(WVResult.PARAM_ERR));
            }
            return true;
        }
        new Thread(() -> {
            MtopResponse response = Mtop.instance(null, mContext, null).build(request, null).syncRequest();
            WVResult result = new WVResult();
            result.addData("ret", response == null ? "FAIL" : response.getRetCode() + "::" + response.getRetMsg());
            JSONObject body = response == null ? null : response.getDataJsonObject();
            if (body != null) {
                result.addData("data", body);
            }
            boolean ok = response != null && response.isApiSuccess();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback == null) {
                    return;
                }
                if (ok) {
                    result.setSuccess();
                    callback.success(result);
                } else {
                    callback.error(result);
                }
            });
        }, "MtopWVPlugin").start();
        return true;
    }
}
