// Stand-in for TLog's remote monitor (reports upload and pull events to the log server).
// With no log server there is nothing to report.
package com.taobao.tlog.remote;

import android.content.Context;

public class TLogRemoteMonitor {
    public void init(Context context) {
    }
}
