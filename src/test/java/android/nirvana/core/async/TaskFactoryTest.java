/*
 * Checks that TaskFactory jobs run their result, error and completion callbacks on the main
 * looper. It also checks that a job submitted from inside another job's callback on a one-thread
 * queue still runs. Robolectric's main looper runs posted work only when it is idled.
 * waitForMainThreadDelivery therefore alternates short sleeps, which give pool threads time to
 * finish, with idles, until something is delivered or 5 seconds pass.
 */
package android.nirvana.core.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.nirvana.core.async.internal.BoundedPriorityQueue;

import unnamed.ExecutorRegistry;
import unnamed.NamedThreadPoolExecutor;
import unnamed.TaskQueueImpl;

@RunWith(RobolectricTestRunner.class)
public class TaskFactoryTest {

    /**
     * Returns quietly on timeout; the caller's assertions report what is missing.
     */
    private static void waitForMainThreadDelivery(List<?> delivered) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
        while (delivered.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void jobResultAndErrorReachTheirCallbacksOnTheMainThread() throws Exception {
        List<Object> delivered = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // execute names no queue; the job computes 6 * 7 = 42.
        TaskFactory.forJob(() -> 6 * 7)
                .onSuccess(result -> { threads.add(Thread.currentThread()); delivered.add(result); })
                .execute();
        waitForMainThreadDelivery(delivered);
        assertEquals(List.of(42), delivered);
        // The success callback must have run on the thread that owns the main looper.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        delivered.clear();
        List<String> completed = new ArrayList<>();
        // The type argument is given explicitly because a lambda that only throws gives no result
        // type to infer.
        TaskFactory.<Integer>forJob(() -> { throw new IllegalStateException("boom"); })
                .onSuccess(delivered::add)
                .onError(e -> delivered.add(e.getMessage()))
                .onComplete(() -> completed.add("done"))
                .submit(ExecutorRegistry.getNetworkQueue());
        waitForMainThreadDelivery(delivered);
        assertEquals(List.of("boom"), delivered);
        assertTrue(completed.contains("done"));
    }

    /**
     * A task submitted from another task's callback gets the runnable the finished task gave back
     * to the pool; recycling the finished task afterwards must not take the new task off the queue.
     */
    @Test
    public void taskSubmittedFromACallbackOfTheSameQueueStillRuns() throws Exception {
        // The pool has exactly one thread and a bounded priority queue of capacity 20. When the
        // queue is full, DiscardOldestPolicy drops the oldest queued task.
        ThreadPoolExecutor executor = new NamedThreadPoolExecutor("one", 1, 1, 1L, TimeUnit.SECONDS,
                new BoundedPriorityQueue<>(20), Thread::new, new ThreadPoolExecutor.DiscardOldestPolicy());
        TaskQueueImpl queue = new TaskQueueImpl(executor);
        List<Object> delivered = new ArrayList<>();
        TaskFactory.forJob(() -> "first")
                .onSuccess(first -> TaskFactory.forJob(() -> "second").onSuccess(delivered::add).submit(queue))
                .submit(queue);
        // Busy-waits until the first job has run on the pool thread. Its callback is posted to the
        // main looper and has not run yet, because the looper has not been idled.
        while (executor.getCompletedTaskCount() < 1) {
            Thread.sleep(5);
        }
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the only pool thread, so the second task, submitted while the main looper is
        // idled, must wait in the queue. This is the case the method's comment describes.
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Runs the first job's success callback, which submits the second job to the same queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Frees the pool thread, so the queued second job can run and post its result.
        gate.countDown();
        waitForMainThreadDelivery(delivered);
        assertEquals(List.of("second"), delivered);
        // The test builds this executor itself, so it shuts it down here.
        executor.shutdown();
    }
}
