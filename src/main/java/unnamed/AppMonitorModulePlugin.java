/*
 * Routes three container method calls from a JSON parameter object into AlarmReporter: alarm,
 * count and stat commits. The callback-based onMethodCall dispatches by exact method name and
 * returns true only when it handled the call. The synchronous variant handles nothing and returns
 * null. commitAlarm and commitCount serialize params back to a JSON string and bind it to a typed
 * object, while commitStat reads four named fields and flattens two nested objects into string
 * maps. The callback is invoked only on failure; a successful report sends no result.
 */
package unnamed;

import android.alibaba.track.base.statistic.AlarmObject;
import android.alibaba.track.base.statistic.CountObject;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppMonitorModulePlugin extends BaseModulePlugin {
    public static final String TAG = "AppMonitorModulePlugin";

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject params, ResultCallback callback) {

        // Method names are compared case-sensitively, and any other name falls through to return
        // false.
        if (methodName.equals("commitAlarm")) {
            commitAlarm(params, callback);
            return true;
        } else if (methodName.equals("commitCount")) {
            commitCount(params, callback);
            return true;
        } else if (methodName.equals("commitStat")) {
            commitStat(params, callback);
            return true;
        }

        return false;
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject params) {
        return null;
    }

    @Override
    public String getRegisterPluginToken() {
        return "Q4zLgGgysR/RRdAukNdCexsd26294tthXMArOJjFbrU=";
    }

    public void commitAlarm(JSONObject params, ResultCallback callback) {
        // Null params become an empty string and take the "params is empty" path. An empty object
        // serializes to "{}" and goes on to parsing instead.
        String jsonPost = params != null ? params.toJSONString() : "";
        if (TextUtils.isEmpty(jsonPost)) {
            callback.sendResult(Result.setResultFail("params is empty"));
            return;
        }
        AlarmObject obj = null;
        // Parse exceptions are logged and swallowed, so obj stays null and the caller gets "params
        // is invalid" rather than an exception.
        try {
            obj = JSON.parseObject(jsonPost, AlarmObject.class);
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
        if (obj != null) {
            AlarmReporter.report(obj);
        } else {
            callback.sendResult(Result.setResultFail("params is invalid"));
        }
    }

    public void commitCount(JSONObject params, ResultCallback callback) {
        String jsonPost = params != null ? params.toJSONString() : "";
        if (TextUtils.isEmpty(jsonPost)) {
            callback.sendResult(Result.setResultFail("params is empty"));
            return;
        }
        CountObject obj = null;
        try {
            obj = JSON.parseObject(jsonPost, CountObject.class);
        } catch (Exception e) {
            Logger5.error(TAG, e.toString());
        }
        if (obj != null) {
            AlarmReporter.reportCount(obj);
        } else {
            callback.sendResult(Result.setResultFail("params is invalid"));
        }
    }

    public void commitStat(JSONObject params, ResultCallback callback) {
        if (params == null) {
            callback.sendResult(Result.setResultFail("params is empty"));
            return;
        }
        String module = params.getString("module");
        String modulePoint = params.getString("modulePoint");
        JSONObject dimensionSet = params.getJSONObject("dimensionSet");
        JSONObject measureSet = params.getJSONObject("measureSet");
        // Both module and modulePoint must be non-empty, and at least one of the two sets must be
        // present. A single missing set is passed on as a null map.
        if (TextUtils.isEmpty(module) || TextUtils.isEmpty(modulePoint) || (dimensionSet == null && measureSet == null)) {
            callback.sendResult(Result.setResultFail("missing some params"));
            return;
        }
        AlarmReporter.report(module, modulePoint, toStringMap(dimensionSet), toStringMap(measureSet));
    }

    /**
     * Copies each entry through String.valueOf, so nested objects become their string form and a
     * null value becomes the text "null". Null input returns null, so a missing set stays missing.
     * Example: {"cost":12} becomes {"cost":"12"}.
     */
    public final Map<String, String> toStringMap(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Map<String, String> map = new HashMap<>();
        Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }
}
