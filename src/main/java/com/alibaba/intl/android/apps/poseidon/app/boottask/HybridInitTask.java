package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import com.alibaba.android.intl.hybrid.AliPluginImpl;
import com.alibaba.android.intl.hybrid.BaseHybridTask;
import com.alibaba.android.intl.hybrid.HybridInterfaceImpl;
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface;

/**
 * The app's start-up task of the web container: installs the web module's HybridInterface and the
 * common bridge's native side (AliPluginImpl), then sets up the hybrid container and its bridge
 * modules (BaseHybridTask), after the routes exist.
 */
@StartupTask(name = "initHybrid", priority = 1, processMode = 15, preTasks = {"initRouteBus"},
        taskFlow = StartupTaskFlowEnum.BUSINESS, crashWhenException = false)
public class HybridInitTask extends BaseHybridTask {

    @Override
    public void run() {
        HybridInterface.setInstance(new HybridInterfaceImpl());
        // handed to the facade as its plugin factory's AliPlugin when the container is set up
        setAliPlugin(new AliPluginImpl());
        super.run();
    }
}
