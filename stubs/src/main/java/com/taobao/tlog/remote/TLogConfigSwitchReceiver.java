// Stand-in for TLog's remote config switch: it would listen for the log server's level changes.
// With no log server nothing ever changes, so there is nothing to listen for.
package com.taobao.tlog.remote;

import android.content.Context;

public class TLogConfigSwitchReceiver {
    public static void init(Context context) {
    }
}
