/*
 * Startup task that, in the main process only, records the system notification status, builds the
 * push notification pipeline and sets up in-app notifications. It first registers a fixed list of
 * device entries with NotificationBlackListManager. It then creates one displayer per notification
 * kind and hands six of them to channel creators, which all register with a single
 * NotificationChannelProcessor that then creates the channels. The same displayer objects are
 * mapped to push type strings in PushCenter, with the common displayer as default, so each
 * displayer instance serves both its channel and its push types.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.track.base.BusinessTrackInterface;
import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Build;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.hermes.im.notification.InAppNotificationManager;
import com.alibaba.hermes.im.push.ImInAppNotificationDisplayer;
import com.alibaba.hermes.im.push.ImNotificationChannelCreator;
import com.alibaba.hermes.im.push.ImNotificationDisplayer;
import com.alibaba.intl.android.apps.poseidon.app.notification.NotificationUtil;
import com.alibaba.intl.android.apps.poseidon.app.notification.channel.CommonNotificationChannelCreator;
import com.alibaba.intl.android.apps.poseidon.app.notification.channel.InquiryNotificationChannelCreator;
import com.alibaba.intl.android.apps.poseidon.app.notification.channel.MarketNotificationChannelCreator;
import com.alibaba.intl.android.apps.poseidon.app.notification.displayer.CommonNotificationDisplayer;
import com.alibaba.intl.android.apps.poseidon.app.notification.displayer.GcmPushImNotificationDisplayer;
import com.alibaba.intl.android.apps.poseidon.app.notification.displayer.InquiryNotificationDisplayer;
import com.alibaba.intl.android.apps.poseidon.app.notification.displayer.MarketNotificationDisplayer;
import com.alibaba.intl.android.apps.poseidon.app.notification.displayer.SystemActionNotificationDisplayer;
import com.alibaba.intl.android.notification.NotificationActivityIdListener;
import com.alibaba.intl.android.notification.NotificationActivityIdManager;
import com.alibaba.intl.android.notification.PushCenter;
import com.alibaba.intl.android.notification.black.NotificationBlackListManager;
import com.alibaba.intl.android.notification.black.model.NotificationBlackDevice;
import com.alibaba.intl.android.notification.channel.NotificationChannelProcessor;

/**
 * run() checks for the main process itself, so any other process the framework runs this task in
 * returns without doing any work.
 */
@StartupTask(name = "initPushNotification", priority = 5, processMode = 15,
    taskFlow = StartupTaskFlowEnum.BUSINESS)
public class InitNotificationTask extends Task {

