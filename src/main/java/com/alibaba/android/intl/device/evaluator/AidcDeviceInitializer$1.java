package com.alibaba.android.intl.device.evaluator;

import unnamed.NamedTask;
import unnamed.TaskDispatcher;

class AidcDeviceInitializer$1 implements Runnable {
    final AidcDeviceInitializer initializer;

    public AidcDeviceInitializer$1(AidcDeviceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void run() {
        // Hands the fetch to the shared task dispatcher as a named task instead of running it on
        // the handler.
        TaskDispatcher.getInstance().submit(new NamedTask("get_remote_device_info", () -> initializer.fetchFromRemote()), true);
    }
}
