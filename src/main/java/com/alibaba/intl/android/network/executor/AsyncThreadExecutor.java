/*
 * Runs network work on background-priority threads named "IntlNW-" plus a counter, shared through
 * a static instance. afterExecute reports failures that a Future-wrapped task would otherwise
 * hide.
 */
package com.alibaba.intl.android.network.executor;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncThreadExecutor extends ScheduledPriThreadPoolExecutor {

	private static final int _THREAD_POOL_SIZE = 1;
	private static AsyncThreadExecutor instance = new AsyncThreadExecutor();

	public static AsyncThreadExecutor getInstance() {
		return instance;
	}

	public AsyncThreadExecutor() {
		super(_THREAD_POOL_SIZE, new ThreadFactory() {
			// Gives each new thread the next number: IntlNW-0, then IntlNW-1, and so on.
			private final java.util.concurrent.atomic.AtomicInteger mIndex = new java.util.concurrent.atomic.AtomicInteger();

			public Thread newThread(final Runnable r) {
				final Runnable runnable = new Runnable() {
					public void run() {
						try {
							// Called inside the new thread because, with no thread id, it sets the
							// calling thread's priority. A failure is ignored so the task still
							// runs.
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						} catch (Throwable t) {
							// ignore
						}
						r.run();
					}
				};
				final Thread t = new Thread(runnable, "IntlNW-" + mIndex.getAndIncrement());
				return t;
			}
		});
	}

	private static void printException(final Runnable r, final Throwable t) {
		// Tasks given through submit catch their own exceptions, so t arrives null. Calling get on
		// a finished Future rethrows the failure as an ExecutionException, whose cause is logged.
		if (t == null && r instanceof Future<?>) {
			try {
				final Future<?> future = (Future<?>) r;
				if (future.isDone()) {
					future.get();
				}
			} catch (CancellationException ce) {
				// ignore
			} catch (ExecutionException ee) {
				Log.e("AsyncThreadExecutor", "Task failed", ee.getCause());
			} catch (InterruptedException ie) {
				// Restores the interrupt flag that get cleared.
				Thread.currentThread().interrupt(); // ignore/reset
			}
		}
	}

	@Override
	public void afterExecute(final Runnable r, final Throwable t) {
		super.afterExecute(r, t);
		printException(r, t);
	}
}
