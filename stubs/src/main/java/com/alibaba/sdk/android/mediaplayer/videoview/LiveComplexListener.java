// Stand-in for the media SDK's hooks a live player view offers the live container.
package com.alibaba.sdk.android.mediaplayer.videoview;

import java.util.HashMap;

public interface LiveComplexListener {
    void setBindCorePlayerLoseRunnable(Runnable runnable);

    HashMap<String, String> getExtraInfo();
}
