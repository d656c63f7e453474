/*
 * Startup task that sets up the ACCS push connection in the main process and in any process whose
 * name contains ":channel". In the main process it first loads a stored tlog switch and registers
 * a config listener that keeps it updated. It then fills AccsEnvConfig, initializes ACCS, enables
 * logging, registers two service ids and starts the third-party channels. The other process only
 * initializes ACCS and enables logging. Both then register an EventReceiver for connectivity
 * changes.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.support.accs.AccsDispatcherService;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import anet.channel.util.ALog;

import com.alibaba.android.intl.accs.interfaces.AccsInterface;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.apps.poseidon.app.net.ApplicationRuntimeConfig;
import com.alibaba.intl.android.apps.poseidon.app.net.ThirdPushChannel;
import com.alibaba.intl.android.apps.poseidon.app.notification.innerpush.ICBUMobileInappPushListener;
import com.alibaba.intl.android.apps.poseidon.app.util.PreloadClearUtil;
import com.alibaba.intl.android.orange.OrangePlatform;
import com.alibaba.openatm.util.ImLog;
import com.taobao.accs.EventReceiver;
import com.taobao.accs.client.GlobalConfig;
import com.taobao.orange.OrangeConfig;

import java.util.Map;

import unnamed.AccsEnvConfig;
import unnamed.AccsInitializer;
import unnamed.PreferenceHelper;
import unnamed.AnetTLogAdapter;

@StartupTask(name = "initPush", priority = 1, processMode = 255,
    taskFlow = StartupTaskFlowEnum.BUSINESS_ASYNC)
public class InitPushTask extends Task {

  /**
   * initPushChannel copies this value into AccsEnvConfig.enableTlog once. Later changes made by
   * the config listener update this field, but this class does not write them back to
   * AccsEnvConfig.
   */
  private boolean enableTlog = false;

  /**
   * Turns tlog on for both the anet ALog and the ACCS ALog. Called right after ACCS initialization
   * in either process branch.
   */
  private static void enableLogs() {
    ALog.setUseTlog(true);
    ALog.l(new AnetTLogAdapter());
    ALog.m(true);
    com.taobao.accs.utl.ALog.setUseTlog(true);
  }

  /**
   * Only the main process loads the switch; in a ":channel" process enableTlog stays false.
   */
  private void initConfig(RuntimeContext runtimeContext) {
    if (!runtimeContext.isMainProcess()) {
      return;
    }
    initTlogSwitch();
  }

  private void initPushChannel(Application application, RuntimeContext runtimeContext) {
    initConfig(runtimeContext);

    final AccsEnvConfig accsEnvConfig = AccsEnvConfig.getInstance();
    accsEnvConfig.debug = runtimeContext.isDebug();
    // Tlog is enabled only in non-debug builds where the switch is set. For example, a debug build
    // gets false whatever the stored switch says.
    accsEnvConfig.enableTlog = !runtimeContext.isDebug()
        && enableTlog;
    final boolean isHttpsHook = runtimeContext.isHttpsHook();
    // The environment override is applied only when the HTTPS hook flag is set.
    if (runtimeContext.isHttpsHook()) {
      ApplicationRuntimeConfig.configAccsEnvironment(accsEnvConfig, isHttpsHook);
    }

    final boolean isMainProcess = runtimeContext.isMainProcess();
    // Runs before ACCS initialization in both process branches.
    GlobalConfig.setSysRestart(false);
    if (isMainProcess) {
      AccsInterface.registerAccsBusinessDataListener(new ICBUMobileInappPushListener());
      AccsInitializer.initializeWithNetworkCheck(application, isMainProcess);
      enableLogs();
      AccsInterface.getInstance()
          .registerServiceId("orange",
              "com.taobao.orange.accssupport.OrangeAccsService");
      AccsInterface.getInstance()
          .registerServiceId("icbu-mobile-inapp-push", AccsDispatcherService.class.getName());
      // 第三方通道初始化
      ThirdPushChannel.initThirdPushChannel(application);
    } else {
      // Missing classes or methods from the ACCS library are caught and ignored here, so the
      // connectivity receiver below is still registered.
      try{
        AccsInitializer.initializeWithNetworkCheck(application, isMainProcess);
        enableLogs();
      }catch (NoClassDefFoundError|NoSuchMethodError e){

      }
    }
    try {
      // Registered in both process branches; any failure is ignored.
      final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      application.registerReceiver(new EventReceiver(), filter);
    } catch (Throwable e) {
      //ignore
    }
  }

  /**
   * Reading the stored "accsTlogEnable" value first means a value saved by an earlier listener
   * callback takes effect at this launch; the listener then keeps the field and the stored value
   * in step.
   */
  private void initTlogSwitch() {
    try {
      enableTlog = "1".equals(PreferenceHelper
          .getString(SourcingBase.getInstance().getApplicationContext(),
              "imAb",
              "accsTlogEnable"));
      OrangePlatform.registerListener("accsConfigs", (s, b) -> {
        Map<String, String> configs = OrangeConfig.getInstance().getConfigs("accsConfigs");
        // When configs exist, the raw "enableTlog" value is stored, even if it is null. When they
        // are absent, "0" is stored but the field is left as it was.
        if (configs != null) {
          PreferenceHelper
              .putString(SourcingBase.getInstance().getApplicationContext(),
                  "imAb",
                  "accsTlogEnable",
                  configs.get("enableTlog"));
          enableTlog = "1".equals(
              configs.get("enableTlog"));
        } else {
          PreferenceHelper
              .putString(SourcingBase.getInstance().getApplicationContext(),
                  "imAb",
                  "accsTlogEnable", "0");
        }
        if (ImLog.debug()) {
          ImLog.e(InitPushTask.class.getSimpleName(),
              "enableTlog b " + enableTlog);
        }
      });
      if (ImLog.debug()) {
        ImLog.e(InitPushTask.class.getSimpleName(), "enableTlog a " + enableTlog);
      }
    } catch (Throwable ignored) {

    }
  }

  @Override
  public void run() {
    // The preload cleanup runs in every process this task starts in, before the process check, and
    // its failures are ignored.
    try{
      PreloadClearUtil.clearResources();
    }catch (Throwable e){
      //ignore
    }
    final SourcingBase baseApplication = SourcingBase.getInstance();
    final RuntimeContext runtimeContext = baseApplication.getRuntimeContext();

    // Only the main process, or a process whose name contains ":channel", goes on; all others stop
    // after the cleanup.
    if (runtimeContext.isMainProcess()
        || runtimeContext.getCurrentProcessName().contains(":channel")) {
      final Application context = baseApplication.getApplicationContext();
      InitPushTask.this.initPushChannel(context, runtimeContext);
    }
  }

}
