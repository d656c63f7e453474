package com.alibaba.intl.android.network.executor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the network layer's pools: runs tasks now or after a delay on a fixed set of threads.
 */
public class ScheduledPriThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public ScheduledPriThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }
}
