/*
 * Brings up the ACCS push connection for the running process. initializeWithNetworkCheck
 * configures logging, then either calls executeInitialize at once or waits for connectivity
 * through a NetworkConnectivityObserver. executeInitialize lets one run at a time through, using
 * lock and the initializing flag. It calls initAccsClient, which sets up the client once per
 * process and is guarded by clientInitialized. It then binds the app and registers with
 * TaobaoRegister, each skipped once AccsUserManager reports it done. Host overrides live in the
 * static AccsEnvConfig arrays: setDefaultHosts fills them, and configDefaultHosts and
 * buildAccsClientConfig read them. Failures are swallowed or reported as "accsInitError" track
 * events.
 */
package unnamed;

import android.alibaba.support.accs.AccsUserManager;
import android.alibaba.support.accs.impl.NetworkConnectivityObserver;
import android.alibaba.support.accs.strategy.AgooRegisterCallback;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.text.TextUtils;

import anet.channel.entity.ENV;
import anet.channel.util.ALog;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.ACCSManager;
import com.taobao.accs.AccsClientConfig;
import com.taobao.accs.AccsException;
import com.taobao.accs.IProcessName;
import com.taobao.accs.base.AccsConnectStateListener;
import com.taobao.accs.base.TaoBaseService;
import com.taobao.accs.client.AdapterGlobalClientInfo;
import com.taobao.accs.client.GlobalClientInfo;
import com.taobao.accs.utl.ForeBackManager;
import com.taobao.agoo.TaobaoRegister;
import com.taobao.aranger.exception.IPCException;

import java.lang.reflect.Field;

public class AccsInitializer {
    /**
     * Guards only the initializing flag and the observer field, and is held briefly; the
     * initialization work itself runs outside it.
     */
    public static final Object lock = new Object();
    /**
     * Set only after every step of initAccsClient returns without throwing, so a failed attempt
     * repeats the whole setup on the next call; it is read and written without the lock.
     */
    public static boolean clientInitialized = false;
    /**
     * Set to true before ForeBackManager is initialized, so an initialize call that throws is not
     * retried.
     */
    public static boolean foreBackInitialized = false;
    /**
     * Non-null while a connectivity callback is registered; created by registerNetworkListener and
     * cleared only by unregisterNetworkObserver.
     */
    public static NetworkConnectivityObserver observer;
    /**
     * True while an executeInitialize run is in progress; overlapping calls return at once rather
     * than waiting, so the losing caller gets no initialization from its own call.
     */
    public static boolean initializing = false;

    /**
     * Skips work only when both the app binding and the Agoo registration report success; if
     * either is missing it reruns executeInitialize with the singleton AccsEnvConfig.
     */
    public static void reinitialize(final Application application, final boolean isMainProcess) {
        if (AccsUserManager.isAppBound() && AccsUserManager.isAgooRegistered()) {
            if (AccsLogger.isEnabled()) {
                AccsLogger.log("AccsInitializer initialize is success, reinitialize will be ignored in process[" +
                        SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName() + "].");
            }
        } else {
            if (AccsLogger.isEnabled()) {
                AccsLogger.log("AccsInitializer initialize is no success, will executeInitialize for process[" +
                        SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName() + "].");
            }
            executeInitialize(AccsEnvConfig.getInstance(), application, isMainProcess);
        }
    }

    /**
     * Delegates unchanged to executeInitialize; the network observer's onAvailable callback enters
     * through here.
     */
    public static void initialize3(final AccsEnvConfig accsEnvConfig, final Application application, final boolean isMainProcess) {
        executeInitialize(accsEnvConfig, application, isMainProcess);
    }

