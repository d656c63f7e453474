package unnamed;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

/**
 * Pre-rendering of web pages ("PreRenderWebView"). Pages are not pre-rendered in this build (the UC core is absent), so every call answers failure and the page loads normally.
 */
public class PreRenderWebViewPlugin extends BaseModulePlugin {

    @Override
    public boolean onMethodCall(Context context, String methodName, JSONObject param, ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallback.sendResult(onMethodCall(context, methodName, param));
        }
        return true;
    }

    @Override
    public Result onMethodCall(Context context, String methodName, JSONObject param) {
        return Result.setResultFail("pre-render not available: " + methodName);
    }
}
