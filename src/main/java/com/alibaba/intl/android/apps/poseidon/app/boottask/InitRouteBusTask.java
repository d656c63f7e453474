/*
 * Startup task that configures the route bus and URL rewriting. It disables transfer groups and
 * has each route provider and registry add its routes to the shared RouteConfig. It then adds
 * before-hooks and the main activity, and registers URL transforms with UrlTransformManager,
 * initializing the two table transforms before they are added. Debug builds schedule a reflective
 * self-test five seconds later, and RuntimeSwitch.enabled is cleared at the end.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.os.Handler;
import android.os.Looper;

import com.galnetra.android.app.activity.MainActivity;
import com.galnetra.android.routes.AccioMainRouteProvider;
import com.alibaba.android.intl.teldrassil.routes.AliSourcingImageRouteProvider;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.hermes.im.util.ChatOfflinePushBefore;
import com.alibaba.intl.android.apps.poseidon.app.router.DynamicFeatureBefore;
import com.alibaba.intl.android.apps.poseidon.app.router.HybridBefore;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.dynamic.OrangeUrlTableTransform;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.entry.AlibabaLoginTransform;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.entry.DetailTransform;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.entry.HomeTransform;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.entry.SubscriptionCouponTransform;
import com.alibaba.intl.android.apps.poseidon.app.router.transform.inner.BuildInUrlTableTransform;
import com.alibaba.intl.android.routes.AccioHermesMediaRouteProvider;
import com.alibaba.intl.android.routes.AccioHermesRouteProvider;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.alibaba.intl.android.routes.AliSourcingI18NRouteProvider;
import com.alibaba.intl.android.routes.AliSourcingMediaRouteProvider;
import com.alibaba.intl.android.routes.AliSourcingMsgBoxRouteProvider;
import com.alibaba.intl.android.routes.AliSourcingScanSdkRouteProvider;
import com.alibaba.intl.android.routes.AliSourcingSupportRouteProvider;
import com.alibaba.intl.android.routes.AliUserSDKUIForICBURouteProvider;

import java.lang.reflect.Method;

import unnamed.AccountRoutes;
import unnamed.BaseRouteRegistry;
import unnamed.CommonRouteRegistry;
import unnamed.RuntimeSwitch;
import unnamed.UrlTransformManager;
import unnamed.WorkRouteRegistry;

@StartupTask(name = "initRouteBus", priority = 1, processMode = 15,
    taskFlow = StartupTaskFlowEnum.BUSINESS)
public class InitRouteBusTask extends Task {

  @Override
  public void run() {
    // RouteBus初始化
    final RouteConfig routeBusConfig = RouteConfig.getInstance();
    // Set before any provider or registry adds routes.
    routeBusConfig.setTransferGroupEnabled(false);
    // All providers and registries write into the same RouteConfig singleton, in the order listed
    // here.
    AliSourcingI18NRouteProvider.registerRouteProvider(routeBusConfig);
    BaseRouteRegistry.registerRoutes(routeBusConfig);
    AccioMemberRouteProvider.registerRouteProvider(routeBusConfig);
    AliUserSDKUIForICBURouteProvider.registerRouteProvider(routeBusConfig);
    AliSourcingMediaRouteProvider.registerRouteProvider(routeBusConfig);
    AliSourcingSupportRouteProvider.registerRouteProvider(routeBusConfig);
    AliSourcingScanSdkRouteProvider.registerRouteProvider(routeBusConfig);
    AccioMainRouteProvider.registerRouteProvider(routeBusConfig);
    AliSourcingImageRouteProvider.registerRouteProvider(routeBusConfig);
    AliSourcingMsgBoxRouteProvider.registerRouteProvider(routeBusConfig);
    AccioHermesRouteProvider.registerRouteProvider(routeBusConfig);
    AccioHermesMediaRouteProvider.registerRouteProvider(routeBusConfig);
    CommonRouteRegistry.registerRoutes(routeBusConfig);
    AccountRoutes.registerRoutes(routeBusConfig);
    WorkRouteRegistry.registerRoutes(routeBusConfig);
    // The dynamic-feature hook is added only for AAB builds; when added, it comes before the
    // hybrid and offline-push hooks in add order.
    if (SourcingBase.getInstance().getRuntimeContext().isAAB()) {
      routeBusConfig.addBefore(DynamicFeatureBefore.class);
    }
    routeBusConfig.addBefore(HybridBefore.class);
    routeBusConfig.addBefore(ChatOfflinePushBefore.class);
    routeBusConfig.setMainActivity(MainActivity.class);

    // 初始化URL转换功能
    UrlTransformManager.getInstance().addTransform(new HomeTransform());
    // The entry transforms are added first, in this order, and the two table transforms after
    // them.
    UrlTransformManager.getInstance().addTransform(new AlibabaLoginTransform());
    UrlTransformManager.getInstance().addTransform(new DetailTransform());
    UrlTransformManager.getInstance().addTransform(new SubscriptionCouponTransform());

    // 内置的URL参数转换
    BuildInUrlTableTransform.getInstance().init();
    // init() runs before the instance is handed to the manager, so the manager never holds an
    // uninitialized table transform.
    UrlTransformManager.getInstance().addTransform(BuildInUrlTableTransform.getInstance());
    // 下发的URL参数转换
    OrangeUrlTableTransform.getInstance().init();
    // Unlike every other add, this one passes true as a second argument.
    UrlTransformManager.getInstance().addTransform(OrangeUrlTableTransform.getInstance(), true);

    final boolean isDebug = SourcingBase.getInstance().getRuntimeContext().isDebug();
    // debug builds run the URL transform self-test, if present, after a delay
    if (isDebug) {
      // Posted to the main looper with a 5000 ms delay. If the test class or its test method is
      // missing, the Throwable is swallowed and nothing happens.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            Class<?> clazz = Class
                .forName("com.alibaba.intl.android.apps.poseidon.app.router"
                    + ".transform.test.UrlTransformTest");
            Method method = clazz.getDeclaredMethod("test");
            // Invoking with a null receiver only works if test() is static.
            method.invoke(null);
          } catch (Throwable ignored) {

          }
        }
      }, 5000);
    }
    try {
      // Runs in every build type after the transforms are set up; any Throwable from touching
      // RuntimeSwitch is ignored.
      RuntimeSwitch.enabled = false;
    } catch (Throwable ignored) {
    }
  }

}
