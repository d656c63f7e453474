/*
 * Stores data for later retry and drains it on a background thread. submit() saves each non-null
 * item into the RetryProcessor on the database executor, and start() launches a thread running
 * RetryRunnable, which calls processNext() every 200 ms until it returns false or is marked
 * stopped. init(context) hands the context to the processor. start() marks any earlier runnable
 * stopped before creating a new one.
 */
package unnamed;

import android.alibaba.track.TrackModule;
import android.content.Context;
import android.nirvana.core.async.contracts.Job;

import com.alibaba.intl.android.network.util.LogUtil;

public class RetryHandler {
    public Thread retryThread = null;
    public RetryProcessor retryQueue = new RetryProcessor();
    public RetryRunnable retryRunnable = null;

    public static final String TAG = "RetryHandler";

    public static RetryProcessor getRetryQueue(RetryHandler handler) {
        return handler.retryQueue;
    }

    public void init(Context context) {
        retryQueue.init(context);
    }

    /**
     * Saving runs on the database queue rather than the caller's thread; null data is dropped.
     */
    public void submit(final Object data) {
        android.nirvana.core.async.TaskFactory.forJob(new Job<Object>() {
            @Override
            public Object doJob() throws Exception {
                if (data != null && getRetryQueue(RetryHandler.this) != null) {
                    getRetryQueue(RetryHandler.this).save(data);
                }
                return null;
            }
        }).execute(ExecutorRegistry.getDatabaseQueue());
    }

    public void start() {
        // Returns early while the current runnable is still looping, so repeated start() calls add
        // no threads; once its loop ends, running is false and start() launches a fresh one.
        if(retryRunnable != null  && retryThread != null && RetryRunnable.isRunning(retryRunnable)){
            if (TrackModule.debug)LogUtil.d(TAG, "already start " + retryRunnable);
            return;
        }
        // The old thread is not joined; it leaves its loop after its current pass, when it next
        // reads the volatile flag.
        if(retryRunnable != null){
            RetryRunnable.setRunning(retryRunnable, false);
            if (TrackModule.debug)LogUtil.d(TAG, "old runnable mark finish " + retryRunnable);
        }

        retryRunnable = new RetryRunnable(retryQueue);
        retryThread = new Thread(retryRunnable);
        retryThread.setName("SCRetryProcess");
        retryThread.start();
        if (TrackModule.debug)LogUtil.d(TAG, "new runnable start " + retryRunnable);
    }

    public static class RetryRunnable implements Runnable {
        public RetryProcessor queue;
        /**
         * Volatile so a setRunning call from start() on another thread is seen by the loop in
         * run().
         */
        public volatile boolean running = true;

        public RetryRunnable(RetryProcessor queue) {
            this.queue = queue;
        }

        public static boolean isRunning(RetryRunnable runnable){
            return runnable.running;
        }

        public static boolean setRunning(RetryRunnable runnable, boolean running){
            runnable.running = running;
            return running;
        }

        @Override
        public void run() {
            boolean result = true;
            running = true;
            // An exception leaves result unchanged, so the loop keeps going and retries after the
            // next 200 ms sleep.
            while (result && running) {
                try {
                    Thread.sleep(200);
                    result = queue.processNext();
                    if (TrackModule.debug) LogUtil.d(TAG, " runnable loop result" + result);
                } catch (Throwable e) {
                    LogUtil.e(TAG, " runnable loop exception", e);
                }
            }
            running = false;
            if (TrackModule.debug) LogUtil.d(TAG, " runnable mark finish " + this);
        }
    }
}
