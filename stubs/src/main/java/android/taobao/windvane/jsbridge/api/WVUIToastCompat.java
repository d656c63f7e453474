// Stand-in for WindVane's toast plugin: "toast" shows the page's message as an Android toast.
package android.taobao.windvane.jsbridge.api;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.widget.Toast;

import org.json.JSONObject;

public class WVUIToastCompat extends WVApiPlugin {
    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        if (!"toast".equals(action) || mContext == null) {
            return false;
        }
        String message = params;
        try {
            message = new JSONObject(params).optString("message", params);
        } catch (Exception ignored) {
        }
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.success();
        }
        return true;
    }
}
