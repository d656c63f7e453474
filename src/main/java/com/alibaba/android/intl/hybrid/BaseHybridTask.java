/*
 * Startup task that sets up the hybrid web container. It registers one login listener, configures
 * the HybridFacade singleton from the runtime context, installs itself as the plugin factory, adds
 * the container router and named modules, starts config and URL-transform setup, and initialises
 * the SSR page manager off the main thread. The facade gets its AliPlugin from createAliPlugin,
 * which returns null until setAliPlugin has been called. The nested listener schedules or resets
 * cookie refresh in FreeLoginService on token refresh, login, logout, cancel and login-page
 * events.
 */
package com.alibaba.android.intl.hybrid;

import android.alibaba.member.authlife.AuthLifecycleListener;
import android.alibaba.member.authlife.LoginCancelListener;
import android.alibaba.member.authlife.LoginPageOpenListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.hybird.CommonHybridActivity;
import android.alibaba.support.hybird.HybridFacade;
import android.alibaba.support.hybird.container.QrScanModulePlugin;
import android.alibaba.support.hybird.dynamicfeature.DynamicFeatureModulePlugin;
import android.alibaba.support.hybird.model.HybridTitleBar;
import android.alibaba.support.hybird.plugin.AbstractPluginFactory;
import android.alibaba.support.hybird.plugin.AliPlugin;
import android.alibaba.support.hybird.service.FreeLoginService;
import android.alibaba.support.hybird.ssrpage.core.SSRPageManager;
import android.app.Application;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.taobao.windvane.extra.core.WVCore;

import com.alibaba.android.early.ELTaskManager;
import com.alibaba.android.intl.hybrid.early.PrefetchMapControl;
import com.alibaba.android.intl.weex.container.HybridRouter;
import com.alibaba.android.intl.weex.early.ELConsumeImpl;
import com.alibaba.android.intl.weex.early.ELDownloadImpl;
import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.ContainerRouter;
import com.alibaba.intl.android.container.init.ContainerModules;
import com.alibaba.intl.android.container.modules.EnvironmentModulePlugin;
import com.uc.webview.export.WebView;

import java.util.Map;

import unnamed.AccioUserModulePlugin;
import unnamed.AppMonitorModulePlugin;
import unnamed.CacheStatistics;
import unnamed.ChatEvidenceModulePlugin;
import unnamed.CustomizationModulePlugin;
import unnamed.ExecutorRegistry;
import unnamed.FileUploaderModulePlugin;
import unnamed.GestureBoostHelper;
import unnamed.GooglePayPlugin;
import unnamed.H5DomainControl;
import unnamed.H5DowngradeConfig;
import unnamed.HybridEnvironment;
import unnamed.HybridUrlTransform;
import unnamed.I18nPlugin;
import unnamed.Logger5;
import unnamed.LoginPageMatcher;
import unnamed.NavigationModulePlugin;
import unnamed.PayPalPlugin;
import unnamed.PreConnectWebViewPlugin;
import unnamed.PreRenderWebViewPlugin;
import unnamed.PrivacyPermissionPlugin;
import unnamed.ReservedModulePlugin;
import unnamed.SharePlugin;
import unnamed.SsrPagePreloadPlugin;
import unnamed.UrlTransformChain;
import unnamed.UserInfoModulePlugin;
import unnamed.ZCachePrefetchPlugin;
import unnamed.AttachmentModulePlugin;

public class BaseHybridTask extends Task implements AbstractPluginFactory {

    /**
     * Only handed back by createAliPlugin; it stays null until setAliPlugin stores a value.
     */
    private AliPlugin mAliPlugin;
    /**
     * One instance serves all three listener roles registered in run(), so every login event goes
     * through it.
     */
    private InnerAuthLifecycleListener mAuthLifecycleListener = new InnerAuthLifecycleListener();

    @Override
    public AliPlugin createAliPlugin() {
        return mAliPlugin;
    }

