/*
 * Runs contact background work on a small shared pool and exposes it as one static task queue. A
 * thread factory gives each thread a numbered name and drops it to background priority before it
 * runs its task. The pool keeps two core threads and at most four, over a priority queue bounded
 * at 100. When the pool cannot take a task, the task at the head of the queue is dropped so the
 * new one can be queued.
 */
package com.alibaba.newcontact.async;

import android.nirvana.core.async.internal.BoundedPriorityQueue;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.NamedThreadPoolExecutor;
import unnamed.TaskQueueImpl;

public class NAsyncQueue {
    private static final int _CORE_POOL_SIZE    = 2;
    private static final int _MAX_POOL_SIZE     = 4;
    private static final BlockingQueue<Runnable> _BLOCKING_QUEUE            = new BoundedPriorityQueue<Runnable>(100);
    /**
     * ThreadPoolExecutor only starts threads beyond the two core ones when the queue refuses an
     * offer, and those extra threads stop after one idle second.
     */
    private static final RejectedExecutionHandler _REJECTED_EXECUTION_HANDLER = new ThreadPoolExecutor.DiscardOldestPolicy();
    private static final ThreadFactory _THREAD_FACTORY = new ThreadFactory() {
        // Shared by every thread the factory creates, so names run NewContact#0, NewContact#1 and
        // so on for the life of the process.
        AtomicInteger mAtomicInteger = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "NewContact#" + mAtomicInteger.getAndIncrement()) {
                @Override
                public void run() {
                    try {
                        // If setting the priority fails, the error is ignored and the task still
                        // runs at the inherited priority.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Exception e) {
                    }
                    super.run();
                }
            };
        }
    };
    private static final ThreadPoolExecutor _THREAD_POOL_EXECUTOR = new NamedThreadPoolExecutor("NewContactExecutor", _CORE_POOL_SIZE, _MAX_POOL_SIZE, 1, TimeUnit.SECONDS, _BLOCKING_QUEUE, _THREAD_FACTORY, _REJECTED_EXECUTION_HANDLER);
    public static final TaskQueueImpl NEW_CONTACT_QUEUE = new TaskQueueImpl(_THREAD_POOL_EXECUTOR);
}
