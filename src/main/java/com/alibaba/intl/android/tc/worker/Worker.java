/*
 * Base for background jobs: subclasses implement doWork, and callers start it with run, which
 * executes it through TaskFactory.
 */
package com.alibaba.intl.android.tc.worker;

import android.nirvana.core.async.TaskFactory;

public abstract class Worker<T> {

    public interface Callback<T> {
        void result(T result);
    }

    public abstract T doWork();

    public void run() {
        run(null);
    }

    /**
     * The callback gets the result on success and null on error, so it cannot tell a failure from
     * a null result. With no callback the result is dropped.
     */
    public void run(Callback<T> callback) {
        TaskFactory.forJob(this::doWork)
                .onSuccess(t -> {
                    if (callback != null) {
                        callback.result(t);
                    }
                })
                .onError(error -> {
                    if (callback != null) {
                        callback.result(null);
                    }
                })
                .execute();
    }
}
