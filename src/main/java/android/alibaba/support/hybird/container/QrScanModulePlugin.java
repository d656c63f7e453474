/*
 * Serves the page method "scan" by opening a scan page and waiting for a local broadcast that
 * carries its result. startScan registers a one-shot receiver and then opens the page, either by a
 * URL route or through a router class looked up by reflection. The receiver answers the callback
 * with the scanned text and type, then unregisters itself. The only shared state is the single
 * scanReceiver field, so each new scan replaces the previous listener.
 */
package android.alibaba.support.hybird.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.lang.reflect.Method;

import unnamed.WebUrlUtils;

public class QrScanModulePlugin extends BaseModulePlugin {
    public static final String TAG = "QrScanModulePlugin";

    /**
     * scanAction is the broadcast that carries a result. It is also the action value passed to the
     * scan page in both the route URL and the reflection bundle.
     */
    public final String scanAction = "plugin_scan";
    public final String cancelAction = "plugin_scan_cancel";

    /**
     * Holds at most one registered receiver at a time. It is null when no scan is pending.
     */
    public BroadcastReceiver scanReceiver;


    /**
     * Unregistering first keeps repeated scans from stacking receivers. An earlier scan's callback
     * then never receives an answer.
     */
    public final void registerScanReceiver(final ResultCallback callback) {
        unregisterScanReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(scanAction);
        intentFilter.addAction(cancelAction);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A cancel broadcast sends nothing to the callback; it only unregisters the
                // receiver.
                if (intent != null && intent.getAction().equalsIgnoreCase(scanAction)) {
                    String scanResult = intent.getStringExtra("_scan_result");
                    // Type is -1 when the scan page omits SCAN_TYPE.
                    int scanType = intent.getIntExtra("SCAN_TYPE", -1);
                    JSONObject resultObj = new JSONObject();
                    resultObj.put("result", scanResult);
                    resultObj.put("type", scanType);
                    callback.sendResult(Result.setResultSuccess(resultObj));
                }
                // Runs for both actions, which makes the receiver one-shot.
                finishScan(QrScanModulePlugin.this);
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this process. Using the
        // application context keeps the registration independent of any single Activity.
        LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext())
                .registerReceiver(scanReceiver, intentFilter);
    }


    public final void unregisterScanReceiver() {
        if (scanReceiver != null) {
            LocalBroadcastManager.getInstance(SourcingBase.getInstance().getApplicationContext())
                    .unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    public void startScan(Context context, JSONObject options, ResultCallback callback) {
        // Null options become "" and fail at once. An empty object such as {} serializes to "{}"
        // and still proceeds.
        String paramJsonStr = options != null ? options.toJSONString() : "";
        boolean isParamEmpty = TextUtils.isEmpty(paramJsonStr);
        //如果参数为空，回调错误
        if (isParamEmpty) {
            callback.sendResult(Result.setResultFail("params is empty"));
            return;
        }
        // the scan page reports its result through a local broadcast
        registerScanReceiver(callback);
        // The main app and the Accio app route by URL. Other hosts call the router through
        // reflection; any failure there unregisters the receiver and reports a failure.
        boolean isAliSupplier = WebUrlUtils.isMainApp();
        if (isAliSupplier || SourcingBase.getInstance().getRuntimeContext().isAccioApp()) {
            RouteConfig.getInstance().getRouteApi().jumpPage(context, "enalibaba://qr_scan?action=plugin_scan");
        } else {
            try {
                // The router is looked up at runtime, so hosts without that class land in the
                // catch below instead of failing to load this plugin.
                Class<?> router = Class.forName("com.alibaba.icbu.alisupplier.router.UIPageRouter");
                Method method = router.getMethod("startActivity", Context.class, String.class, Bundle.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", scanAction);
                // startActivity is invoked as a static method, hence the null receiver.
                method.invoke(null, context, "common_scan", bundle);
            } catch (Throwable e) {
                unregisterScanReceiver();
                callback.sendResult(Result.setResultFail("scan page open failed"));
            }
        }
    }

    /**
     * Static entry point the receiver uses to unregister its own plugin instance.
     */
    public static void finishScan(QrScanModulePlugin scant) {
        scant.unregisterScanReceiver();
    }

    @Override
    public String getRegisterPluginToken() {
        return "kYxNaqA+wN3F694UW+JpYBQtbgjW9N2goKo/YHsfddI=";
    }

    @Override
    public Result onMethodCall(Context context, String method, JSONObject param) {
        // The synchronous form is not served; page calls go through the callback overload below.
        return null;
    }

    @Override
    public boolean onMethodCall(final Context context, String methodName, JSONObject paramObj, final ResultCallback callback) {
        // False tells the caller that any name other than "scan" is not handled here.
        boolean isPluginMethod = true;
        if (methodName.equals("scan")) {
            startScan(context, paramObj, callback);
        } else {
            isPluginMethod = false;
        }
        return isPluginMethod;
    }

}
