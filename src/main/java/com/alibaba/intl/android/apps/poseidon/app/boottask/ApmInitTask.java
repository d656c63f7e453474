/*
 * Starts APM setup during the BASE startup flow by handing the application, the runtime context
 * and a recorded creation time to a new ApmInitiator. It returns without doing anything when the
 * device is detected as an Xposed or Sandhook ROM.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import com.galnetra.android.app.apm.ApmInitiator;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.android.sourcingbase.utils.XposedDetector;

@StartupTask(
        name = "ApmInitTask",
        taskFlow = StartupTaskFlowEnum.BASE,
        processMode = 15,
        preTasks = "initAnalytics",
        priority = 1
)
public class ApmInitTask extends Task {
    /**
     * Holds the value given to setApplicationCreateTime. It stays 0 if the setter is not called
     * before run, and 0 is then passed to executeApmInit unchanged.
     */
    private static long applicationCreateTime = 0;

    public static void setApplicationCreateTime(long applicationCreateTime) {
        ApmInitTask.applicationCreateTime = applicationCreateTime;
    }

    @Override
    public void run() {
        // Xposed/Sandhook ROM 不跑Apm任务
        if (XposedDetector.isXposedOrSandhookRom()) {
            return;
        }
        Application application = SourcingBase.getInstance().getApplicationContext();
        RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        ApmInitiator apmInitiator = new ApmInitiator();
        apmInitiator.executeApmInit(application, runtimeContext, applicationCreateTime);
    }
}
