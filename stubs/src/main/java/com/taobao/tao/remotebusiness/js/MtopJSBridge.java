// Stand-in for the mtop JS bridge (com.taobao.tao.remotebusiness.js.MtopJSBridge): only the
// scheduler the bridge runs its timeouts on (short name g, the SDK's own), which the app may replace.
package com.taobao.tao.remotebusiness.js;

import java.util.concurrent.ScheduledExecutorService;

public class MtopJSBridge {
    public static volatile ScheduledExecutorService g;
}
