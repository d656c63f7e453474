/*
 * Dispatches bridge calls by method name onto the host Context, cast to IContainerNavigator, and
 * passes the caller's callback through so the navigator can answer later; the overload without a
 * callback only reports failure.
 */
package unnamed;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.IContainerNavigator;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

/**
 * The "navigation" module: push, pushNative, pop, close, reload and setTitle go to the page host
 * when it is a container navigator; other hosts and methods answer failure.
 */
public class NavigationModulePlugin extends BaseModulePlugin {

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject param, ResultCallback resultCallback) {
        // Checked before the method name, so a host that cannot navigate fails even for unknown
        // methods.
        if (!(context instanceof IContainerNavigator)) {
            resultCallback.sendResult(Result.setResultFail("page cannot navigate"));
            // Every branch returns true, failures included; the outcome travels only through the
            // callback.
            return true;
        }
        IContainerNavigator navigator = (IContainerNavigator) context;
        // A null param becomes an empty object, so navigator methods never receive null.
        JSONObject params = param == null ? new JSONObject() : param;
        // A null method name is switched as the empty string, which avoids the
        // NullPointerException a switch on a null String throws, and so reaches the default
        // failure.
        switch (methodName == null ? "" : methodName) {
            case "push":
                navigator.push(params, resultCallback);
                return true;
            case "pushNative":
                navigator.pushNative(params, resultCallback);
                return true;
            case "pop":
                navigator.pop(params, resultCallback);
                return true;
            case "close":
                navigator.close(params, resultCallback);
                return true;
            case "reload":
                navigator.reload(params, resultCallback);
                return true;
            case "setTitle":
                navigator.setTitle(params, resultCallback);
                return true;
            default:
                resultCallback.sendResult(Result.setResultFail("unknown method: " + methodName));
                return true;
        }
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject param) {
        return Result.setResultFail("navigation answers through its callback");
    }
}
