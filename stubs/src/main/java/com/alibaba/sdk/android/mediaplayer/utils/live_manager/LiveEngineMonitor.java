// Stand-in for the media SDK's live-engine monitor: the RTC engine's create/destroy times go to the log.
package com.alibaba.sdk.android.mediaplayer.utils.live_manager;

import android.util.Log;

public class LiveEngineMonitor {
    private static final LiveEngineMonitor INSTANCE = new LiveEngineMonitor();

    public static LiveEngineMonitor getInstance() {
        return INSTANCE;
    }

    public void monitorAliyunCreate(long costMs) {
        Log.d("LiveEngineMonitor", "aliyun engine created in " + costMs + "ms");
    }

    public void monitorAliyunDestroy(long costMs) {
        Log.d("LiveEngineMonitor", "aliyun engine destroyed in " + costMs + "ms");
    }
}
