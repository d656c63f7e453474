/*
 * Scheduled thread pool that, when ExecutorConfig.strategy is 2, takes a name from the thread
 * factory or from ExecutorUtils and a mode from that name. In mode 2, each constructor calls
 * applyKeepAliveDefaults, which clamps keep-alive to ExecutorConfig.maxKeepAliveTime and lets core
 * threads time out. The setKeepAliveTime override holds later calls under the same cap. Under any
 * other strategy, mode is 1 and the name is empty, so the pool behaves like a plain
 * ScheduledThreadPoolExecutor.
 */
package unnamed;

import com.taobao.android.tbexecutor.utils.ExecutorUtils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AdjustableThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    /**
     * Only value 2 changes behavior; every other value leaves keep-alive handling to the
     * superclass.
     */
    public final int mode;
    public final String threadName;

    public AdjustableThreadPoolExecutor(int corePoolSize) {
        super(corePoolSize);
        if (ExecutorConfig.strategy == 2) {
            threadName = ExecutorUtils.b();

            // mode must be assigned before applyKeepAliveDefaults runs; an earlier call would read
            // the field's default 0 and skip the cap.
            mode = ExecutorUtils.a(threadName);

            applyKeepAliveDefaults();
        } else {
            this.mode = 1;
            this.threadName = "";

        }
    }

    public final void applyKeepAliveDefaults() {
        if (mode == 2) {
            TimeUnit unit = TimeUnit.MILLISECONDS;
            long curKeepAlive = this.getKeepAliveTime(unit);
            // A zero keep-alive is replaced too, because allowCoreThreadTimeOut(true) below throws
            // IllegalArgumentException when keep-alive is not positive.
            if (curKeepAlive == 0 || curKeepAlive > ExecutorConfig.maxKeepAliveTime) {
                this.setKeepAliveTime(ExecutorConfig.maxKeepAliveTime, unit);
            }

            this.allowCoreThreadTimeOut(true);
        }
    }

    @Override
    public void setKeepAliveTime(long time, TimeUnit unit) {
        if (mode == 2) {
            long curTime = unit.toMillis(time);
            long maxTime = ExecutorConfig.maxKeepAliveTime;
            // Example: if maxKeepAliveTime is 30000 and a caller asks for 60 seconds, curTime is
            // 60000, so 30000 milliseconds is applied; shorter times keep their own unit.
            if (curTime > maxTime) {
                time = maxTime;
                unit = TimeUnit.MILLISECONDS;
            }
        }

        super.setKeepAliveTime(time, unit);
    }

    public AdjustableThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        if (ExecutorConfig.strategy == 2) {
            threadName = ExecutorUtils.c(threadFactory);
            mode = ExecutorUtils.a(threadName);
            applyKeepAliveDefaults();
        } else {
            this.mode = 1;
            this.threadName = "";
        }
    }

    public AdjustableThreadPoolExecutor(int corePoolSize, RejectedExecutionHandler handler) {
        super(corePoolSize, handler);
        if (ExecutorConfig.strategy == 2) {
            threadName = ExecutorUtils.b();
            mode = ExecutorUtils.a(threadName);
            applyKeepAliveDefaults();
        } else {
            this.mode = 1;
            this.threadName = "";
        }
    }

    public AdjustableThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, threadFactory, handler);
        if (ExecutorConfig.strategy == 2) {
            this.threadName = ExecutorUtils.c(threadFactory);
            this.mode = ExecutorUtils.a(threadName);
            applyKeepAliveDefaults();
        } else {
            this.mode = 1;
            this.threadName = "";
        }
    }
}