    /**
     * A null application is a no-op. Otherwise the order is: claim the flag, set up the client,
     * pick the channel, bind if not bound, register if not registered, log the elapsed time, then
     * release the flag.
     */
    public static void executeInitialize(final AccsEnvConfig accsEnvConfig,
                                         final Application application,
                                         final boolean isMainProcess) {
        if (application == null) {
            return;
        }
        // Check and set happen under the lock, so exactly one of several concurrent callers
        // proceeds.
        synchronized (lock) {
            if (initializing) {
                return;
            }
            initializing = true;
        }
        try {
            final long st = System.currentTimeMillis();
            // An AccsException here jumps to the catch, skipping bind and register, and the
            // exception message is tracked as "err".
            initAccsClient(application, accsEnvConfig, isMainProcess);
            final RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
            final String appKey = runtimeContext.getMtopAppkey();
            // A 21-character meta channel is replaced by "play", while one of exactly 20
            // characters is kept.
            final String metaChannel = runtimeContext.getMetaChannel();
            // Fall back to the default channel when the meta channel is missing or too long
            final String channel = TextUtils.isEmpty(metaChannel) || metaChannel.length() > 20 ? "play" : metaChannel;
            final boolean isDebug = AccsLogger.isEnabled();
            if (!AccsUserManager.isAppBound()) {
                if (isDebug) {
                    AccsLogger.log("AccsInitializer#executeInitialize#"
                            + "bindApp-->>mainProcess : ", String.valueOf(isMainProcess),
                            ", environmentType: " + accsEnvConfig.getEnvironmentType(),
                            ", mtopAppkey: ", appKey,
                            ", channel: ", channel,
                            ", process[" + SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName() + "]."
                    );
                }
                // Binds through the client tagged "default", the same tag that
                // buildAccsClientConfig and setAccsConfigTag use.
                ACCSClient.getAccsClient("default")
                        .bindApp(channel, new AccsBindCallback(application));
            } else {
                if (isDebug) {
                    AccsLogger.log("AccsInitializer#executeInitialize-->>has already executed. isMainProcess : ",
                            String.valueOf(isMainProcess),
                            ", environmentType: " + accsEnvConfig.getEnvironmentType(),
                            ", mtopAppkey: ", appKey,
                            ", channel: ", channel,
                            ", process[" + SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName() + "].");
                }
            }
            if (!AccsUserManager.isAgooRegistered()) {
                // Any Throwable from registration is dropped, so the timing log and the flag reset
                // still run.
                try {
                TaobaoRegister.register(application, "default", appKey,
                                null,channel,
                                new AgooRegisterCallback(application));
                } catch (Throwable e) {
                    // ignore
                }
            }
            if (isDebug) {
                AccsLogger.log("AccsInitializer#executeInitialize end---> pid: ",
                        String.valueOf(android.os.Process.myPid()),
                        ", initTimeGap: ",
                        String.valueOf(System.currentTimeMillis() - st),
                        ", isMainProcess: ",
                        String.valueOf(isMainProcess));
            }
        } catch (Exception e) {
            MonitorTrackInterface mti = MonitorTrackInterface.getInstance();
            // The monitor instance may be null, in which case the error is not recorded anywhere.
            if (mti != null) {
                mti.trackEvent("accsInitError", new TrackMap("type", "execInitAccs").addMap("err", e.getMessage()));
            }
        }
        // Placed after the try, so the flag is cleared after both a normal finish and a caught
        // Exception.
        synchronized (lock) {
            initializing = false;
        }
    }

