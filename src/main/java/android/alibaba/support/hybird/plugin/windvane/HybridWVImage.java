/*
 * Handles the saveImage bridge action from web pages. execute asks for the media permissions
 * listed by MediaPermissionUtil; only once they are granted does saveImage read the url field of
 * the JSON parameters and pass it to ImageTool.h. Failures reach the callback as an error result
 * whose msg field carries the reason: empty url, bad JSON, no permission, a system error, or a
 * message from ImageTool.
 */
package android.alibaba.support.hybird.plugin.windvane;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.util.ImageTool;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaPermissionUtil;
import unnamed.PermissionRequester;
import unnamed.WVLog;

public class HybridWVImage extends WVApiPlugin {

    private static final String TAG = "WVImage_2";

    private void saveImage(String param, WVCallBackContext callback) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            // A missing url field yields "" through optString, so it takes the same "the url is
            // empty" error branch as an empty value.
            String imageUrl = jsonObject.optString("url", "");
            if (!TextUtils.isEmpty(imageUrl)) {
                // The error message and success reported to this callback are passed on to the
                // bridge callback as they arrive.
                ImageTool.h(mContext, imageUrl, new ImageTool.ImageSaveCallback() {
                    @Override
                    public void error(String message) {
                        WVResult wvResult = new WVResult();
                        wvResult.addData("msg", message);
                        callback.error(wvResult);
                    }

                    @Override
                    public void success() {
                        callback.success();
                    }
                });
            } else {
                WVResult wvResult = new WVResult();
                wvResult.addData("msg", "the url is empty");
                callback.error(wvResult);
            }
        } catch (JSONException exception) {
            // Invalid JSON is reported to the page with the parser's message rather than thrown to
            // the bridge.
            WVResult wvResult = new WVResult();
            wvResult.addData("msg", exception.getMessage());
            callback.error(wvResult);
        }
    }

    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        // Only saveImage is handled; any other action returns false.
        if (TextUtils.equals(action, "saveImage")) {
            try {
                List<String> permissions = MediaPermissionUtil.buildMediaPermissionList(getContext(), false, true);
                PermissionRequester
                        .with(mContext, permissions.toArray(new String[permissions.size()]))
                        .onGranted(new Runnable() {
                            @Override
                            public void run() {
                                WVLog.info(TAG, "PERMISSION GRANTED");
                                saveImage(params, callback);
                            }
                        })
                        .onDenied(new Runnable() {
                            @Override
                            public void run() {
                                WVResult wvResult = new WVResult();
                                wvResult.addData("msg", "NO_PERMISSION");
                                callback.error(wvResult);
                            }
                        })
                        .request();
                // true is returned once the permission request is made; the outcome reaches the
                // bridge later through the onGranted or onDenied runnable.
                return true;
            } catch (Exception exception) {
                // If building the permission list or making the request throws, the bridge
                // callback gets "system error", and execution then falls through to return false.
                WVLog.info(TAG, "Run with some exception!");
                WVResult wvResult = new WVResult();
                wvResult.addData("msg", "system error");
                callback.error(wvResult);
            }
        }
        return false;
    }
}