  /**
   * Each call adds one entry to the manager singleton, with no checks in between. An exception
   * from any call skips the entries after it, and the caller swallows that exception.
   */
  private void initNotificationBlackList() {
    NotificationBlackListManager instance = NotificationBlackListManager.getInstance();
    // This call and the ten after it build their entries with createJb2KkWidgetInstance, which
    // takes only two strings.
    instance.registerBlackDevice(
        NotificationBlackDevice
            .createJb2KkWidgetInstance(
                "tcl",
                "5042"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createJb2KkWidgetInstance(
                "true",
                "SMART 4G 5.5 Enterprise"));

    instance
        .registerBlackDevice(
            NotificationBlackDevice
                .createJb2KkWidgetInstance(
                    "asus",
                    "Z002"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createJb2KkWidgetInstance(
                "asus",
                "K01A"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createJb2KkWidgetInstance(
                "yu",
                "YU5510A"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createJb2KkWidgetInstance(
                "EVERCOSS",
                "A66A"));

    instance
        .registerBlackDevice(
            NotificationBlackDevice
                .createJb2KkWidgetInstance(
                    "amsung",
                    "SM-G920F"));
    instance
        .registerBlackDevice(
            NotificationBlackDevice
                .createJb2KkWidgetInstance(
                    "asus",
                    "ASUS_T00P"));
    instance
        .registerBlackDevice(
            NotificationBlackDevice
                .createJb2KkWidgetInstance(
                    "bq",
                    "Aquaris E5 FHD"));
    instance
        .registerBlackDevice(
            NotificationBlackDevice
                .createJb2KkWidgetInstance(
                    "i-mobile",
                    "IQ X LEON"));
    instance
        .registerBlackDevice(
            NotificationBlackDevice
                .createJb2KkWidgetInstance(
                    "AND",
                    "M812C"));
    // Unlike the factory calls around it, this entry is built directly from two API level
    // constants and a trailing 1.
    instance
        .registerBlackDevice(
            new NotificationBlackDevice(
                "alps",
                "Philips V377",
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1,
                1
            ));

    // This call and the five after it use createLollipopMr1AllInstance with the same two-string
    // form.
    instance.registerBlackDevice(
        NotificationBlackDevice.createLollipopMr1AllInstance(
            "TECNO",
            "DP8D"));

    instance.registerBlackDevice(
        NotificationBlackDevice.createLollipopMr1AllInstance(
            "TECNO",
            "M812"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createLollipopMr1AllInstance(
                "zip",
                "8"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createLollipopMr1AllInstance(
                "amsung",
                "J700H"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createLollipopMr1AllInstance(
                "amsung",
                "SM-J700M"));

    instance.registerBlackDevice(
        NotificationBlackDevice
            .createLollipopMr1AllInstance(
                "amsung",
                "SM-J700F"));
    instance.registerBlackDevice(
        NotificationBlackDevice
            .createLollipopMr1AllInstance(
                "amsung",
                "SM-J700H"));

    // This entry and the three after it pass Build.VERSION_CODES.N twice and a trailing 1, and
    // differ only in the second string.
    instance.registerBlackDevice(
        new NotificationBlackDevice(
            "huawei",
            "L09",
            Build.VERSION_CODES.N,
            Build.VERSION_CODES.N,
            1
        ));
    instance.registerBlackDevice(
        new NotificationBlackDevice(
            "huawei",
            "L19",
            Build.VERSION_CODES.N,
            Build.VERSION_CODES.N,
            1
        ));
    instance.registerBlackDevice(
        new NotificationBlackDevice(
            "huawei",
            "L29",
            Build.VERSION_CODES.N,
            Build.VERSION_CODES.N,
            1
        ));
    instance.registerBlackDevice(
        new NotificationBlackDevice(
            "huawei",
            "L21",
            Build.VERSION_CODES.N,
            Build.VERSION_CODES.N,
            1
        ));
  }

  /**
   * Order matters: the processor creates channels only after every creator has registered, and the
   * PushCenter mappings below reuse the displayer instances built here.
   */
  private void initPushNotificationCenter() {
    // A failure while registering device entries is swallowed, so the displayers, channels and
    // mappings below are still set up.
    try {
      initNotificationBlackList();
    } catch (Throwable e) {

    }
    // Every displayer gets this application context and the same NotificationUtil instance.
    final Application context = SourcingBase.getInstance().getApplicationContext();
    final NotificationUtil notificationUtil = NotificationUtil.getInstance(context);
    // 初始化各个通知条displayer
    InquiryNotificationDisplayer inquiryDisplayer = new InquiryNotificationDisplayer(context,
        notificationUtil);
    MarketNotificationDisplayer marketDisplayer = new MarketNotificationDisplayer(context,
        notificationUtil);
    CommonNotificationDisplayer commonDisplayer = new CommonNotificationDisplayer(context,
        notificationUtil);
    SystemActionNotificationDisplayer systemActionDisplayer
        = new SystemActionNotificationDisplayer(context,
            notificationUtil);
    ImNotificationDisplayer imNotificationDisplayer = new ImNotificationDisplayer(context,
        notificationUtil);
    ImInAppNotificationDisplayer imInAppNotificationDisplayer =
        new ImInAppNotificationDisplayer(context, notificationUtil);
    GcmPushImNotificationDisplayer gcmPushImNotificationDisplayer =
        new GcmPushImNotificationDisplayer(context, notificationUtil);

    // Collects the registrations of all six creators so one executeCreateChannel call creates them
    // together.
    NotificationChannelProcessor processor = new NotificationChannelProcessor();

    CommonNotificationChannelCreator commonNotificationChannelCreator =
        new CommonNotificationChannelCreator(context, commonDisplayer);
    commonNotificationChannelCreator.registerNotificationChannel(processor);

    InquiryNotificationChannelCreator inquiryNotificationChannelCreator =
        new InquiryNotificationChannelCreator(context, inquiryDisplayer);
    inquiryNotificationChannelCreator.registerNotificationChannel(processor);

    MarketNotificationChannelCreator marketNotificationChannelCreator =
        new MarketNotificationChannelCreator
            (context, marketDisplayer);
    marketNotificationChannelCreator.registerNotificationChannel(processor);

    ImNotificationChannelCreator imNotificationChannelCreator =
        new ImNotificationChannelCreator
            (context, imNotificationDisplayer);
    imNotificationChannelCreator.registerNotificationChannel(processor);

    // ImNotificationChannelCreator is used three times, each with a different IM displayer, giving
    // three registrations from the same creator class.
    ImNotificationChannelCreator gcmPushImChannelCreator =
        new ImNotificationChannelCreator
            (context, gcmPushImNotificationDisplayer);
    gcmPushImChannelCreator.registerNotificationChannel(processor);
    new ImNotificationChannelCreator(context, imInAppNotificationDisplayer).registerNotificationChannel(processor);

    // Must come after all six registerNotificationChannel calls; a creator registered after this
    // line would not be part of this call.
    processor.executeCreateChannel(context);

    // 把displayer添加到PushCenter中
    final PushCenter pushCenter = PushCenter.getInstance();
    // Each string is a push type routed to the displayer beside it. The systemAction displayer gets
    // no channel creator above, only a mapping here.
    pushCenter.addNotificationDisplayer(inquiryDisplayer,
        "icbu_sc_feedback_msg_push");
    pushCenter.addNotificationDisplayer(marketDisplayer,
        "icbu_sc_market_push");
    pushCenter.addNotificationDisplayer(commonDisplayer,
        "common-push");
    pushCenter.addNotificationDisplayer(gcmPushImNotificationDisplayer,
        "icbu_sc_tradeManager_push");
    pushCenter.addNotificationDisplayer(systemActionDisplayer,
        "system_action");
    pushCenter.addNotificationDisplayer(imNotificationDisplayer,
        "ali_trade_manager");
    pushCenter
        .addNotificationDisplayer(imInAppNotificationDisplayer,
            "ali_trade_manager_in_app");

    // The common displayer is now set as the default as well as being mapped to "common-push".
    pushCenter.setDefaultNotificationDisplayer(commonDisplayer);
  }

  @Override
  public void run() {
    final SourcingBase baseApplication = SourcingBase.getInstance();
    RuntimeContext runtimeContext = baseApplication.getRuntimeContext();
    if (runtimeContext.isMainProcess()) {
      NotificationUtil
          .trackSystemNotificationStatus(baseApplication.getApplicationContext());
      initPushNotificationCenter();
      // The listener does nothing on clean requests and keeps no activity ids. It only forwards
      // the message type to business tracking.
      NotificationActivityIdManager.getInstance()
          .setNotificationActivityIdListener(new NotificationActivityIdListener() {
            @Override
            public void cleanPushActivityId() {
            }
            @Override
            public void savePushActivityId(String messageType, String activityIdName, String
                activityId) {
              // activityIdName and activityId are dropped here; only messageType reaches
              // BusinessTrackInterface.
              BusinessTrackInterface.getInstance().setPushMessageType(messageType);
            }
          });
      // 添加inapp notification
      InAppNotificationManager.getInstance().init(baseApplication.getApplicationContext());
    }
  }

}
