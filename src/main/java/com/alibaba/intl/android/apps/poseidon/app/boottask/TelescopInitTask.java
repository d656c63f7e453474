/*
 * Startup task that initializes the Telescope inspector with the app, the mtop app key and the
 * channel, then logs the public Downloads directory path. Any Throwable is caught and discarded,
 * so a failure here does not propagate out of run.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Environment;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.apps.poseidon.utils.TelescopeInspector;
import com.alibaba.intl.core.compat.EnvironmentCompat;

import unnamed.Logger5;

@StartupTask(
    crashWhenException = false,
    name = "TelescopInit",
    processMode = 15,
    taskFlow = StartupTaskFlowEnum.BUSINESS_ASYNC
)
public class TelescopInitTask extends Task {

  @Override
  public void run() {
    try {
      SourcingBase sourcingBase = SourcingBase.getInstance();
      Application app = sourcingBase.getApplicationContext();
      RuntimeContext runtimeContext = sourcingBase.getRuntimeContext();
      TelescopeInspector
          .initTelescope(app, true, runtimeContext.getMtopAppkey(),
              runtimeContext.getChannel());
      // String.valueOf turns a null directory into the text "null" instead of throwing.
      String downloadPath = String.valueOf(EnvironmentCompat
          .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
      Logger5.log(TelescopInitTask.class, "downloadPath=" + downloadPath);
    } catch (Throwable e) {

    }

  }
}
