// Stand-in for the login SDK's AppMonitorAdapter: success/failure counts of login steps, handed to
// the AppMonitor stand-in (com.alibaba.mtl.appmonitor).
package com.ali.user.mobile.log;

import com.alibaba.mtl.appmonitor.AppMonitor;

public class AppMonitorAdapter {
    public static void commitSuccess(String module, String point) {
        AppMonitor.Alarm.commitSuccess(module, point, null);
    }

    public static void commitFail(String module, String point, String errorCode, String errorMsg) {
        AppMonitor.Alarm.commitFail(module, point, null, errorCode, errorMsg);
    }
}
