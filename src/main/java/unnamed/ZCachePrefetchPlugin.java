/*
 * Exposes one callback method, prefetch, which validates a JSON request and passes the non-empty
 * entries of its zcacheNames array to ZCacheManager.prefetch. The outcome, success or a failure
 * message, goes back through the ResultCallback, and failures are also logged under TAG after they
 * are sent.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class ZCachePrefetchPlugin extends BaseModulePlugin {

    public static final String TAG = "ZCachePlugin";

    @Override
    public String getRegisterPluginToken() {
        return " jvYHPChSM6h/R5944V/6kchQYuPA6syeFP0KYssvrw0=";
    }

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject params, ResultCallback resultCallback) {

        // methodName must be non-null; any name other than prefetch returns false, so the call
        // counts as not handled.
        if (methodName.equals("prefetch")) {
            prefetch(context, params, resultCallback);
            return true;
        }

        return false;
    }

    public void prefetch(Context context, JSONObject params, ResultCallback resultCallback) {
        // Checks run in the order params, zcacheNames, scene; the first failure sends its message
        // and returns, so ZCacheManager is not reached on that input.
        if (params == null) {
            sendResultFail("params can not be null", resultCallback);
            return;
        }

        JSONArray zcacheNames = params.getJSONArray("zcacheNames");
        if (zcacheNames == null || zcacheNames.size() == 0) {
            sendResultFail("zcacheNames can not be empty", resultCallback);
            return;
        }

        String scene = params.getString("scene");
        if (TextUtils.isEmpty(scene)) {
            sendResultFail("scene can not be empty", resultCallback);
            return;
        }

        // Null or empty names are skipped, so a, "" and b prefetch only a and b; any exception
        // while reading the array or prefetching is reported as params error.
        try {
            List<String> list = new ArrayList<>();
            for (int i=0; i<zcacheNames.size(); i++) {
                String str = zcacheNames.getString(i);
                if (!TextUtils.isEmpty(str)) {
                    list.add(str);
                }
            }
            ZCacheManager.prefetch(list);
            resultCallback.sendResult(Result.setResultSuccess());
        } catch (Exception e) {
            sendResultFail("params error", resultCallback);
        }
    }

    /**
     * The synchronous form always returns null; the work happens only in the callback form.
     */
    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject params) {
        return null;
    }

    private void sendResultFail(String error, ResultCallback resultCallback) {
        // With no callback, nothing is sent and nothing is logged.
        if (resultCallback == null) {
            return;
        }

        resultCallback.sendResult(Result.setResultFail(error));
        Logger5.error(TAG, error);
    }
}
