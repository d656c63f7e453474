/*
 * Sends a registration-success broadcast and registers or unregisters receivers, all through the
 * LocalBroadcastManager for the application context taken from SourcingBase, so these broadcasts
 * stay inside the app process. A receiver registered through registerReceiver2 with a filter for
 * "action_register_success" gets the intent that sendRegisterSuccess sends, with type, email and
 * user id as extras. Every exception is swallowed, so a failure leaves no trace.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;

public class LocalBroadcastHelper {

    public static void sendRegisterSuccess(String type, String email, String userId) {
        try {
            Intent intent = new Intent("action_register_success");
            intent.putExtra("key_register_success_type", type);
            intent.putExtra("key_register_email", email);
            intent.putExtra("key_register_success_user_id", userId);
            Context app = SourcingBase.getInstance().getApplicationContext();
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);  //使用LocalBroadcastManager不要担心导出
        } catch (Exception e) {
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void registerReceiver2(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (receiver != null && intentFilter != null) {
            try { //加上try保护
                Context app = SourcingBase.getInstance().getApplicationContext();
                LocalBroadcastManager.getInstance(app).registerReceiver(receiver, intentFilter);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * cx is only null-checked; the receiver is removed from the application context's manager, the
     * same one registerReceiver2 used.
     */
    public static void unregisterReceiver2(Context cx, BroadcastReceiver receiver) {
        if (cx != null && receiver != null) {
            try { //加上try保护
                Context app = SourcingBase.getInstance().getApplicationContext();
                LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            } catch (Throwable e) {
            }
        }
    }

}
