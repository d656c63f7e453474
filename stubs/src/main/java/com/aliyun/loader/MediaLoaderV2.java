// Stand-in for the Aliyun media preloader: there is no downloader here, so every task gets a task id
// and then fails at once ("preload not supported").
package com.aliyun.loader;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class MediaLoaderV2 {
    private static final MediaLoaderV2 INSTANCE = new MediaLoaderV2();
    private final AtomicInteger nextId = new AtomicInteger();

    public static MediaLoaderV2 getInstance() {
        return INSTANCE;
    }

    public String addTask(PreloadTask task, OnPreloadListener listener) {
        String taskId = "preload-" + nextId.incrementAndGet();
        if (listener != null) {
            listener.onError(taskId, task.source == null ? null : task.source.getUri(),
                    new ErrorInfo(ErrorCode.ERROR_UNKNOWN, "preload not supported", ""));
        }
        return taskId;
    }
}