    /**
     * The initial cache is on only in debug or HTTPS-hook builds; UC core and ZCache init are
     * always requested. The config is set before registerPlugins, and this task becomes the plugin
     * factory last.
     */
    public void initHybridComponent(Application context, RuntimeContext runtimeContext) {
        final HybridFacade facade = HybridFacade.getInstance();
        HybridFacade.HybridConfig config = new HybridFacade.HybridConfig(context)
                .setAppId(runtimeContext.getMtopAppkey())
                .setChannelId(runtimeContext.getAppTag())
                .setVersionName(runtimeContext.getVersionName())
                .setEnableInitialCache(runtimeContext.isDebug() || runtimeContext.isHttpsHook())
                .setInitUcCore(true)
                .setInitZCache(true);
        facade.setConfig(config);
        facade.registerPlugins();
        facade.setPluginFactory(this);
    }

    /**
     * Delegates to the shared facade instance; this task keeps no reference to the interceptor.
     */
    public void registerResourceInterceptor(HybridFacade.ResourceInterceptor resourceInterceptor) {
        final HybridFacade facade = HybridFacade.getInstance();
        facade.addResourceInterceptor(resourceInterceptor);
    }

    public void registerUrlInterceptor(HybridFacade.UrlInterceptor urlInterceptor) {
        final HybridFacade facade = HybridFacade.getInstance();
        facade.addUrlInterceptor(urlInterceptor);
    }

