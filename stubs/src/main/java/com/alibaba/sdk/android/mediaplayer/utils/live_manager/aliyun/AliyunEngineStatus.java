// Stand-in for the media SDK's answer to an RTC engine request: the engine (null when none) and a status code (-1 = ready).
package com.alibaba.sdk.android.mediaplayer.utils.live_manager.aliyun;

import com.alivc.rtc.AliRtcEngine;

public class AliyunEngineStatus {
    public final AliRtcEngine engine;
    public final int status;

    public AliyunEngineStatus(AliRtcEngine engine, int status) {
        this.engine = engine;
        this.status = status;
    }
}
