/*
 * Serves the container methods preload and preRender, chosen by name through the callback form of
 * onMethodCall. Each method checks fields of the JSON params in turn and reports the first failing
 * check through sendResultFail. When every check passes, it forwards the request to the
 * SSRPageManager singleton and answers with an object whose success field is the string "true".
 * The synchronous onMethodCall returns null for every method.
 */
package unnamed;

import android.alibaba.support.hybird.ssrpage.base.util.SSRPageLogUtil;
import android.alibaba.support.hybird.ssrpage.core.SSRPageManager;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.concurrent.TimeUnit;

public class SsrPagePreloadPlugin extends BaseModulePlugin {
    public static final String TAG = "PreloadSSRPagePlugin";

    /**
     * With a null callback the failure is neither sent nor logged; otherwise the failure Result is
     * sent first and the message logged after.
     */
    private void sendResultFail(String errorMessage, ResultCallback callback) {
        if (null == callback) {
            return;
        }
        callback.sendResult(Result.setResultFail(errorMessage));
        SSRPageLogUtil.i(TAG, errorMessage);
    }

    public void preRender(Context context, JSONObject param, ResultCallback callback) {
        if (param != null) {
            String url = param.getString("url");
            if (TextUtils.isEmpty(url)) {
                sendResultFail("url can not be empty", callback);
                return;
            }
            long keepAliveDuration = 0;
            // getLongValue can throw on a value it cannot read as a long, which is reported as
            // invalid; a missing key yields 0, which the range check below rejects.
            try {
                keepAliveDuration = param.getLongValue("keepAliveDuration");
            } catch (Exception e) {
                sendResultFail("keepAliveDuration is invalid", callback);
                return;
            }

            // Accepted range is 1 to 300000 ms inclusive, since 5 minutes converts to 300000:
            // 300000 passes, while 0 and 300001 fail.
            if (keepAliveDuration <= 0 || keepAliveDuration > TimeUnit.MINUTES.toMillis(5)) {
                sendResultFail("keepAliveDuration must be greater that 0 or less than 5 minutes", callback);
                return;
            }

            String scene = param.getString("scene");
            if (TextUtils.isEmpty(scene)) {
                sendResultFail("scene can not be empty", callback);
                return;
            }

            // callback is used here without a null check; any exception in this block, including
            // one from fetchSnapshot, is logged and turned into a "PreRender Error" failure.
            try {
                SSRPageManager.getInstance().fetchSnapshot(url, keepAliveDuration, scene);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", String.valueOf(true));
                callback.sendResult(Result.setResultSuccess(jsonObject));
            } catch (Exception e) {
                Logger5.error(TAG, e.toString());
                sendResultFail("PreRender Error",callback);
            }
        } else {
            sendResultFail("params can not be null", callback);
        }
    }

    public void preload(Context context, JSONObject param, ResultCallback callback) {
        if (param != null) {
            String pages = param.getString("pages");
            if (TextUtils.isEmpty(pages)) {
                sendResultFail("pages can not be empty", callback);
                return;
            }

            String scene = param.getString("scene");
            if (TextUtils.isEmpty(scene)) {
                sendResultFail("scene can not be empty", callback);
                return;
            }

            try {
                // pages goes to openPage as one string, unparsed here.
                SSRPageManager.getInstance().openPage(pages, scene);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", String.valueOf(true));
                callback.sendResult(Result.setResultSuccess(jsonObject));
            } catch (Exception e) {
                SSRPageLogUtil.e(TAG, e.toString());
                sendResultFail("preload error", callback);
            }
        } else {
            sendResultFail("params can not be null", callback);
        }
    }

    @Override
    public String getRegisterPluginToken() {
        return "jwWQX4RBB1yFvGUxZXUeEQGPlXWswCKS6sksS3m7zMo=";
    }

    @Override
    public Result onMethodCall(Context context, String method, JSONObject params) {
        return null;
    }

    @Override
    public boolean onMethodCall(Context context, String method, JSONObject param, ResultCallback callback) {
        if (method.equals("preload")) {
            this.preload(context, param, callback);
            return true;
        } else if (method.equals("preRender")) {
            this.preRender(context, param, callback);
            return true;
        }

        return false;
    }

}