    /**
     * Copies inappHosts entries 0–2 into the library's DEFAULT_CENTER_HOSTS array, and
     * channelHosts entries 0–2 into DEFAULT_CHANNEL_HOSTS by reflection. The arrays are changed in
     * place rather than replaced, so every holder of them sees the new hosts. Index 0–2 matches
     * the environment index that buildAccsClientConfig uses, and setDefaultHosts must run first
     * for custom hosts to arrive here.
     */
    public static void configDefaultHosts() {
        String newCenterHost = null;
        String[] oldDefaultHost = AccsClientConfig.DEFAULT_CENTER_HOSTS;
        if (oldDefaultHost != null && oldDefaultHost.length > 0) {
            oldDefaultHost[0] = AccsEnvConfig.inappHosts[0];
            oldDefaultHost[1] = AccsEnvConfig.inappHosts[1];
            oldDefaultHost[2] = AccsEnvConfig.inappHosts[2];
        }

        // The message is built only when logging is on; otherwise it stays null and the final null
        // check suppresses the log.
        if (AccsLogger.isEnabled()) {
            newCenterHost = "configDefaultOnlineHost--->newCenterHost=" + oldDefaultHost[0];
        }

        try {
            // Overwrite the default channel hosts via reflection
            Field field = AccsClientConfig.class.getDeclaredField("DEFAULT_CHANNEL_HOSTS");
            field.setAccessible(true);
            // The field is static, hence get(null); only a String[] value is patched, and a
            // reflection failure leaves the defaults untouched.
            Object oldhost = field.get(null);
            if (oldhost instanceof String[]) {
                String[] defaultHosts = (String[]) oldhost;
                defaultHosts[0] = AccsEnvConfig.channelHosts[0];
                defaultHosts[1] = AccsEnvConfig.channelHosts[1];
                defaultHosts[2] = AccsEnvConfig.channelHosts[2];
                if (AccsLogger.isEnabled()) {
                    newCenterHost += (", newChannelHost=" + defaultHosts[0]);
                }
            }
        } catch (Exception e) {
            // ignore
        }
        if (AccsLogger.isEnabled() && newCenterHost != null) {
            AccsLogger.log(newCenterHost);
        }
    }

    /**
     * Each argument is applied independently and only when it is non-null with at least three
     * entries; extra entries are ignored. Example: a two-entry channel array with a three-entry
     * center array updates only inappHosts.
     */
    public static void setDefaultHosts(String[] thirdpartyghanneldefaulthosts, String[] thirdpartycenterdefaulthosts) {
        if (thirdpartyghanneldefaulthosts != null && thirdpartyghanneldefaulthosts.length >= 3) {
            AccsEnvConfig.channelHosts[0] = thirdpartyghanneldefaulthosts[0];
            AccsEnvConfig.channelHosts[1] = thirdpartyghanneldefaulthosts[1];
            AccsEnvConfig.channelHosts[2] = thirdpartyghanneldefaulthosts[2];
        }

        if (thirdpartycenterdefaulthosts != null && thirdpartycenterdefaulthosts.length >= 3) {
            AccsEnvConfig.inappHosts[0] = thirdpartycenterdefaulthosts[0];
            AccsEnvConfig.inappHosts[1] = thirdpartycenterdefaulthosts[1];
            AccsEnvConfig.inappHosts[2] = thirdpartycenterdefaulthosts[2];
        }
    }

