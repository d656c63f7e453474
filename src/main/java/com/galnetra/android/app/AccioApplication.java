/*
 * Acts as the process-wide Application. It works out which process it is running in, does early
 * setup in attachBaseContext and the rest in onCreate, then sits between app code and the Context
 * calls for receivers, services, broadcasts and activities. The main process gets the full setup
 * and a channel process gets the shared part. An install-check process stops early, and any other
 * named process stops right after super.onCreate. Until the boot-finish observer sets
 * mAppStartDone, most service starts, binds and receiver registrations are posted to a main-looper
 * handler and run later. Receiver filters lose the package-change actions in
 * COMPLIANCE_BLOCKED_ACTIONS, and runtime failures from system calls go to
 * AppInfoUtils.handleException instead of reaching callers.
 */
package com.galnetra.android.app;

import android.alibaba.support.appupdate.IAppUpdateDialog;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nirvana.core.async.TaskFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Configuration;
import androidx.work.InitializationExceptionHandler;

import com.galnetra.android.app.activity.MainActivity;
import com.galnetra.android.home.sidebar.settings.SettingsBottomSheetFragment;
import com.galnetra.android.utils.AppStateManager;
import com.alibaba.android.intl.crash.NirvanaCrash;
import com.alibaba.android.intl.privacy.PrivacyInterceptor;
import com.alibaba.android.intl.privacy.interfaces.PrivacyControlInterface;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.startup.StartupContext;
import com.alibaba.android.sourcingbase.framework.startup.StartupResolver;
import com.alibaba.android.sourcingbase.utils.AppStartMonitor;
import com.alibaba.android.sourcingbase.utils.XposedDetector;
import com.alibaba.intl.android.apps.poseidon.app.boottask.AliSourcingStartup;
import com.alibaba.intl.android.apps.poseidon.app.boottask.ApmInitTask;
import com.alibaba.intl.android.apps.poseidon.app.boottask.languge.AppLanguageInit;
import com.alibaba.intl.android.apps.poseidon.app.modules.ModulesConfig;
import com.alibaba.intl.android.apps.poseidon.app.net.ApplicationRuntimeConfig;
import com.alibaba.intl.android.apps.poseidon.app.net.config.AscDisplayProvider;
import com.alibaba.intl.android.apps.poseidon.app.notification.NotificationUtil;
import com.alibaba.intl.android.apps.poseidon.app.util.BlackCodeObserver;
import com.alibaba.intl.android.apps.poseidon.lang.LanguageChangedObserver;
import com.alibaba.intl.android.apps.poseidon.lang.RateChangedObserver;
import com.alibaba.intl.android.apps.poseidon.lifecycle.ThirdDelegateActivityLifecycle;
import com.alibaba.intl.android.apps.poseidon.utils.AutomaticTestUtil;
import com.alibaba.intl.android.apps.poseidon.utils.StrictModeTools;
import com.alibaba.intl.android.configuration.network.NetworkConfiguration;
import com.alibaba.intl.android.hiddenapi.HiddenApiBypass;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.intl.android.picture.ScrawlerManager;
import com.alibaba.intl.core.compat.EnvironmentCompat;
import com.alibaba.motu.tbrest.SendService;
import com.taobao.accs.client.GlobalConfig;
import com.taobao.accs.utl.ForeBackManager;
import com.taobao.android.dex.interpret.ARTUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import mtopsdk.xstate.network.IntlNetworkStateReceiver;
import mtopsdk.xstate.network.NetworkStateReceiver;

import unnamed.SidebarManager;
import unnamed.AppInfoUtils;
import unnamed.MainProcessInitializer;
import unnamed.AppUpdateDialogHelper;
import unnamed.AppUpdateManager;
import unnamed.CrashInitializer;
import unnamed.IntentMonitor;
import unnamed.ActivityPlayBackManager;
import unnamed.ReceiverExportConfig;
import unnamed.ThemeUtils;
import unnamed.PrivacyControlImpl;
import unnamed.LaunchTracer;
import unnamed.AppLogger;
import unnamed.AccsInitializer;

/**
 * Implements Configuration.Provider so WorkManager takes its configuration from
 * getWorkManagerConfiguration instead of its default setup.
 */
