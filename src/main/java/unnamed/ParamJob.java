/*
 * Adapts a Job: doJob calls the subclass's compute with param1 and param2 as they are at that
 * moment, and any exception from compute propagates out of doJob.
 */
package unnamed;

import android.nirvana.core.async.contracts.Job;

public abstract class ParamJob<Result, Param1, Param2> implements Job<Result> {
    public Param1 param1;
    public Param2 param2;

    public ParamJob(Param1 param1, Param2 param2) {
        this.param1 = param1;
        this.param2 = param2;
    }

    @Override
    public Result doJob() throws Exception {
        return compute(param1, param2);
    }

    public abstract Result compute(Param1 param1, Param2 param2) throws Exception;
}
