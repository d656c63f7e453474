// Stand-in for the media SDK's callback asking a view to give up its Aliyun player.
package com.alibaba.sdk.android.mediaplayer.utils.aliyun_player_manager;

public interface OnAliyunPlayerReleaseListener {
    void onPlayerRelease();
}