    @Override
    public void run() {
        // Both come from the SourcingBase singleton, so that framework must already be set up when
        // this task runs.
        final RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        final Application applicationContext = SourcingBase.getInstance().getApplicationContext();

        // 初始化
        GestureBoostHelper.initOnHuaweiDevice(applicationContext);

        // The same listener object is added for auth, cancel and login-page callbacks, and nothing
        // here removes it.
        MemberInterface.getInstance().addAuthLifecycleListener(mAuthLifecycleListener); //登录状态变化的回调
        MemberInterface.getInstance().addLoginCancelListener(mAuthLifecycleListener); //登录状态变化的回调
        MemberInterface.getInstance().addLoginPageOpenListener(mAuthLifecycleListener);

        // 初始化Container
        initHybridComponent(applicationContext, runtimeContext);

        // A failure while setting the environment delegate is swallowed so startup continues; the
        // delegate returns HybridEnvironment.getParams() on every query.
        try {
            EnvironmentModulePlugin.setWVEnvironmentDelegate(new EnvironmentModulePlugin.WVEnvironmentDelegate() {
                @Override
                public Map<String, String> getWVEnvironment() {
                    return HybridEnvironment.getParams();
                }
            });
        } catch (Exception e) {
            //忽略，不影响主流程
        }

        // Router registration and ContainerInit.init share one try block, so an exception in
        // addRouter also skips the container init.
        try {
            // Add the HybridRouter to the Container Router
            ContainerRouter.getsInstance().addRouter(new HybridRouter());
            ContainerInit.init(applicationContext);
        } catch (Exception e) {
            //忽略，不影响主流程
        }

        //Register the module
        ContainerModules.registerModules("performance", CacheStatistics.class);
        ContainerModules.registerModules("googlePay", GooglePayPlugin.class);
        ContainerModules.registerModules("fileUploader", FileUploaderModulePlugin.class);
        ContainerModules.registerModules("chatEvidence",
                ChatEvidenceModulePlugin.class);
        ContainerModules.registerModules("i18n", I18nPlugin.class);
        // The same "user" key maps to AccioUserModulePlugin when isAccioApp() is true, else to
        // UserInfoModulePlugin.
        ContainerModules.registerModules("user",
                runtimeContext.isAccioApp() ? AccioUserModulePlugin.class : UserInfoModulePlugin.class);
        ContainerModules.registerModules("privacyPermissionManager", PrivacyPermissionPlugin.class);
        ContainerModules.registerModules("attachment", AttachmentModulePlugin.class);
        ContainerModules.registerModules("appMonitor", AppMonitorModulePlugin.class);
        ContainerModules.registerModules("QrScan", QrScanModulePlugin.class);
        ContainerModules.registerModules("reservedPlugin", ReservedModulePlugin.class);
        ContainerModules.registerModules("paypal", PayPalPlugin.class);
        ContainerModules.registerModules("PreRenderWebView", PreRenderWebViewPlugin.class);
        ContainerModules.registerModules("PreConnectWebView", PreConnectWebViewPlugin.class);
        ContainerModules.registerModules("PreloadSSRPage", SsrPagePreloadPlugin.class);
        ContainerModules.registerModules("ZCachePlugin", ZCachePrefetchPlugin.class);
        ContainerModules.registerModules("navigation", NavigationModulePlugin.class);
        ContainerModules.registerModules("share", SharePlugin.class);
        ContainerModules.registerModules("customization", CustomizationModulePlugin.class);
        ContainerModules.registerModules("dynamicFeatureModule", DynamicFeatureModulePlugin.class);

        // init async
        H5DowngradeConfig.getInstance().initAsync();
        H5DomainControl.getInstance().initAsync();

        PrefetchMapControl.getInstance().init();

        ELTaskManager.getInstance().registerDefaultConsumeHandler(new ELConsumeImpl());
        ELTaskManager.getInstance().registerDownloadHandler(new ELDownloadImpl());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SSRPageManager.getInstance().init();
            }
        };
        // SSRPageManager.init runs inline on a worker thread; on the main thread it is queued on
        // the default executor instead, keeping that work off the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            TaskFactory.forJob(() -> {
                runnable.run();
                return null;
            }).executeOn(ExecutorRegistry.getDefaultQueue());
        }

        // The transform is initialised before it joins the chain, so it is ready by the time the
        // chain can use it.
        HybridUrlTransform.getInstance().init();
        UrlTransformChain.getInstance().addTransform(HybridUrlTransform.getInstance());

    }

    public void setDefaultHybridTitleBar(HybridTitleBar hybridTitleBar) {
        HybridFacade.getInstance().setTitleBar(hybridTitleBar);
    }

    /**
     * Like the other setters here, this writes straight through to the facade singleton and keeps
     * no copy in the task.
     */
    public void setHybridActivityClazz(Class<? extends CommonHybridActivity> clazz) {
        HybridFacade.getInstance().setHybridActivityClass(clazz);
    }

    public void setSingleHybridActivityClazz(Class<? extends CommonHybridActivity> clazz) {
        HybridFacade.getInstance().setSingleActivityClass(clazz);
    }

    public void setTransparentHybridActivityClazz(Class<? extends CommonHybridActivity> clazz) {
        HybridFacade.getInstance().setTransparentActivityClass(clazz);
    }

    public void setAliPlugin(AliPlugin aliPlugin) {
        mAliPlugin = aliPlugin;
    }

    /**
     * The private constructor means only the enclosing task creates instances; TAG prefixes its
     * log lines.
     */
    public static class InnerAuthLifecycleListener
            implements AuthLifecycleListener, LoginCancelListener, LoginPageOpenListener {

        public static final String TAG = "BaseHybridTask.InnerAuthLifecycleListener";

        private InnerAuthLifecycleListener() {
        }

        /**
         * Only successful refreshes count, and only when FreeLoginService allows a cookie refresh
         * on token refresh. Non-seller apps always proceed; seller apps proceed only if
         * isForeAccount holds. A negative delay skips the refresh. For example, a delay of 2000
         * posts refreshCookieIfNeeded to the main looper two seconds later.
         */
        @Override
        public void onRefreshAccessToken(String oldAccessToken, String newAccessToken, String oldRefreshToken, boolean suc) {
            if (suc) {
                if (FreeLoginService.needRefreshCookieWhenRefreshToken()) {  //判断是否支持
                    boolean isSellerApp = SourcingBase.getInstance().getRuntimeContext().isSellerApp();
                    // oldAccessToken and newAccessToken are passed as isForeAccount's first and
                    // second arguments.
                    if (!isSellerApp || isForeAccount(oldAccessToken, newAccessToken)) {
                        int delayLoginTime = FreeLoginService.getLoginDelayTime();
                        Logger5.info(TAG, "delayAutoLoginTime:" + String.valueOf(delayLoginTime));
                        if (delayLoginTime >= 0) {
                            Handler delayHandler = new Handler(Looper.getMainLooper()); //延迟进行时间控制
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger5.info(TAG, "start autoLoginForWebview when onRefreshAccessToken");
                                    FreeLoginService.refreshCookieIfNeeded();
                                }
                            }, delayLoginTime);
                        }
                    } else {
                        Logger5.info(TAG, "not fore account");
                    }

                }
            }
        }

        /**
         * Returns true when there is no current account. Otherwise it returns false only when
         * loginId differs from the second argument and aliId differs from the first. For example,
         * if loginId "a" matches a second argument "a", the result is true. Any exception, such as
         * a null loginId, falls through to true.
         */
        private boolean isForeAccount(String newAccessToken, String oldRefreshToken) {
            AccountInfo foreAccount = MemberInterface.getInstance().getCurrentAccount();
            if (foreAccount == null) {
                return true;
            }

            try {
                if (!foreAccount.loginId.equals(oldRefreshToken) && !foreAccount.aliId.equals(newAccessToken)) {
                    return false;
                }
            } catch (Exception e) {
            }

            return true;
        }

        @Override
        public void onPostAccountLoadFinished(boolean success) {

        }

        /**
         * Posts with FreeLoginService's delay, without the sign check used in
         * onRefreshAccessToken. isForeAccount is evaluated even when suc is false, but the refresh
         * is scheduled only on success.
         */
        @Override
        public void onAccountLogin(String oldAccessToken, String newAccessToken, boolean suc) {
            //登录成功后,开始自动登录
            boolean isSellerApp = SourcingBase.getInstance().getRuntimeContext().isSellerApp();
            boolean isForeAccount = isForeAccount(oldAccessToken, newAccessToken);
            if (suc && (!isSellerApp || isForeAccount)) {
                Logger5.info(TAG, "start autoLoginForWebview when onAccountLogin callback");
                Handler delayHandler = new Handler(Looper.getMainLooper()); //延迟进行时间控制
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger5.info(TAG, "add autoLoginForWebview task in queueIdle ");
                        // Runs on the main looper, so myQueue() is the main queue. Returning false
                        // makes the idle handler fire once and then be removed.
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                boolean isNeedUcInitCallback = FreeLoginService.needCheckUCSupport();
                                final boolean isUcInited = WVCore.d().m();
                                int coreType = WebView.getCoreType();
                                // Refreshes when no UC check is needed, or when WVCore.d().m() is
                                // true and the core type equals 3; otherwise this login schedules
                                // nothing further.
                                if (!isNeedUcInitCallback || (isUcInited && coreType == 3)) {
                                    FreeLoginService.refreshCookieIfNeeded(); //完成登录Task
                                }
                                return false;
                            }
                        });
                    }
                }, FreeLoginService.getLoginDelayTime());
            }
        }

        @Override
        public void onAccountLogout(String oldAccessToken, String newAccessToken) {
            // Logout zeroes the last refresh time as well as the flag, while a cancelled login
            // clears only the flag.
            FreeLoginService.setLastRefreshCookieTime(0L);
            FreeLoginService.resetRefreshFlag();
        }

        @Override
        public void onLoginCancel() {
            FreeLoginService.resetRefreshFlag();
        }

        @Override
        public void onLoginPageOpen(String loginPageUrl) {
            // Null URLs are ignored, and only URLs accepted by LoginPageMatcher clear the stored
            // phone number.
            if (loginPageUrl != null) {
                if (LoginPageMatcher.matches(loginPageUrl)) {
                    FreeLoginService.clearPhoneNumber(); //清电话号码数据
                }
            }
        }
    }

}
