// Stand-in for the login SDK's BroadCastHelper: the login broadcasts, sent through the app's local
// broadcast manager with the LoginAction name as action and the code, message and extras as extras;
// the login page's own cancel broadcast is followed by NOTIFY_LOGIN_CANCEL.
package com.ali.user.mobile.base.helper;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.taobao.login4android.broadcast.LoginAction;

import java.util.Map;

public class BroadCastHelper {
    public static final String EXTRA_CODE = "errorCode";
    public static final String EXTRA_MESSAGE = "message";

    public static void sendBroadcast(LoginAction action, boolean sticky, int code, String message, Map<String, ?> extras) {
        Context context = DataProviderFactory.getApplicationContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action.name());
        intent.putExtra(EXTRA_CODE, String.valueOf(code));
        intent.putExtra(EXTRA_MESSAGE, message);
        if (extras != null) {
            for (Map.Entry<String, ?> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Sends an SDK-internal broadcast (e.g. "com.ali.user.sdk.login.SUCCESS"); false when there
     * is no application to send it from. A login page backed out of ("com.ali.user.sdk.login.CANCEL")
     * is then told to the app as NOTIFY_LOGIN_CANCEL. */
    public static boolean sendLocalBroadCast(Intent intent) {
        Context context = DataProviderFactory.getApplicationContext();
        if (context == null) {
            return false;
        }
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if ("com.ali.user.sdk.login.CANCEL".equals(intent.getAction())) {
            sendCancelBroadcast(null, null);
        }
        return sent;
    }

    public static void sendLoginFailBroadcast(String code, String message) {
        send(LoginAction.NOTIFY_LOGIN_FAILED, code, message);
    }

    public static void sendCancelBroadcast(String code, String message) {
        send(LoginAction.NOTIFY_LOGIN_CANCEL, code, message);
    }

    private static void send(LoginAction action, String code, String message) {
        Context context = DataProviderFactory.getApplicationContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action.name());
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
