/*
 * Exposes a container method that web pages call with a JSON "hosts" array. It copies the hosts
 * into a list and hands them to the pre-build connection dispatcher, tagged with the method name.
 * The callback form delegates to the synchronous form, so both share the same checks and results.
 */
package unnamed;

import android.alibaba.support.hybird.prebuildconnection.HybridPreBuildConnection;
import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a web page ask for connections to its hosts to be built ahead ("PreConnectWebView"): the
 * "hosts" list goes to the pre-build connection dispatcher.
 */
public class PreConnectWebViewPlugin extends BaseModulePlugin {

    /**
     * Returns true so the container treats the call as handled, and passes the synchronous result
     * to the callback when one is given.
     */
    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject param, ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallback.sendResult(onMethodCall(context, methodName, param));
        }
        return true;
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject param) {
        // A null param, a missing "hosts" key or a non-array value all end up null here and fail
        // with "no hosts", as does an empty array.
        JSONArray array = param == null ? null : param.getJSONArray("hosts");
        if (array == null || array.isEmpty()) {
            return Result.setResultFail("no hosts");
        }
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // Entries are read as strings by fastjson; duplicates and order are kept as given.
            hosts.add(array.getString(i));
        }
        // The method name is not checked, so any name dispatches; for "preConnect" the source tag
        // is "PreConnectWebView.preConnect".
        HybridPreBuildConnection.dispatchPreBuildConnection(hosts, "PreConnectWebView." + methodName);
        return Result.setResultSuccess();
    }
}
