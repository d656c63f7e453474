/*
 * Startup task that initializes the Orange remote configuration platform, doing its work only in
 * the main process. run stores whether the current process is the main one in a field before
 * initOrangeConfig reads it. Because run passes debugMode as false, the online environment mode is
 * used. Initialization then fetches the currencyManager configs, initializes the config registry,
 * and lets the host-domain strategy read its route service list from the same OrangeConfig
 * instance.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.configuration.network.config.HostDomainStrategy;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.taobao.orange.OrangeConfig;

import unnamed.OrangeConfigRegistry;
import unnamed.PreferenceHelper;

@StartupTask(
    name = "OrangeInitTask",
    priority = 1,
    processMode = 15,
    taskFlow = StartupTaskFlowEnum.BASE
)
public class OrangeInitTask extends Task {

  private boolean mIsMainProcess = true;

  private void initOrangeConfig(Application application, boolean debugMode,
      RuntimeContext runtimeContext) {
    if (mIsMainProcess) {
      int mode = OrangePlatform.ENV.ONLINE.getEnvMode();
      if (debugMode) {
        // In debug mode a stored environment value is used, and a negative stored value falls back
        // to the online mode.
        mode = PreferenceHelper.getInt2(application, "alibaba_orange_env");
        if (mode < 0) {
          mode = OrangePlatform.ENV.ONLINE.getEnvMode();
        }
      }
      OrangePlatform.ORANGE_ENV = mode;
      OrangePlatform.doInit(application, runtimeContext.getVersionName(), runtimeContext.getMtopAppkey(), true);
      OrangeConfig instance = OrangeConfig.getInstance();
      instance.getConfigs("currencyManager");
      OrangeConfigRegistry registry = OrangeConfigRegistry.getInstance();
      registry.init(application);
      if (mIsMainProcess) {
        try {
          HostDomainStrategy.getInstance().getRouteServiceListConfigs(instance);
        } catch (Throwable t) {

        }
      }


    }
  }

  @Override
  public void run() {
    RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
    mIsMainProcess = runtimeContext.isMainProcess();
    initOrangeConfig(SourcingBase.getInstance().getApplicationContext(), false, runtimeContext);
  }
}
