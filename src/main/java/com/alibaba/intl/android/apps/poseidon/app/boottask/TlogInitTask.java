/*
 * Startup task, run after ArupInitTask, that sets up TLog logging for the current process at
 * warning level. It sets the remote-debug service id, bucket name and public key on the shared
 * initializer before building it. It then attaches the uploader, message sender, config switch
 * receiver and remote monitor. The user nick is set from member state at init and kept in step
 * afterwards by AuthListener, which is registered last.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.member.base.MemberInterface;
import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.taobao.android.tlog.message.TLogMessage;
import com.taobao.android.tlog.uploader.TLogUploader;
import com.taobao.tao.log.LogLevel;
import com.taobao.tao.log.TLogInitializer;
import com.taobao.tlog.remote.TLogConfigSwitchReceiver;
import com.taobao.tlog.remote.TLogRemoteMonitor;

import java.util.UUID;

import unnamed.AccountListener;
import unnamed.DeviceUtils;

@StartupTask(
    crashWhenException = false,
    name = "TlogInitTask",
    preTasks = "ArupInitTask",
    processMode = 15,
    taskFlow = StartupTaskFlowEnum.BUSINESS_ASYNC
)
public class TlogInitTask extends Task {

  /**
   * 初始化用户信息
   */
  private static void initTLogUserId() {
    MemberInterface member = MemberInterface.getInstance();
    // Without a logged-in account the nick is left as it is.
    if (member.hasAccountLogin()) {
      TLogInitializer.getInstance().setUserNick(member.getCurrentUserNick());
    }
  }

  @Override
  public void run() {
    SourcingBase sourcingBase = SourcingBase.getInstance();
    Application app = sourcingBase.getApplicationContext();
    RuntimeContext runtimeContext = sourcingBase.getRuntimeContext();
    LogLevel level = LogLevel.W;

    String processName = runtimeContext.getCurrentProcessName();

    // A new random UUID is generated on every run, so the security key differs on each process
    // start.
    String securityKey = UUID.randomUUID().toString();
    String keyPublish = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCM4JQ7LhA/lDnlfufEBjKcEWViuxNoI0vwunZ0NBb+mQVaOWbxfdmR8r48p5wZf47ynjuUjCyvWPpcmYJ+NGvUq0P7io++31R/fVoQnwo1kcMCTXDwZ4Y+gEeFj3U0cj+4qVW6G0hUskoFJ7SpAd4Xip7iMCv/256FWNoED+fuCQIDAQAB";

    //构建entry
    TLogInitializer.getInstance().accsServiceId = "ha-remote-debug";
    TLogInitializer.getInstance().ossBucketName = "motu-debug-log";
    TLogInitializer.getInstance().changeRsaPublishKey(keyPublish);

    // Passes the nick from getUserNick at build time; initTLogUserId below sets it again from
    // getCurrentUserNick, but only when an account is logged in.
    TLogInitializer.getInstance()
        .builder(app, level, "logs", processName, runtimeContext.getMtopAppkey(),
            runtimeContext.getVersionName())
               .setApplication(app)
               .setSecurityKey(securityKey)
               .setUserNick(MemberInterface.getInstance()
            .getUserNick()).setUtdid(DeviceUtils.getUtdid(app)).enableZstd(false).init();
    //注册上传器
    TLogUploader uploader = new TLogUploader();
    TLogInitializer.getInstance().setLogUploader(uploader);
    TLogMessage messageSender = new TLogMessage();
    TLogInitializer.getInstance().setMessageSender(messageSender);
    TLogConfigSwitchReceiver.init(app);
    TLogRemoteMonitor monitor = new TLogRemoteMonitor();
    monitor.init(app);
    TLogInitializer.getInstance().settLogMonitor(monitor);
    initTLogUserId();

    // 监听用户信息
    MemberInterface.getInstance().addAccountListener(new AuthListener());
  }


  /**
   * Keeps the TLog user nick in step with account events. Login sets it to the user id only when
   * isNeedCommit is true, and logout clears it to null. A finished account load with a login
   * re-reads the current nick.
   */
  public static class AuthListener extends
                                   AccountListener {

    @Override
    public void onAccountLogin(String userId, String sid, boolean isNeedCommit) {
      if (!isNeedCommit) {
        return;
      }
      //设置用户昵称
      TLogInitializer.getInstance().setUserNick(userId);
    }

    @Override
    public void onAccountLogout(String pre, String postUrl) {
      try {
        //logOut清除用户昵称
        TLogInitializer.getInstance().setUserNick(null);
      } catch (Throwable t) {

      }
    }

    /**
     * 用户信息加载完成
     */
    @Override
    public void onPostAccountLoadFinished(boolean isLogin) {
      if (isLogin) {
        initTLogUserId();
      }
    }
  }
}