public class AccioApplication extends Application implements Configuration.Provider {
    public static final String TAG = "Application";

    public static final String PROCESS_SAFEMODE = ":safemode";

    /**
     * Matched with contains() in onCreate: a non-main process whose name holds this suffix carries
     * on with the shared initialization.
     */
    public static final String PROCESS_CHANNEL = ":channel";

    /** 新裸机标记 */
    public static boolean sNewUser = false;

    /**
     * Set in attachBaseContext by comparing the process name with one fixed name; every
     * main-process branch reads it through isMainProcess().
     */
    private boolean mIsMainProcess = false;

    /**
     * Empty until attachBaseContext stores AppInfoUtils.getProcessName. It may then be null, which
     * isInstallCheckProcess treats as not install-check and onCreate lets through to the shared
     * setup.
     */
    private String mCurrentProcessname = "";

    /**
     * Per-launch id from System.nanoTime(), taken in attachBaseContext and handed to
     * CrashInitializer. It is not a time of day.
     */
    private long mStartId = -1;

    /**
     * -1 means unset. The constructor fills it with wall-clock milliseconds, and onCreate fills it
     * again only if it is still -1, before passing it to ApmInitTask.
     */
    private long applicationCreateTime = -1;

    /**
     * Only the boot-finish observer registered in onCreate turns this true; while it is false,
     * startService, bindService and both registerReceiver overloads defer their work. A process
     * that returns early from onCreate never registers the observer, so there it stays false.
     */
    private boolean mAppStartDone = false;

    /**
     * Holds XposedDetector's result; stays false if detection throws.
     */
    private boolean xposedOrSandhookRom = false;

    /**
     * Passed to AliSourcingStartup.start at the end of onCreate; nothing in this class changes it
     * from true.
     */
    private boolean mBlockStartup = true;

    private boolean isEnableHookDebug = false;

    /**
     * Resolved only in the main process during attachBaseContext; stays null in every other
     * process.
     */
    private StartupContext mStartupContext;

