/*
 * Wraps fetchFromRemote in a task named get_remote_device_info and submits it to the shared
 * TaskDispatcher instead of calling it inline.
 */
package com.alibaba.android.intl.device.evaluator;

import unnamed.NamedTask;
import unnamed.TaskDispatcher;

class DelayedRemoteFetchRunnable implements Runnable {
    final AidcDeviceInitializer initializer;

    public DelayedRemoteFetchRunnable(AidcDeviceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void run() {
        TaskDispatcher.getInstance().submit(new NamedTask("get_remote_device_info", () -> initializer.fetchFromRemote()), true);
    }
}
