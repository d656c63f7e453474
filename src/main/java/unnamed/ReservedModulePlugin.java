package unnamed;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

/**
 * The module name the container keeps reserved ("reservedPlugin"): it offers no method, so every call answers failure.
 */
public class ReservedModulePlugin extends BaseModulePlugin {

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject param, ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallback.sendResult(onMethodCall(context, methodName, param));
        }
        return true;
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject param) {
        return Result.setResultFail("reserved: " + methodName);
    }
}
