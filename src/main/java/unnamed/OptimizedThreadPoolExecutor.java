/*
 * A thread pool that, when ExecutorConfig.strategy is 2, looks up a pool name and a mode for
 * itself during construction. Mode 2 lets core threads time out and caps the keep-alive time at
 * ExecutorConfig.maxKeepAliveTime milliseconds. Any other strategy leaves the name empty and the
 * mode at 1, so the pool acts as a plain ThreadPoolExecutor. Constructors given a ThreadFactory
 * derive the name from it, and the others resolve it without one.
 */
package unnamed;

import com.taobao.android.tbexecutor.utils.ExecutorUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OptimizedThreadPoolExecutor extends ThreadPoolExecutor {

  /**
   * Fixed at construction. Only the value 2 changes keep-alive behaviour.
   */
  public final int mode;
  public final String threadPoolName;

  public OptimizedThreadPoolExecutor(
      int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

    if (ExecutorConfig.strategy == 2) {
      threadPoolName = ExecutorUtils.resolvePoolName();
      mode = ExecutorUtils.getPoolMode(threadPoolName);
      applyTimeoutPolicy();
    } else {
      threadPoolName = "";
      mode = 1;
    }
  }

  /**
   * A keep-alive of 0 is treated as unset and replaced by the maximum, as is any value above it.
   * Example: with a maximum of 60000 and a pool built with 120 seconds, time is 120000, so it
   * becomes 60000 ms. Raising a zero time first lets allowCoreThreadTimeOut succeed, since that
   * call rejects a non-positive keep-alive; this holds only while the maximum is positive.
   */
  public final void applyTimeoutPolicy() {
    if (mode == 2) {
      final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
      long time = getKeepAliveTime(timeUnit);

      if ((time == 0) || (time > ExecutorConfig.maxKeepAliveTime)) {
        this.setKeepAliveTime(ExecutorConfig.maxKeepAliveTime, timeUnit);
      }
      this.allowCoreThreadTimeOut(true);
    }
  }

  @Override
  public void setKeepAliveTime(long time, TimeUnit unit) {
    // in mode 2 the keep-alive time is capped at ExecutorConfig.maxKeepAliveTime milliseconds
    if (mode == 2) {
      // Converting to milliseconds lets a value in any unit be checked against the cap. A value at
      // or below the cap keeps its original unit.
      long timed = unit.toMillis(time);
      if (timed > ExecutorConfig.maxKeepAliveTime) {
        time = ExecutorConfig.maxKeepAliveTime;
        unit = TimeUnit.MILLISECONDS;
      }
    }
    super.setKeepAliveTime(time, unit);
  }

  public OptimizedThreadPoolExecutor(
      int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue,
      ThreadFactory threadFactory) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);

    if (ExecutorConfig.strategy == 2) {
      threadPoolName = ExecutorUtils.poolNameOf(threadFactory);
      mode = ExecutorUtils.getPoolMode(threadPoolName);
      applyTimeoutPolicy();
    } else {
      threadPoolName = "";
      mode = 1;
    }
  }

  public OptimizedThreadPoolExecutor(
      int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue,
      RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);

    if (ExecutorConfig.strategy == 2) {
      threadPoolName = ExecutorUtils.resolvePoolName();
      mode = ExecutorUtils.getPoolMode(threadPoolName);
      applyTimeoutPolicy();
    } else {
      threadPoolName = "";
      mode = 1;
    }
  }

  public OptimizedThreadPoolExecutor(
      int corePoolSize,
      int maximumPoolSize,
      long keepAliveTime,
      TimeUnit unit,
      BlockingQueue<Runnable> workQueue,
      ThreadFactory threadFactory,
      RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);

    if (ExecutorConfig.strategy == 2) {
      threadPoolName = ExecutorUtils.poolNameOf(threadFactory);
      mode = ExecutorUtils.getPoolMode(threadPoolName);
      applyTimeoutPolicy();
    } else {
      threadPoolName = "";
      mode = 1;
    }
  }

}
