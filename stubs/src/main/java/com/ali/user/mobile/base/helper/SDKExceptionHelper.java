// Stand-in for the login SDK's SDKExceptionHelper: a login RPC that failed at the system level is
// shown to the user as the network-error text (aliuser_network_error), on the main thread.
package com.ali.user.mobile.base.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.exception.RpcException;
import com.ali.user.mobile.log.TLogAdapter;
import com.ali.user.mobile.utils.ResourceUtil;

public class SDKExceptionHelper {
    private static final SDKExceptionHelper INSTANCE = new SDKExceptionHelper();

    public static SDKExceptionHelper getInstance() {
        return INSTANCE;
    }

    public void rpcExceptionHandler(RpcException e) {
        TLogAdapter.e("Login.SDKException", "rpc failed: " + (e == null ? null : e.getCode() + " " + e.getMessage()));
        final Context context = DataProviderFactory.getApplicationContext();
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, ResourceUtil.getStringById("aliuser_network_error"), Toast.LENGTH_SHORT).show());
    }
}
