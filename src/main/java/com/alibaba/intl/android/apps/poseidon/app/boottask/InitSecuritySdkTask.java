/*
 * Startup task in the BASE flow that passes the application context and runtime context to
 * SdkConfigInitializer.initSecuritySdk, with no process check or error handling of its own.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;

import unnamed.SdkConfigInitializer;

@StartupTask(name = "initSecuritySDk", priority = 1, processMode = 15,
    taskFlow = StartupTaskFlowEnum.BASE)
public class InitSecuritySdkTask extends Task {

  @Override
  public void run() {
    final SourcingBase baseApplication = SourcingBase.getInstance();
    SdkConfigInitializer.initSecuritySdk(baseApplication.getApplicationContext(),
        baseApplication.getRuntimeContext());
  }
}
