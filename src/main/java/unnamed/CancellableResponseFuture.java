/*
 * Future wrapper for a network task that supports only cancellation. cancel forwards to the task,
 * while get and isDone always throw RuntimeException, so callers cannot block on it or poll it.
 */
package unnamed;

import anetwork.channel.Response;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CancellableResponseFuture implements Future<Response> {

    public boolean cancelled;
    public NetworkTask task;

    public CancellableResponseFuture(NetworkTask netTask) {
        task = netTask;
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        throw new RuntimeException("NOT SUPPORT!");
    }

    @Override
    public Response get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException,
            TimeoutException {
        throw new RuntimeException("NOT SUPPORT!");
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag makes cancel idempotent: the task is cancelled at most once however often this
        // is called, and true is returned each time.
        if (!cancelled) {
            this.task.cancel();
            cancelled = true;
        }
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        throw new RuntimeException("NOT SUPPORT!");
    }
}
