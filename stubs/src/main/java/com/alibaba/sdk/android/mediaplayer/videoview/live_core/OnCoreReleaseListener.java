// Stand-in for the media SDK's release callback of a live core.
package com.alibaba.sdk.android.mediaplayer.videoview.live_core;

public interface OnCoreReleaseListener {
    void onCoreRelease();
}
