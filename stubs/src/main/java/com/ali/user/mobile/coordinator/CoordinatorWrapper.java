// Stand-in for the login SDK's CoordinatorWrapper: runs a login AsyncTask on the shared thread pool.
package com.ali.user.mobile.coordinator;

import android.os.AsyncTask;

public class CoordinatorWrapper<Params, Progress, Result> {
    @SafeVarargs
    public final <P, R> void execute(AsyncTask<Params, P, R> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
