/*
 * Calls SNSAuth.clean() for every non-null broadcast it receives and swallows any Throwable from
 * it, so a failure there cannot escape onReceive.
 */
package com.taobao.android.sns4android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SNSCleanReceiver extends BroadcastReceiver {

    public static final String TAG = "login.AliuserActionReceiver";

    @Override
    public void onReceive(Context context,Intent intent) {
        if (intent == null){
            return;
        }
        cleanSNS();
    }

    private void cleanSNS() {
        try{
            SNSAuth.clean();
        }catch(Throwable t){
            // Defensive guard — a failure inside clean() must not crash the BroadcastReceiver.
        }
    }

}
