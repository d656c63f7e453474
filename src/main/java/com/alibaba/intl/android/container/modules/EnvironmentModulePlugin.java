/*
 * Answers every method name alike, ignoring the method and its params. On success it returns the
 * delegate's environment map as a JSON object. It fails with "no environment" while no delegate is
 * set. The callback form wraps the returning form and always reports the call as handled.
 */
package com.alibaba.intl.android.container.modules;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.Map;

/**
 * The container's environment module: answers with the environment parameters the app's delegate
 * gives (set by the hybrid start-up task).
 */
public class EnvironmentModulePlugin extends BaseModulePlugin {

    public interface WVEnvironmentDelegate {
        Map<String, String> getWVEnvironment();
    }

    /**
     * Volatile so a delegate set on one thread is seen by bridge calls on another.
     */
    private static volatile WVEnvironmentDelegate sDelegate;

    public static void setWVEnvironmentDelegate(WVEnvironmentDelegate delegate) {
        sDelegate = delegate;
    }

    public static WVEnvironmentDelegate getWVEnvironmentDelegate() {
        return sDelegate;
    }

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject param, ResultCallback resultCallback) {
        Result result = onMethodCall(context, methodName, param);
        if (resultCallback != null) {
            resultCallback.sendResult(result);
        }
        // Returns true even when resultCallback is null, in which case the result is dropped.
        return true;
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject param) {
        // Read once into a local, so a concurrent reset to null cannot strike between the check
        // and the use.
        WVEnvironmentDelegate delegate = sDelegate;
        if (delegate == null) {
            return Result.setResultFail("no environment");
        }
        JSONObject data = new JSONObject();
        Map<String, String> env = delegate.getWVEnvironment();
        // A null map still gives a success, with an empty object.
        if (env != null) {
            data.putAll(env);
        }
        return Result.setResultSuccess(data);
    }
}