    /**
     * LaunchTracer starts first, so the marks set later in attachBaseContext and onCreate are
     * measured from construction.
     */
    public AccioApplication() {
        LaunchTracer.getInstance().start();
        try {
            // If this throws, the -1 sentinel stays and onCreate sets the time instead.
            applicationCreateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            // do nothing
        }
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager logs from INFO upward. Its initialization errors go to a handler whose body
        // is empty, so nothing here logs or rethrows them.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .setInitializationExceptionHandler(new InitializationExceptionHandler() {
                    @Override
                    public void handleException(@NonNull Throwable throwable) {

                    }
                }).build();
    }

    private void setStartId(long id) {
        mStartId = id;
    }

    @Override
    public void attachBaseContext(Context base) {
        LaunchTracer.getInstance().mark("app_attachBaseContext_begin");

        // The process name drives every later branch, so it is read before super.attachBaseContext
        // and everything below.
        mCurrentProcessname = AppInfoUtils.getProcessName(base);
        mIsMainProcess = "com.galnetra.cn.android.app".equals(mCurrentProcessname);

        setStartId(System.nanoTime());

        // Block detection and strict mode are set up before super.attachBaseContext, with hook
        // debugging passed as false.
        StrictModeTools.startBlockDetector();
        isEnableHookDebug = false;
        StrictModeTools.initStrictMode(this, isEnableHookDebug);

        AppLogger.setDebug(false);

        // super.attachBaseContext must run before anything uses this Application as a Context;
        // SourcingBase receives it right after.
        super.attachBaseContext(base);

        SourcingBase.getInstance().setApplicationContext(this);

        // Runs only on API 28 (P) and later; any failure is dropped and startup goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                HiddenApiBypass.addHiddenApiExemptions("");
            } catch (Throwable e) {
                // ignore.
            }
        }
        // Runs in every process, install-check included, with the given file-provider authority.
        EnvironmentCompat.init(this, true, "com.alibaba.intl.android.apps.poseidon.file.provider");
        // Runs only on exactly API 30 (R); any throwable is ignored.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            try {
                ARTUtils.c(this);
                ARTUtils.i(false);
            } catch (Throwable e) {
                // ignore.
            }
        }
        // An install-check process stops here, with no module registration, crash setup or
        // detection; onCreate also returns early for it.
        if (isInstallCheckProcess(mCurrentProcessname)) {
            return;
        }

        //注册模块
        ModulesConfig.getInstance().attachBaseContext(this, mIsMainProcess);

        // Main process only: resolve the startup context, start BlackCodeObserver on API 28 and
        // below, and submit start-monitor init for the launch activity.
        if (isMainProcess()) {
            mStartupContext = StartupResolver.resolveStartupContext();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                try {
                    BlackCodeObserver.start(this);
                } catch (Throwable throwable) {
                    //ignore.
                }

            }
            asyncInit(() -> AppStartMonitor.getInstance().init(MainActivity.LAUNCH_CLASS_NAME));
        }

        // A throw from either call leaves xposedOrSandhookRom false.
        try {
            XposedDetector.startDetecting(this);
            xposedOrSandhookRom = XposedDetector.isXposedOrSandhookRom();
        } catch (Throwable throwable) {
        }

        // Crash setup gets the launch id and process identity; it is submitted in every process
        // that passed the install-check test.
        asyncInit(() -> CrashInitializer.init(this, mStartId, mIsMainProcess, mCurrentProcessname));

        if (!isCnApp()) {
            SendService.getInstance().changeHost("h-ut.example");
        }
        LaunchTracer.getInstance().mark("app_attachBaseContext_end");
    }

    private boolean isMainProcess() {
        return mIsMainProcess;
    }

    /**
     * True when the name contains ":install_check" anywhere, e.g. "app:install_check"; a null name
     * gives false.
     */
    private boolean isInstallCheckProcess(String processName) {
        if (processName == null) {
            return false;
        }
        if (processName.contains(":install_check"))  return true;

        return false;
    }

    @Override
    public void onCreate() {
        // isCnApp returns true, so this privacy gate runs first, ahead of tracing and
        // super.onCreate. If the interceptor returns true, onCreate ends here and nothing below
        // runs. A throw while creating PrivacyControlImpl or while intercepting is swallowed, and
        // startup continues.
        if (isCnApp()) {
            try {
                PrivacyInterceptor.init((PrivacyControlInterface)PrivacyControlImpl.class.newInstance());
                if (PrivacyInterceptor.intercept(getApplicationContext())) {
                    return;
                }
            } catch (Throwable throwable) {
                // unexpected
            }
        }
        LaunchTracer.getInstance().mark("app_onCreate_begin");
        super.onCreate();
        // The install-check process stops after super.onCreate.
        if (isInstallCheckProcess(mCurrentProcessname)) {
            return;
        }
        if (isMainProcess()) {
            if (applicationCreateTime == -1) {
                applicationCreateTime = System.currentTimeMillis();
            }

            ApmInitTask.setApplicationCreateTime(applicationCreateTime);

            ThemeUtils.init(this);

            // The delegate may already exist, because registerActivityLifecycleCallbacks also
            // creates it lazily.
            if (mDelegateLifecycle == null) {
                mDelegateLifecycle = ThirdDelegateActivityLifecycle.getInstance();
            }
            ActivityPlayBackManager.getInstance().setPlayBackCallbacks(mDelegateLifecycle);
            // Registration goes through this class's override, so in the main process the delegate
            // is offered the callback first.
            registerActivityLifecycleCallbacks(mDelegateLifecycle);
            NotificationUtil.clearAllNotification(this);
            NirvanaCrash.registerLifeCallbacksOnMainProcess(this);
            LanguageChangedObserver.registerLanguageChangedObserver();
            RateChangedObserver.registerRateChangedObserver();
            // The test-automation environment is set up only when the runtime context enables
            // monkey mode; the I18N monitor is always set up in the main process.
            if (SourcingBase.getInstance().getRuntimeContext().isMonkeyEnable()) {
                AutomaticTestUtil.initAutomaticTestEnvironment(this);
            }
            AutomaticTestUtil.initI18NMonitor(this);
        } else {
            // 其他进程中只有 channel 进程继续初始化
            if (mCurrentProcessname != null && !mCurrentProcessname.contains(PROCESS_CHANNEL)) {
                // Any named process whose name lacks ":channel" stops here; a null name falls
                // through to the shared setup.
                return;
            }
        }

        // The only writer of mAppStartDone. Once it fires, new calls stop being deferred, but
        // calls already posted still run at their scheduled time.
        SourcingBase.getInstance().getRuntimeContext().addBootFinishObserver(new Observer() {

            @Override
            public void update(Observable o, Object arg) {
                mAppStartDone = true;
            }
        });

        NetworkConfiguration.executeAccsHostConfig();

        // A throw anywhere in this block is ignored, so the rest of onCreate still runs.
        try {
            ForeBackManager foreBackManager = ForeBackManager.getManager();
            foreBackManager.initialize(this);

            AccsInitializer.configDefaultHosts();
            GlobalConfig.setSysRestart(false);
        } catch (Throwable throwable) {
        }
        // ModulesConfig was attached in attachBaseContext; here its bundles are registered with
        // the same main-process flag.
        ModulesConfig.getInstance().registerApplicationBundles(this, mIsMainProcess);

        SourcingBase.getInstance().onApplicationCreate();
        AppLanguageInit.initSupportLanguage();
        AppLanguageInit.initDefaultLanguage(this);
        // Update dialogs are shown through AppUpdateDialogHelper, keyed by the activity's class
        // name; close does nothing.
        AppUpdateManager.getInstance().setUpdateDialog(new IAppUpdateDialog() {
            @Override
            public void show(@NonNull Activity activity) {
                AppUpdateDialogHelper.getInstance().showUpdateDialog(activity, activity.getComponentName().getClassName());
            }

            @Override
            public void close(@NonNull Activity activity) {
            }
        });

        ApplicationRuntimeConfig.switchAmdcEnvToAIDC();

        if (mIsMainProcess) {
            // The sidebar's settings action opens SettingsBottomSheetFragment under the tag
            // "settings_bottom_sheet".
            SidebarManager.setSettingsPresenter(activity -> {
                SettingsBottomSheetFragment.newInstance().show(
                        activity.getSupportFragmentManager(), "settings_bottom_sheet");
            });

            MainProcessInitializer.init(this);
        }

        // Startup is kicked off with mBlockStartup only after every registration above.
        AliSourcingStartup.start(this, mBlockStartup);

        LaunchTracer.getInstance().mark("app_onCreate_end");
        AppStateManager.registerLifecycleCallbacks();
    }

    public static boolean isNewUser() {
        return sNewUser;
    }

    /**
     * Created lazily by onCreate or by registerActivityLifecycleCallbacks, whichever runs first in
     * the main process; other processes never create it.
     */
    private ThirdDelegateActivityLifecycle mDelegateLifecycle;

    /**
     * 主进程中优先交给代理注册，代理未接收时再交给系统注册
     */
    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        // In the main process the delegate gets the callback first. The system registers it only
        // when the delegate returns false or could not be obtained. Other processes always
        // register with the system.
        if (isMainProcess()) {
            if (mDelegateLifecycle == null) {
                mDelegateLifecycle = ThirdDelegateActivityLifecycle.getInstance();
            }

            if (mDelegateLifecycle == null || !mDelegateLifecycle.registerActivityLifecycleCallbacks(callback)) {
                super.registerActivityLifecycleCallbacks(callback);
            }
        } else {
            super.registerActivityLifecycleCallbacks(callback);
        }
    }

    /**
     * 主进程中优先交给代理反注册，代理未处理时再交给系统反注册
     */
    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (isMainProcess()) {
            // Unlike registration, no delegate is created here; if none exists yet, the system
            // unregisters the callback.
            if (mDelegateLifecycle == null || !mDelegateLifecycle.unregisterActivityLifecycleCallbacks(callback)) {
                super.unregisterActivityLifecycleCallbacks(callback);
            }
        } else {
            super.unregisterActivityLifecycleCallbacks(callback);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the main process informs ScrawlerManager; SourcingBase is told in every process.
        if (isMainProcess()) {
            ScrawlerManager.onLowMemory(this);
        }
        SourcingBase.getInstance().onApplicationLowMemory();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes go to SourcingBase, the display provider and ThemeUtils, in that
        // order.
        SourcingBase.getInstance().onApplicationConfigurationChanged(newConfig);
        AscDisplayProvider.getInstance().handleConfigurationChanged(this, newConfig);
        ThemeUtils.onConfigurationChanged(newConfig);
    }

    private void asyncInit(@NonNull final Runnable task) {
        // Wraps the Runnable as a TaskFactory job whose result is null and executes it.
        TaskFactory.forJob(() -> {
                    task.run();
                    return null;
                }).execute();
    }

    private ComponentName startServiceSafely(Intent service) {
        // Returns null on any throwable. RuntimeExceptions other than IllegalStateException go to
        // AppInfoUtils.handleException; IllegalStateException and checked throwables are dropped
        // without a report.
        try {
            return super.startService(service);
        } catch (Throwable e) {
            if (e instanceof RuntimeException && !(e instanceof IllegalStateException)) {
                RuntimeException runtimeException = (RuntimeException) e;
                AppInfoUtils.handleException(runtimeException);
            }
        }
        return null;
    }

    @Override
    public ComponentName startService(final Intent service) {
        // Intent component check
        if (isDelayServiceStart(service) && !mAppStartDone) {
            // Before boot finishes, any service not exempted by isDelayServiceStart is started
            // 10000 ms later, and the caller gets null instead of a ComponentName. This post
            // carries no token, so the removeCallbacksAndMessages calls elsewhere do not affect
            // it.
            getUIHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startServiceSafely(service);
                }
            }, 10000L);
            return null;
        } else {
            return startServiceSafely(service);
        }
    }

    /**
     * Package-change broadcast actions that filterComplianceBlockedActions strips from receiver
     * filters while isCnApp is true.
     */
    private static final String[] COMPLIANCE_BLOCKED_ACTIONS = {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_CHANGED,
            Intent.ACTION_PACKAGE_INSTALL,
            Intent.ACTION_PACKAGE_DATA_CLEARED,
            Intent.ACTION_PACKAGE_FULLY_REMOVED,
            Intent.ACTION_PACKAGE_FIRST_LAUNCH,
            Intent.ACTION_PACKAGE_RESTARTED,
            Intent.ACTION_PACKAGE_VERIFIED,
            Intent.ACTION_PACKAGE_NEEDS_VERIFICATION,
    };

    /**
     * Returns a constant true, so the compliance filter and the privacy gate in onCreate apply.
     */
    private boolean isCnApp() {
        return true;
    }

    /**
     * Returns the same filter if it has no blocked action. Returns null if the filter is null or
     * all its actions are blocked. Otherwise returns a new filter rebuilt without the blocked
     * actions. Example: ACTION_PACKAGE_ADDED plus ACTION_SCREEN_ON yields a copy holding only
     * ACTION_SCREEN_ON, while ACTION_PACKAGE_ADDED alone yields null and registration is skipped.
     */
    private IntentFilter filterComplianceBlockedActions(IntentFilter filter) {
        if (!isCnApp()) {
            return filter;
        }
        if (filter == null) {
            return null;
        }
        // This first pass only detects, so the common case returns the original without copying
        // anything.
        boolean containsBlockedAction = false;
        for (String action : COMPLIANCE_BLOCKED_ACTIONS) {
            if (filter.hasAction(action)) {
                containsBlockedAction = true;
                break;
            }
        }
        if (!containsBlockedAction) {
            return filter;
        }
        IntentFilter filtered = new IntentFilter();
        // Unblocked actions keep their original order.
        for (int i = 0; i < filter.countActions(); i++) {
            String action = filter.getAction(i);
            boolean blocked = false;
            for (String blockedAction : COMPLIANCE_BLOCKED_ACTIONS) {
                if (blockedAction.equals(action)) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                filtered.addAction(action);
            }
        }
        // Checked before the other parts are copied, so a filter whose actions are all blocked is
        // logged and dropped at once.
        if (filtered.countActions() == 0) {
            AppLogger.warn(TAG, "skip registerReceiver, all actions blocked by compliance: " + filter);
            return null;
        }
        // Categories, schemes, scheme-specific parts, MIME types, authorities, paths and, on API
        // 35+, URI relative filter groups are all copied over.
        for (int i = 0; i < filter.countCategories(); i++) {
            filtered.addCategory(filter.getCategory(i));
        }
        for (int i = 0; i < filter.countDataSchemes(); i++) {
            filtered.addDataScheme(filter.getDataScheme(i));
        }
        for (int i = 0; i < filter.countDataSchemeSpecificParts(); i++) {
            android.os.PatternMatcher patternMatcher = filter.getDataSchemeSpecificPart(i);
            filtered.addDataSchemeSpecificPart(patternMatcher.getPath(), patternMatcher.getType());
        }
        for (int i = 0; i < filter.countDataTypes(); i++) {
            // A type that fails to parse is logged and left out; the rest of the copy goes on.
            try {
                filtered.addDataType(filter.getDataType(i));
            } catch (IntentFilter.MalformedMimeTypeException e) {
                AppLogger.error(TAG, "copy data type failed", e);
            }
        }
        for (int i = 0; i < filter.countDataAuthorities(); i++) {
            IntentFilter.AuthorityEntry authorityEntry = filter.getDataAuthority(i);
            // A negative port means none and is passed as null; a port of 8080 becomes "8080".
            String port = authorityEntry.getPort() >= 0
                    ? String.valueOf(authorityEntry.getPort())
                    : null;
            filtered.addDataAuthority(authorityEntry.getHost(), port);
        }
        for (int i = 0; i < filter.countDataPaths(); i++) {
            android.os.PatternMatcher patternMatcher = filter.getDataPath(i);
            filtered.addDataPath(patternMatcher.getPath(), patternMatcher.getType());
        }
        if (Build.VERSION.SDK_INT >= 35) {
            for (int i = 0; i < filter.countUriRelativeFilterGroups(); i++) {
                filtered.addUriRelativeFilterGroup(filter.getUriRelativeFilterGroup(i));
            }
        }
        // Priority is copied last, and the log shows both the original and the filtered filter.
        filtered.setPriority(filter.getPriority());
        AppLogger.info(TAG, "filter compliance blocked actions, origin: " + filter + ", filtered: " + filtered);
        return filtered;
    }

    private Intent registerReceiverSafely(BroadcastReceiver receiver, IntentFilter filter) {
        // When ReceiverExportConfig is enabled and applicable, registration takes the flags path
        // with RECEIVER_EXPORTED; otherwise it uses flags 0 and the two-argument register.
        if (ReceiverExportConfig.isEnabled() && ReceiverExportConfig.isApplicable(this)) {
            return registerReceiverSafely(receiver, filter, Context.RECEIVER_EXPORTED, true);
        }
        return registerReceiverSafely(receiver, filter, 0, false);
    }

    /**
     * Any throwable yields null. On failure the status cache flag is cleared if the receiver is a
     * NetworkStateReceiver, and RuntimeExceptions go to AppInfoUtils.handleException.
     */
    private Intent registerReceiverSafely(BroadcastReceiver receiver, IntentFilter filter, int flags, boolean withFlags) {
        try {
            // When d returns a non-null receiver, that receiver is registered in place of the
            // caller's and NetworkUtil.ENABLE_STATUS_CACHE is turned on; unregisterReceiver calls
            // d again with true.
            BroadcastReceiver wrapped = IntlNetworkStateReceiver.d(receiver, false);
            if (wrapped != null) {
                NetworkUtil.ENABLE_STATUS_CACHE = true;
                receiver = wrapped;
            }
            IntentFilter safeFilter = filterComplianceBlockedActions(filter);
            // A null filter from compliance filtering means nothing is registered and null is
            // returned.
            if (safeFilter == null) {
                return null;
            }
            // The flags overload exists from API 26 (O); below that the flags are dropped and the
            // two-argument call is used.
            if (withFlags && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return super.registerReceiver(receiver, safeFilter, flags);
            } else {
                return super.registerReceiver(receiver, safeFilter);
            }
        } catch (Throwable e) {
            if (receiver instanceof NetworkStateReceiver) {
                NetworkUtil.ENABLE_STATUS_CACHE = false;
            }
            if (e instanceof RuntimeException) {
                RuntimeException runtimeException = (RuntimeException) e;
                AppInfoUtils.handleException(runtimeException);
            }
        }
        return null;
    }

    @Override
    public Intent registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // A null receiver is ignored. Before boot finishes, registration is posted 10000 ms ahead
        // with the receiver as token, so unregisterReceiver can cancel it, and the caller gets
        // null instead of a sticky intent.
        if (receiver == null) {
            return null;
        }
        if (mAppStartDone) {
            return registerReceiverSafely(receiver, filter);
        } else {
            getUIHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    registerReceiverSafely(receiver, filter);
                }
            }, receiver, SystemClock.uptimeMillis() + 10000L);
            return null;
        }
    }

    @Nullable
    @Override
    public Intent registerReceiver(@Nullable BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // 未声明导出属性时默认补上 RECEIVER_EXPORTED
        if (ReceiverExportConfig.isEnabled() && ReceiverExportConfig.isApplicable(this)
                && (flags & Context.RECEIVER_EXPORTED) == 0
                && (flags & Context.RECEIVER_NOT_EXPORTED) == 0) {
            // Example: flags 0 becomes RECEIVER_EXPORTED, while flags already holding
            // RECEIVER_NOT_EXPORTED stay as they are.
            flags |= Context.RECEIVER_EXPORTED;
        }
        // flags is reassigned above, so the Runnable needs this final copy; deferral then works as
        // in the two-argument overload.
        final int finalFlags = flags;
        if (mAppStartDone) {
            // Unlike the two-argument overload, a null receiver is not rejected first and goes on
            // to registerReceiverSafely.
            return registerReceiverSafely(receiver, filter, finalFlags, true);
        } else {
            getUIHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    registerReceiverSafely(receiver, filter, finalFlags, true);
                }
            }, receiver, SystemClock.uptimeMillis() + 10000L);
            return null;
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // RuntimeExceptions from sending go to AppInfoUtils.handleException instead of the caller;
        // the other send overloads below do the same.
        try {
            super.sendBroadcast(intent);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        try {
            super.sendBroadcast(intent, receiverPermission);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void sendBroadcastAsUser(Intent intent, UserHandle user) {
        try {
            super.sendBroadcastAsUser(intent, user);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void sendBroadcastAsUser(Intent intent, UserHandle user, String receiverPermission) {
        try {
            super.sendBroadcastAsUser(intent, user, receiverPermission);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            if (receiver == null) {
                return;
            }

            // Removes any pending deferred registration posted with this receiver as token, so a
            // receiver unregistered before boot finishes is never registered later.
            getUIHandler().removeCallbacksAndMessages(receiver);
            BroadcastReceiver wrap = IntlNetworkStateReceiver.d(receiver, true);
            if (receiver instanceof NetworkStateReceiver) {
                NetworkUtil.ENABLE_STATUS_CACHE = false;
            }

            // If d returned a non-null receiver, that one is unregistered instead of the caller's,
            // matching the substitution made at registration.
            super.unregisterReceiver(wrap != null ? wrap : receiver);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // A null connection returns false at once.
        if (conn == null) {
            return false;
        }
        boolean result;
        // Before boot finishes, binds to services other than the two exempt ones are posted 5000
        // ms ahead with the connection as token. true is returned right away, and the later bind's
        // own result is not reported back.
        if (isDelayServiceStart(service) && !mAppStartDone) {
            getUIHandler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    bindServiceSafely(service, conn, flags);
                }
            }, conn, SystemClock.uptimeMillis() + 5000L);
            result = true;
        } else {
            result = bindServiceSafely(service, conn, flags);
        }
        return result;
    }

    /**{@link Context#startActivity(Intent)}**/
    @Override
    public void startActivity(Intent intent){
        try {
            // IntentMonitor sees the intent before the launch; a RuntimeException from either step
            // goes to handleException.
            IntentMonitor.getInstance().onStartActivity(intent);
            super.startActivity(intent);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    /**{@link Context#startActivity(Intent, Bundle)}**/
    @Override
    public void startActivity(Intent intent, @Nullable Bundle options){
        try {
            IntentMonitor.getInstance().onStartActivity(intent);
            super.startActivity(intent, options);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        if (conn != null) {
            // Cancels a pending deferred bind for this connection before unbinding; any Exception
            // from the unbind is ignored.
            getUIHandler().removeCallbacksAndMessages(conn);
            try {
                super.unbindService(conn);
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    @Override
    public File getExternalFilesDir(String type) {
        try {
            return super.getExternalFilesDir(type);
        } catch (RuntimeException e) {
            // Testing builds always rethrow. Otherwise null is returned when the cause is
            // DeadObjectException or the message mentions DeadSystemException or
            // IMountService.mkdirs; any other RuntimeException is rethrown.
            final boolean defaultTesting = SourcingBase.getInstance().getRuntimeContext().isTestingApp();
            if (defaultTesting) {
                throw e;
            }

            if (e.getCause() instanceof DeadObjectException) {
            } else {
                final String exceptionMessageDirect = e.getMessage();

                if (exceptionMessageDirect != null
                        && (exceptionMessageDirect.contains("android.os.DeadSystemException")
                        || exceptionMessageDirect.contains("android.os.storage.IMountService.mkdirs")) ) {
                } else {
                    throw e;
                }
            }
            // 系统服务异常时直接返回null
            return null;
        }
    }

    private boolean bindServiceSafely(Intent service, ServiceConnection conn, int flags) {
        try {
            // Returns false on any throwable. Dead-system errors are dropped without a report, and
            // other RuntimeExceptions go to handleException.
            return super.bindService(service, conn, flags);
        } catch (Throwable e) {
            boolean isDeadSystem = isDeadSystemException(e);
            if (isDeadSystem) {
                return false;
            }
            if (e instanceof RuntimeException) {
                AppInfoUtils.handleException((RuntimeException) e);
            }
        }
        return false;
    }

    private boolean isDeadSystemException(Throwable e) {
        if (e == null) {
            return false;
        }
        String className = e.getClass().getName();
        String msg = e.getMessage();
        // The class name is checked first, then the message text, so wrapped errors whose message
        // names a dead system also match. Example: a RuntimeException with message "System server
        // dead" gives true, while an unrelated class with a null message gives false.
        if (className.contains("DeadSystemRuntimeException") || className.contains("DeadSystemException")) {
            return true;
        } else if (msg != null) {
            return (msg.contains("android.os.DeadSystemException")
                    || msg.contains("DeadSystemRuntimeException")
                    || msg.contains("System server dead")
                    || msg.contains("Service manager has died"));
        } else {
            return false;
        }
    }

    /**
     * 除 XStateService 和 NetworkService 外的服务在启动完成前延迟 start/bind
     */
    private boolean isDelayServiceStart(Intent intent) {

        // A missing intent, component or class name counts as delayable.
        if (intent == null || intent.getComponent() == null || TextUtils.isEmpty(intent.getComponent().getClassName())) {
            return true;
        }

        String serviceClassName = intent.getComponent().getClassName();
        // Only these two class names bypass the delay, compared case-insensitively; every other
        // named service is deferred until boot finishes.
        if ("mtopsdk.xstate.XStateService".equalsIgnoreCase(serviceClassName)
                || "anetwork.channel.aidl.NetworkService".equalsIgnoreCase(serviceClassName) ) {
            return false;
        }
        return true;
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        try {
            // A RuntimeException from ordered sends is reported the same way as plain broadcasts.
            super.sendOrderedBroadcast(intent, receiverPermission);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission,
                                     BroadcastReceiver resultReceiver, Handler scheduler, int initialCode,
                                     String initialData, Bundle initialExtras) {
        try {
            super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler,
                    initialCode, initialData, initialExtras);
        } catch (RuntimeException e) {
            AppInfoUtils.handleException(e);
        }
    }

    /**
     * volatile lets the double-checked lazy init in getUIHandler hand a fully built handler to
     * other threads.
     */
    private volatile Handler mUIHandler;

    /**
     * Runs on the main looper, so every deferred start, bind and registration runs on the main
     * thread, and the receiver and connection tokens are removed through this same handler.
     */
    private Handler getUIHandler() {
        if (mUIHandler == null) {
            synchronized (HANDLER_LOCK) {
                if (mUIHandler == null) {
                    mUIHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mUIHandler;
    }

    /**
     * Static lock, set at class load, guarding the one-time creation of mUIHandler.
     */
    private static final Object HANDLER_LOCK = new Object();

}
