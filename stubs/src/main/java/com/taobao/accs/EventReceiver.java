// Stand-in for the ACCS SDK's connectivity receiver: it notes when the network changes, the moment
// the real SDK would try its connection again.
package com.taobao.accs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class EventReceiver extends BroadcastReceiver {
    private static volatile long sLastNetworkChange;

    @Override
    public void onReceive(Context context, Intent intent) {
        sLastNetworkChange = SystemClock.elapsedRealtime();
    }
}
