// Stand-in for the media SDK's live-stream kinds (player family and protocol).
package com.alibaba.sdk.android.mediaplayer.model;

public enum DoveLiveType {
    unknown, unknown_rtc, unknown_flv, tb_rtc, tb_flv, aliyun_rtc, aliyun_flv, agora, agora_flv, hls
}
