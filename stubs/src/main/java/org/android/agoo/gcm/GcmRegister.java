// Stand-in for the push SDK's Google (GCM/FCM) channel registration. There are no Google services
// on this machine, so no token is ever issued: it keeps the sender and app ids it was given.
package org.android.agoo.gcm;

import android.content.Context;

public class GcmRegister {
    private static volatile String sSenderId;
    private static volatile String sAppId;

    public static void register(Context context, String sendId, String appId) {
        sSenderId = sendId;
        sAppId = appId;
    }
}
