/*
 * Handles the "openRemote" bridge action by parsing its params into remote connection info and
 * starting a connection through RemoteConnector. The page is answered later, once the connection
 * reports its outcome: success with an empty result, or an error carrying the message. Any other
 * action returns false.
 */
package com.taobao.android.riverlogger.remote;

import android.os.Handler;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;

import com.taobao.android.riverlogger.RVLRemoteConnectCallback;
import com.taobao.android.riverlogger.RVLRemoteInfo;

public class RemoteApiPlugin extends WVApiPlugin {

    @Override
    public boolean execute(String action, String params, final WVCallBackContext callbackContext) {
        if (TextUtils.equals(action, "openRemote")) {
            RemoteConnector.connect(RVLRemoteInfo.parse(params), new RVLRemoteConnectCallback() {
                @Override
                public void finish(final boolean success, final String msg) {
                    // finish may be called on any thread, so the answer is posted to the main
                    // looper before the callback context is used.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            WVResult result = new WVResult();
                            if (success) {
                                callbackContext.success(result);
                            } else {
                                result.addData("msg", msg);
                                callbackContext.error(result);
                            }
                        }
                    });
                }
            });
            // True is returned as soon as the connect is started, because the result reaches the
            // page later through the callback context.
            return true;
        }
        return false;
    }
}
