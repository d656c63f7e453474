/*
 * Container plugin that answers "doShareWithPlatform" calls. It turns the call's JSON into
 * ShareContent, passes it to the hybrid layer's AliPlugin, and reports success or "share failed"
 * through the callback. Any other method name returns false, and the synchronous onMethodCall
 * returns null.
 */
package unnamed;

import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.model.ShareContent;
import android.alibaba.support.hybird.plugin.AliPlugin;
import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

public class SharePlugin extends BaseModulePlugin {

    public static final String TAG = "ShareModulePlugin";

    public void doShare(Context context, JSONObject method, final ResultCallback resultCallback) {
        AliPlugin sharePlugin = HybridFacade.getInstance().getAliPlugin();
        ShareContent shareContent = ShareContent.restoreFromJson(method != null ? method.toJSONString() : "");
        // If the context is not an Activity, or no AliPlugin is available, the callback is never
        // called.
        if (context instanceof Activity && sharePlugin != null) {
            boolean share = sharePlugin.doShare((Activity)context, shareContent);
            if (share == true) {
                resultCallback.sendResult(Result.setResultSuccess());
            } else {
                resultCallback.sendResult(Result.setResultFail("share failed"));
            }
        }
    }

    @Override
    public boolean onMethodCall(Context context, String name, JSONObject method, ResultCallback resultCallback) {
        // name must not be null. Returning true tells the caller that this plugin took the call.
        if (name.equals("doShareWithPlatform")) {
            doShare(context, method, resultCallback);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Result onMethodCall(Context context, String name, JSONObject method) {
        return null;
    }

    /**
     * Returns a fixed registration string.
     */
    @Override
    public String getRegisterPluginToken() {
        return "un+QVPsgwu3iD0G982e4NUm8V0qFSepIhAo5L7Ydssg=";
    }
}
