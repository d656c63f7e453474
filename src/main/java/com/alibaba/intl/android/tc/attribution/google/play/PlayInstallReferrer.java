/*
 * Opens a connection to the Play install referrer service. The InstallReferrerListener, given the
 * client and context, receives the setup result.
 */
package com.alibaba.intl.android.tc.attribution.google.play;

import android.content.Context;

import com.alibaba.intl.android.tc.debug.TcLog;
import com.android.installreferrer.api.InstallReferrerClient;

/**
 * Asks Google Play for the install referrer; InstallReferrerListener takes the answer.
 */
public class PlayInstallReferrer {

    public static void startConnection(Context context) {
        try {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerListener(client, context));
        } catch (Throwable t) {
            TcLog.d("PlayInstallReferrer startConnection failed:" + t);
        }
    }
}
