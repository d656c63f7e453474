/*
 * Answers the "customizationSignature" container call by fetching signature data over mtop on a
 * background job and sending it back through the caller's callback. The callback overload of
 * onMethodCall routes that one method name to requestSignature and reports any other name as
 * unhandled, while the synchronous overload returns null for every call.
 */
package unnamed;

import android.content.Context;

import android.nirvana.core.async.TaskFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.concurrent.Callable;

/**
 * A plugin uses mtop interface
 */
public class CustomizationModulePlugin extends BaseModulePlugin {

    public static final String TAG = "CustomizationModulePlugin";

    /**
     * Sent as the appKey request parameter on every signature request.
     */
    public static final String APP_KEY = "YOUR_APP_KEY";

    public static final String SIGN_API_METHOD = "mtop.aidc.nhci.desision.sign";

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject jsonObject) {
        return null;
    }

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject jsonObject, final ResultCallback callback) {
 
        if ("customizationSignature".equals(methodName)) {
            requestSignature(callback);
            // Returning true marks the call as handled, with the result arriving later through the
            // callback.
            return true;
        }
        return false;
    }

    /**
     * Builds a GET request for the signature API at version 1.0, runs it synchronously inside the
     * background job and parses the response data as JSON. A null parse result is sent as a
     * failure Result, any exception thrown in the job is sent as a failure carrying its text, and
     * otherwise the parsed object is sent as a success.
     */
    public static void requestSignature(final ResultCallback callback) {
        TaskFactory.forJob(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                MtopRequestWrapper request = MtopRequestWrapper.build(SIGN_API_METHOD, "1.0", "GET");
                request.addRequestParameters("appKey", APP_KEY);
                request.appendDefaultParams = true;

                MtopResponseWrapper response = MtopClient.syncRequest(request, MtopResponseWrapper.class);

                return JSON.parseObject(response.getDataAsJsonString());
            }
        }).onSuccess(data -> {
            if (data == null) {
                callback.sendResult(Result.setResultFail("customizationSignature fail: null"));
            } else {
                callback.sendResult(Result.setResult(true, data));
            }
        }).onError(e -> callback.sendResult(Result.setResultFail("customizationSignature fail:" + e.toString()))).execute();
    }
}
