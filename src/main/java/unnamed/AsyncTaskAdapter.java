/*
 * Implements AsyncContract with callbacks that do nothing and a doJob that returns null, so a
 * subclass overrides only the steps it needs.
 */
package unnamed;

import android.nirvana.core.async.contracts.AsyncContract;

public class AsyncTaskAdapter<Result> implements AsyncContract<Result> {

    @Override
    public void start() {
    }

    @Override
    public Result doJob() throws Exception {
        return null;
    }

    @Override
    public void result(Result result) {
    }

    @Override
    public void error(Exception e) {
    }

    @Override
    public void complete() {
    }
}
