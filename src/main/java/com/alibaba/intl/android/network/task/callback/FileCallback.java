package com.alibaba.intl.android.network.task.callback;

import com.alibaba.intl.android.network.task.FileTask;

/**
 * Progress and outcome of a file transfer: P is what was asked for (a URL or a file), R what came back.
 */
public interface FileCallback<P, R> {

    void onStart(FileTask task, P param);

    void onSuccess(FileTask task, P param, R result);

    void onFailure(FileTask task, P param, Throwable e);

    void onUpdate(FileTask task, P param, long total, long current);
}