    /**
     * Returns early once clientInitialized is set. In the main process it starts the
     * foreground/background manager once. It then publishes process names, picks the environment,
     * builds and registers the config, and inits the client. The main process also listens for
     * connection changes.
     */
    public static void initAccsClient(final Application application, final AccsEnvConfig accsEnvConfig, final boolean isMainProcess)
            throws AccsException {
        if (application == null) {
            return;
        }
        if (clientInitialized) {
            return;
        }
        if (isMainProcess) {
            if (!AccsInitializer.foreBackInitialized) {
                try {
                    AccsInitializer.foreBackInitialized = true;
                    GlobalClientInfo.mContext = application;
                    ForeBackManager.getManager().initialize(application);
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
        final RuntimeContext runtimeContext = SourcingBase.getInstance().getRuntimeContext();
        AccsPreInitializer.prepare(application);
        final String currentProcessName = runtimeContext.getCurrentProcessName();
        AdapterGlobalClientInfo.mMainProcessName = runtimeContext.getMainProcessName();
        // With an empty current process name no IProcessName is installed, so the library's own
        // lookup stays in place.
        if (!TextUtils.isEmpty(currentProcessName)) {
            AdapterGlobalClientInfo.mProcessNameImpl = new IProcessName() {
                @Override
                public String getCurrProcessName() {
                    return currentProcessName;
                }
            };
        }

        // The defaults are online, index 0 and custom hosts; the configured env only changes them
        // under an HTTPS hook, or for app type 1 in a debug build.
        ENV channelEnv = ENV.ONLINE;
        int accsEnviroment = 0;
        boolean useCustomHosts = true;
        // Example: env 2 with the hook on gives TEST, index 2 and no custom hosts, so
        // buildAccsClientConfig leaves the hosts to the library. Example: env 5 falls to the
        // default branch and gives online, index 0 and custom hosts.
        if (runtimeContext.isHttpsHook() || (1 == runtimeContext.getAppType() && runtimeContext.isDebug())) {
            switch (accsEnvConfig.env) {
                case 1:
                    channelEnv = ENV.PREPARE;
                    accsEnviroment = 1;
                    useCustomHosts = false;
                    break;
                case 2:
                    channelEnv = ENV.TEST;
                    accsEnviroment = 2;
                    useCustomHosts = false;
                    break;
                default:
                    useCustomHosts = true;
                    accsEnviroment = 0;
                    break;
            }
            // Runs only inside this branch, and the default case still writes ONLINE here.
            setChannelEnv(anet.channel.b.g, channelEnv);
        }
        // Both branches pass 0 when env is 0, so setEnvironment always receives accsEnviroment;
        // outside the branch above that stays 0 even for env 1 or 2.
        if (accsEnvConfig.env == 0) {
            ACCSClient.setEnvironment(application, 0);
        } else {
            ACCSClient.setEnvironment(application, accsEnviroment);
        }

        final AccsClientConfig accsClientConfig = buildAccsClientConfig(application, runtimeContext, accsEnviroment, useCustomHosts);
        AccsClientConfig.setAccsConfig(accsClientConfig.getConfigEnv(), accsClientConfig);
        // Init Accs Client
        ACCSClient.init(application, accsClientConfig);
        // The "default" tag matches the builder tag and the client that executeInitialize binds
        // through.
        TaobaoRegister.setAccsConfigTag(application,"default");
        if (isMainProcess) {
            // Registered only after ACCSClient.init, and only in the main process.
            registerConnectStateListener2();
        }
        clientInitialized = true;
    }


    /**
     * Creates at most one observer. When the network becomes available it reruns initialization
     * with the captured application and process flag. The observer stays registered after firing,
     * so each later availability event calls executeInitialize again, which then skips the steps
     * already done.
     */
    public static void registerNetworkListener(final Application application, final boolean isMainProcess) {
        synchronized (lock) {
            if (observer == null) {
                observer = new NetworkConnectivityObserver(new NetworkConnectivityObserver.Observer() {

                    @Override
                    public void onAvailable() {
                        initialize3(AccsEnvConfig.getInstance(), application, isMainProcess);
                    }
                });
                observer.registerCallback(application);
            }
        }
    }

    /**
     * Unregisters with the application from SourcingBase, not the one passed at registration.
     */
    public static void unregisterNetworkObserver() {
        synchronized (lock) {
            if (observer != null) {
                Application application = SourcingBase.getInstance().getApplicationContext();
                observer.unregisterCallback(application);
                observer = null;
            }
        }
    }

    public static void initializeWithNetworkCheck(final Application application, final boolean isMainProcess) {
        // 获取对应的环境
        final AccsEnvConfig accsEnvConfig = AccsEnvConfig.getInstance();
        // ALog 的环境配置
        configLog(accsEnvConfig);
        if (NetworkConnectivityObserver.isNetworkAvailable(application)) {
            if (AccsLogger.isEnabled()) {
                AccsLogger.log("AccsInitializer#initialize: network=true, mainProcess=" + isMainProcess,
                        ", process[" + SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName() + "].");
            }
            executeInitialize(accsEnvConfig, application, isMainProcess);
        } else {
            if (AccsLogger.isEnabled()) {
                AccsLogger.log("AccsInitializer#initialize: network=false, mainProcess=" + isMainProcess,
                        ", process[" + SourcingBase.getInstance().getRuntimeContext().getCurrentProcessName() + "].");
            }
            // A failure to register the observer is tracked under type "registerNet";
            // initialization then waits for another entry point.
            try {
                registerNetworkListener(application, isMainProcess);
            } catch (Throwable e) {
                MonitorTrackInterface mti = MonitorTrackInterface.getInstance();
                if (mti != null) {
                    mti.trackEvent("accsInitError", new TrackMap("type", "registerNet"));
                }
            }
        }
    }

    /**
     * The accs and anet loggers both get the same useTlog flag. AnetTLogAdapter is installed only
     * when useTlog is set.
     */
    public static void configLog(final AccsEnvConfig accsEnvConfig) {
        ALog.setUseTlog(accsEnvConfig.enableTlog);
        if (accsEnvConfig.enableTlog) {
            ALog.l(new AnetTLogAdapter());
        }
        ALog.m(accsEnvConfig.enableTlog || accsEnvConfig.debug);
        com.taobao.accs.utl.ALog.setUseTlog(accsEnvConfig.enableTlog);
    }

    /**
     * Looks up "env" among the fields declared on the runtime class itself. Any exception is
     * swallowed and leaves the value unchanged, including a field declared only on a superclass or
     * a null channel.
     */
    public static void setChannelEnv(anet.channel.b channel, ENV env) {
        try {
            Class<? extends anet.channel.b> cls = channel.getClass();
            Field envField = cls.getDeclaredField("env");
            envField.setAccessible(true);
            envField.set(channel, env);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * When useCustomHosts is true, accsEnviroment indexes both host arrays directly;
     * initAccsClient enables custom hosts only with index 0. As side effects it also sets the
     * appkey on ACCSManager and registers the built config under accsEnviroment before returning
     * it.
     */
    public static AccsClientConfig buildAccsClientConfig(final Application application, final RuntimeContext runtimeContext, final int accsEnviroment,
                                                         final boolean useCustomHosts) throws AccsException {
        final AccsClientConfig.Builder accsClientConfigBuilder = new AccsClientConfig.Builder();
        accsClientConfigBuilder.setConfigEnv(accsEnviroment);
        accsClientConfigBuilder.setAppKey(runtimeContext.getMtopAppkey());
        accsClientConfigBuilder.setTag("default");
        accsClientConfigBuilder.setForePingEnable(true);
        ACCSManager.setAppkey(application, runtimeContext.getMtopAppkey(), accsEnviroment);
        if (useCustomHosts) {
            accsClientConfigBuilder.setInappHost(AccsEnvConfig.inappHosts[accsEnviroment]);
            accsClientConfigBuilder.setChannelHost(AccsEnvConfig.channelHosts[accsEnviroment]);
            if (AccsLogger.isEnabled()) {
                AccsLogger.log("buildAccsClientConfig. InappHost=" + AccsEnvConfig.inappHosts[accsEnviroment] + ", ChannelHost=" + AccsEnvConfig.channelHosts[accsEnviroment]);
            }
        }
        final AccsClientConfig accsClientConfig = accsClientConfigBuilder.build();
        AccsClientConfig.setAccsConfig(accsEnviroment, accsClientConfig);
        return accsClientConfig;
    }

    /**
     * Forwards connect events with true and disconnect events with false to AccsConnectHandler; if
     * fetching the client or registering throws, no listener is installed and nothing is reported.
     */
    public static void registerConnectStateListener2() {
        try {
            ACCSClient.getAccsClient("default").registerConnectStateListener(new AccsConnectStateListener() {
                @Override
                public void onConnected(TaoBaseService.ConnectInfo connectInfo) throws IPCException {
                    AccsConnectHandler.onConnectStateChanged(connectInfo, true);
                }

                @Override
                public void onDisconnected(TaoBaseService.ConnectInfo connectInfo) throws IPCException {
                    AccsConnectHandler.onConnectStateChanged(connectInfo, false);
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }
}
