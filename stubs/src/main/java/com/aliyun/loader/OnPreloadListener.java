// Stand-in for the Aliyun loader's preload callbacks.
package com.aliyun.loader;

import com.aliyun.player.bean.ErrorInfo;

/**
 * This stub's loader calls only onError, never onCompleted or onCanceled.
 */
public abstract class OnPreloadListener {
    public abstract void onCompleted(String taskId, String urlOrVid);

    public abstract void onError(String taskId, String urlOrVid, ErrorInfo errorInfo);

    public abstract void onCanceled(String taskId, String urlOrVid);
}
