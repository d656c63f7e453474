/*
 * Runs tasks on a thread pool that times each one and logs those that run too long. execute wraps
 * each command in a TimedRunnable, whose run measures wall-clock time around the task. When that
 * time exceeds the threshold from AsyncTaskConfig, it reports the task name, the duration and the
 * ASYNC_TASK category through Logger4.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.taobao.android.task.TaskReporter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportingThreadPoolExecutor
  extends ThreadPoolExecutor {

  public ReportingThreadPoolExecutor(
    int corePoolSize
    , int maximumPoolSize
    , long keepAliveTime
    , TimeUnit unit
    , BlockingQueue<Runnable> workQueue
    , ThreadFactory threadFactory
    , RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
  }

  @Override
  public void execute(Runnable command) {
    super.execute(new TimedRunnable(command));
  }

  public static class TimedRunnable implements Runnable, TaskReporter {
    public final Runnable task;

    public TimedRunnable(Runnable r) {
      this.task = r;
    }

    @Override
    public void run() {
      long start = System.currentTimeMillis();

      // If the task throws, the exception leaves run before any timing is taken, so nothing is
      // reported.
      this.task.run();

      long time = System.currentTimeMillis() - start;
      // report tasks that ran longer than the configured threshold
      if (time > AsyncTaskConfig.getReportThresholdMillis()) {
        report(this.task, time, "ASYNC_TASK");
      }
    }

    @Override
    public void report(Runnable task, long cost, String category) {
      Logger4.log(TaskNames.nameOf(task), cost, category);
    }
  }


  public static class NamedThreadFactory
    implements ThreadFactory {
    @Override
    public Thread newThread(@NonNull Runnable r) {
      // Each thread is named after the class of the runnable it is given.
      return new Thread(r, r.getClass().getName());
    }
  }
}
