/*
 * Starts, configures and stops the process-wide IM engine, loads its native libraries, and hands
 * out per-account services. startEngine runs in a fixed order: a local-data sync check that may
 * delete the IM database, config loading, network setup, engine creation, configAIMEngine
 * (settings, log handler, app hooks, module registration), a DB error listener, then an
 * asynchronous start whose callback sets sEngineCreated and notifies each registered
 * EngineInitListener. Engine log lines are parsed on a one-thread queue to timestamp connection
 * and send stages in statistics singletons. Instances hold an account id and resolve that
 * account's services on every call, returning null while the gate, engine, manager or module is
 * unavailable. The listener list and the two static flags are shared by all instances.
 */
package com.alibaba.openatm.openim;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nirvana.core.async.TaskFactory;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.dingpaas.aim.AIMConvService;
import com.alibaba.dingpaas.aim.AIMGroupService;
import com.alibaba.dingpaas.aim.AIMModule;
import com.alibaba.dingpaas.aim.AIMMsgService;
import com.alibaba.dingpaas.aim.AIMSearchService;
import com.alibaba.dingpaas.aim.AIMTraceService;
import com.alibaba.dingpaas.base.DPSAuthService;
import com.alibaba.dingpaas.base.DPSBackupRequestRpc;
import com.alibaba.dingpaas.base.DPSEngine;
import com.alibaba.dingpaas.base.DPSEngineListener;
import com.alibaba.dingpaas.base.DPSEngineStartListener;
import com.alibaba.dingpaas.base.DPSErrClientCode;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSLogLevel;
import com.alibaba.dingpaas.base.DPSManager;
import com.alibaba.dingpaas.base.DPSSettingService;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.im.common.api.BizSyncStatus;
import com.alibaba.im.common.conversation.recover.ImConvCompensation;
import com.alibaba.im.common.model.im.ConnectStatistics;
import com.alibaba.im.common.model.im.SendStatistics;
import com.alibaba.im.common.utils.AtmFileUtils;
import com.alibaba.im.common.utils.ImTimeUtils;
import com.alibaba.im.common.utils.OrangeCache;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.openatm.openim.weaknet.DPSHttpRequestImpl;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.dingtalk.gaea.android.Gaea;
import com.getkeepsafe.relinker.ReLinker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;
import unnamed.TaskQueueImpl;

/**
 * Static members manage the single engine; instance members only choose which account's services
 * to resolve.
 */
public final class DTImCore {

    private static final String IM_SYNC_TLOG_TAG = "IMDataSync";

    private static final String TAG = "DTImCore";
    private static final String TAG_GAEA = "[arkgaea]";

    /**
     * Account whose services the getters look up; it is read afresh on every getter call, so
     * replacing it switches all later lookups.
     */
    private String mAliId;

    /**
     * Read by getServiceEnable, and only when the service-after-created switch is on; volatile so
     * a write from one thread is seen by getters on another.
     */
    private volatile boolean mDPSCreated = false;

    /**
     * Set to true only in the start success callback; stopEngine does not clear it.
     */
    private static boolean sEngineCreated = false;
    /**
     * Set once the screen receiver and lifecycle listener have been registered, so later
     * startEngine calls do not add them again.
     */
    private static boolean sAppListenersRegistered = false;
    /**
     * Created on first addEngineListener and null before that, so readers check for null.
     * Copy-on-write lets the start callbacks iterate a snapshot while other threads add or remove
     * listeners.
     */
    public static List<EngineInitListener> sEngineListeners;

    public interface EngineInitListener {
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice per result. Listeners added
     * after start has finished are not called back; check engineCreated for that case.
     */
    public static void addEngineListener(EngineInitListener listener) {
        if (sEngineListeners == null) {
            sEngineListeners = new CopyOnWriteArrayList<>() ;
        }
        sEngineListeners.add(listener);
    }
    /**
     * List.remove drops only the first matching entry; a call before any add does nothing.
     */
    public static void removeEngineListener(EngineInitListener listener) {
        if (sEngineListeners != null) {
            sEngineListeners.remove(listener);
        }
    }

    /**
     * False until the engine start callback reports success, including while start is still in
     * progress or after it failed.
     */
    public static boolean engineCreated() {
        return sEngineCreated;
    }

    static {
        // Runs once, on first use of the class, before any engine call; libraries load in this
        // order, and a failure is only reported, so class initialization still completes.
        loadDingPaasLibrary("dmojo_support");
        loadDingPaasLibrary("sqlite3");
        loadDingPaasLibrary("openssl");
        loadDingPaasLibrary("gaea");
        loadDingPaasLibrary("fml");
        loadDingPaasLibrary("dps");
        loadDingPaasLibrary("aim");
    }


    /**
     * The engine is not touched here; an instance is only an account id plus the service getters.
     */
    public DTImCore(String aliId) {
        mAliId = aliId;
    }


    /**
     * Opens or closes the service gate checked by getServiceEnable when that switch is on.
     */
    public void setDPSCreated(boolean dpsCreated) {
        mDPSCreated = dpsCreated;
    }

    /**
     * With the switch on, every getter returns null until setDPSCreated(true); with it off the
     * gate is always open. Example: switch on and flag false gives false, so getMsgService returns
     * null even if the module exists.
     */
    private boolean getServiceEnable() {
        return ImAbUtils.getImServiceAfterDPSCreated() ? mDPSCreated : true;
    }

    /**
     * If this account carries the auth binding flag, clears the local IM data when the
     * stored sync status asks for it, otherwise refreshes that status from the server.
     */
    private static void checkAndHandleImDataSync(String currentAliId) {
        // Accounts without the binding flag skip both the wipe and the server check.
        if (!hasAuthAccountBindingSpFlag(currentAliId)) {
            return;
        }

        try {
            // 从本地加载同步状态
            int localStatus = BizSyncStatus.loadSyncStatusFromLocal(currentAliId);
            ImLog.d(IM_SYNC_TLOG_TAG, "Local sync status: " + localStatus);

            // Status 2 is written by the async branch below on an earlier launch; here it deletes
            // the database before the engine is created, then stores -2, which matches neither
            // this test nor the -1/1 test, so the wipe and the server fetch do not repeat. The
            // caller stores -2 whether or not the deletion ran.
            if (localStatus == 2) {
                ImLog.d(IM_SYNC_TLOG_TAG, "Need to clear IM data from local cache");
                clearImLocalData(currentAliId);
                BizSyncStatus.saveSyncStatusToLocal(currentAliId, -2);
                ImUtils.monitorUT(
                        "IMDataSyncCleared",
                        new TrackMap("aliId", currentAliId)
                                .addMap("source", "local")
                );
                return;
            }

            // Only -1 and 1 trigger a server fetch; any other value, such as -2, ends the method.
            // An empty account id is skipped.
            if ((localStatus == -1 || localStatus == 1)
                    && !TextUtils.isEmpty(currentAliId)) {
                final int finalLocalStatus = localStatus;
                ImLog.d(IM_SYNC_TLOG_TAG, "Need to check server sync status, localStatus=" + localStatus);
                // The fetch runs as a background job, so startEngine continues at once; its result
                // only takes effect on a later startEngine call.
                TaskFactory.forJob(() -> {
                    try {
                        int serverStatus = BizSyncStatus.getInstance().fetchSyncStatusFromServer(currentAliId);
                        ImLog.d(IM_SYNC_TLOG_TAG, "Server sync status: " + serverStatus + ", previous local status: " + finalLocalStatus);

                        // Nothing is deleted now; the saved 2 is acted on by the local branch of
                        // the next call.
                        if (serverStatus == 2) {
                            ImLog.d(IM_SYNC_TLOG_TAG, "Got sync status=2 from server, need clear data in next launch");
                            BizSyncStatus.saveSyncStatusToLocal(currentAliId, 2);
                            ImUtils.monitorUT(
                                    "IMDataSyncFlagSaved",
                                    new TrackMap("aliId", currentAliId)
                                            .addMap("serverStatus", String.valueOf(serverStatus))
                                            .addMap("previousLocalStatus", String.valueOf(finalLocalStatus))
                            );
                        } else {
                            // Other server values are stored unchanged, so a 1 or -1 makes the
                            // next launch fetch again.
                            BizSyncStatus.saveSyncStatusToLocal(currentAliId, serverStatus);
                        }
                    } catch (Exception e) {
                        // On failure the stored status is left as it was, so the next launch
                        // retries the fetch.
                        ImLog.e(IM_SYNC_TLOG_TAG, "Async fetch sync status error: " + e.getMessage());
                        ImUtils.monitorUT(
                                "IMDataSyncError",
                                new TrackMap("errorMsg", e.getMessage())
                                        .addMap("phase", "asyncFetch")
                                        .addMap("previousLocalStatus", String.valueOf(finalLocalStatus))
                        );
                    }
                    return null;
                }).execute();
            }
        } catch (Exception e) {
            // Covers the local load and the job scheduling; errors here do not stop startEngine.
            ImLog.e(IM_SYNC_TLOG_TAG, "Handle IM data sync error: " + e.getMessage());
            ImUtils.monitorUT(
                    "IMDataSyncError",
                    new TrackMap("errorMsg", e.getMessage())
                            .addMap("phase", "mainThread")
            );
        }
    }

    /**
     * Deletes the same path configAIMEngine passes to setDataPath; called before createDPSEngine,
     * so the engine then opens an empty store. An empty path returns early and leaves the stored
     * status in place.
     */
    private static void clearImLocalData(String currentAliId) {
        try {
            ImLog.d(IM_SYNC_TLOG_TAG, "Clearing IM local data...");

            String databasePath = IMEnvironment.getDatabasePath();
            if (TextUtils.isEmpty(databasePath)) {
                ImLog.e(IM_SYNC_TLOG_TAG, "Database path is empty");
                return;
            }

            // clear app db data
            AtmFileUtils.deleteFile(databasePath);
            BizSyncStatus.clearSyncStatusLocal(currentAliId);
            ImLog.d(IM_SYNC_TLOG_TAG, "IM local data cleared successfully");

        } catch (Exception e) {
            ImLog.e(IM_SYNC_TLOG_TAG, "Clear IM data error: " + e.getMessage());
            ImUtils.monitorUT(
                    "IMDataClearError",
                    new TrackMap("errorMsg", e.getMessage())
            );
        }
    }


    /**
     * Key is the account id plus a suffix; string concatenation turns a null id into "null", and a
     * missing key reads as false.
     */
    private static boolean hasAuthAccountBindingSpFlag(String aliId) {
        return PreferenceHelper.getBooleanFromFile(
                SourcingBase.getInstance().getApplicationContext(),
                "AccioMember",
                aliId + "_hasAuthAccountBinding",
                false
        );
    }


    /**
     * Called by startEngine between createDPSEngine and start. The screen receiver and lifecycle
     * listener are registered on the first call only and act on the current engine.
     */
    private static void configAIMEngine() {
        // startEngine creates the engine before calling this; if it is missing, no settings are
        // applied and the module is not registered.
        final DPSEngine engine = DPSEngine.getDPSEngine();
        if (engine == null) {
            ImLog.e(TAG, "Failed to config aim engine");
            return;
        }
        // A startEngine after stopEngine reaches here again; the flag keeps the receiver and
        // lifecycle listener from being registered twice.
        if (!sAppListenersRegistered) {
            sAppListenersRegistered = true;
            registerScreenReceiver();
            SysUtil.registerLifecycleListener(new SysUtil.AppLifecycleListener() {
                @Override
                public void background() {
                    // The engine is looked up at call time rather than captured, so these
                    // callbacks act on whichever engine exists after a release and re-create; with
                    // none, only the timestamps are updated.
                    DPSEngine current = DPSEngine.getDPSEngine();
                    if (current != null) {
                        current.onAppDidEnterBackground();
                    }
                    ImTimeUtils.updateLatestBackgroundTime();
                }

                @Override
                public void foreground() {
                    DPSEngine current = DPSEngine.getDPSEngine();
                    if (current != null) {
                        current.onAppWillEnterForeground();
                    }
                    ImTimeUtils.updateLatestForegroundTime();

                }
            });
        }
        // Every engine log line at debug level and above is sent to resolveLog on
        // LOG_RESOLVE_QUEUE, whose single thread parses lines in arrival order, and is also
        // written to the login log.
        DPSEngine.setLogHandler(DPSLogLevel.DPS_LOG_LEVEL_DEBUG, ( level,  log) -> {
            String msg = log;
            TaskFactory.forJob(() -> {
                resolveLog(msg);
                return null;
            }).executeOn(LOG_RESOLVE_QUEUE);
            ImLog.tlogLogin(TAG, msg);

        });

        // Only debug or HTTPS-hook runs may switch environments, and it must happen before the
        // data path, app key and server address below are read. A stored value that is not an
        // integer makes parseInt throw.
        if (ImLog.debug() || SourcingBase.getInstance().getRuntimeContext().isHttpsHook()) {
            SharedPreferences preferences = SourcingBase.getInstance().getApplicationContext().getSharedPreferences("mock_shared_pref", Context.MODE_PRIVATE);
            int imEnv = Integer.parseInt(preferences.getString("KEY_IM_ENV", "0"));
            IMEnvironment.changeIMEnvironment(imEnv);
        }


        DPSSettingService service = engine.getSettingService();
        String databasePath = IMEnvironment.getDatabasePath();
        // The directory is created before start; the result of mkdirs is not checked.
        service.setDataPath(databasePath);
        File file = new File(databasePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        service.setAppKey(IMEnvironment.getPaasAppKey());
        service.setAppID(SourcingBase.getInstance().getRuntimeContext().getMtopAppkey());
        service.setAppName("accio_buyer_android");
        service.setAppVersion(SourcingBase.getInstance().getRuntimeContext().getVersionName());
        service.setDeviceId(AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext()));
        service.setDeviceName(Build.MODEL);
        service.setDeviceType(Build.BRAND);
        service.setDeviceLocale(Locale.getDefault().getLanguage());
        service.setOSName("Android");
        service.setOSVersion(Build.VERSION.RELEASE);
        // Token requests go to DTAuth with the engine's callback; a non-null reason is also
        // reported as TokenExpired, with a debug log.
        service.setAuthTokenCallback((userId, callback, reason) -> {
            DTAuth.dtAuthGetToken(userId.getUid(), callback);
            if (reason != null) {
                ImUtils.monitorUT(
                        "TokenExpired",
                        new TrackMap("aliId", userId.getUid())
                                .addMap("reason", reason.name())
                );
                if (ImLog.debug()) {
                    ImLog.eLogin(TAG, "TokenExpired reason = " + reason.name());
                }
            }
        });
        service.setEnvType(IMEnvironment.getDPSEnvType());
        service.setLonglinkServerAddress(IMEnvironment.getDtLongLinkServerAddress());
        service.setEnableMultiConnection(false);
        service.setHttpRequest(new DPSHttpRequestImpl());
        service.setEnableNetworkOptimize(true);
        // Each listed RPC gets the value "1" in the backup request config.
        HashMap<DPSBackupRequestRpc, String> map = new HashMap<>();
        map.put(DPSBackupRequestRpc.SEND_BY_RECEIVERSCOPE, "1");
        map.put(DPSBackupRequestRpc.LIST_USER_MESSAGES, "1");
        map.put(DPSBackupRequestRpc.GET_BY_CIDS, "1");
        map.put(DPSBackupRequestRpc.READ, "1");

        service.setBackupRequestConfig(map);

        service.setEnableSmartHeartbeat(true);
        service.setEnableRpcTimeoutHeartbeatDetect(true);
        service.setNetworkConfig(getGaeaConfig());
        // Conversation count passed to the engine for a first login.
        service.setFirstLoginConvSize(1000);

        // Must follow the settings and precede engine.start; the AIM service getters depend on the
        // module registered here.
        initServices();
        if (ImLog.debug()) {
            ImLog.e(TAG, "paasAppkey = " + IMEnvironment.getPaasAppKey()
                    + ",appId=" + SourcingBase.getInstance().getRuntimeContext().getMtopAppkey());
        }
    }


    /**
     * Registers the AIM module so AIMModule.getModuleInstance can return a module for each user
     * id.
     */
    private static void initServices() {
        DPSEngine engine = DPSEngine.getDPSEngine();
        if (engine == null) {
            ImLog.e(TAG, "Failed to config aim engine");
            return;
        }
        engine.registerModule(AIMModule.getModuleInfo());
    }

    /**
     * ReLinker loads the named native library; Throwable is caught so link errors do not abort the
     * static initializer, and the message is reported as a load error.
     */
    private static void loadDingPaasLibrary(String name) {
        Application context = SourcingBase.getInstance().getApplicationContext();
        try {
            ReLinker.loadLibrary(context, name);
        } catch (Throwable throwable) {
            ImUtils.monitorUT(
                    "ImSdkInitErr",
                    new TrackMap("case", "loadLibrary_err")
                            .addMap("err", throwable.getMessage())
            );
        }
    }

    public static final String SP_KEY_LIST_NEWEST_FAILED = "SP_KEY_LIST_NEWEST_FAILED1";
    /**
     * A fixed pool of one thread, so parse jobs run one at a time; the cast holds because
     * newFixedThreadPool returns a ThreadPoolExecutor.
     */
    public static final TaskQueueImpl LOG_RESOLVE_QUEUE = new TaskQueueImpl((ThreadPoolExecutor) Executors.newFixedThreadPool(1));

    /**
     * Matching is by substring and the first matching branch wins, so a line with two markers
     * counts only for the earlier one. Lines with the bracketed tag feed connection, TLS,
     * register, token, login and send-RPC timings; others feed local send timings and sync
     * monitors. Times use elapsedRealtime, which wall-clock changes do not affect.
     */
    private static void resolveLog(String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            if (msg.contains(TAG_GAEA)) {
                if (msg.contains("create a connection")) {
                    ConnectStatistics.getInstance().setDnsStartTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("check dns, site")) {
                    ConnectStatistics.getInstance().setDnsSuccessTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("task socket dns ip")) {  //Connection start
                    ConnectStatistics.getInstance().setConnStartTime(SystemClock.elapsedRealtime());
                    String[] logs = msg.split("task socket dns ip:");
                    if (logs.length > 1) {
                        String[] tmp = logs[1].split(" ");
                        ConnectStatistics.getInstance().setServerIP(tmp[0]);
                    }
                } else if (msg.contains("task socket connect suc")) {
                    String[] logs = msg.split(", ");
                    if (logs.length > 0) {
                        String t = logs[2];
                        t = t.substring(logs[2].indexOf(":") + 1);
                        ConnectStatistics.getInstance().setServerIP(t);
                        ConnectStatistics.getInstance().setConnSuccessTime(SystemClock.elapsedRealtime());
                    }
                } else if (msg.contains("kHandshaking")) { //TLS start handler shake
                    ConnectStatistics.getInstance().setTlsHandleShakeStart(SystemClock.elapsedRealtime());
                } else if (msg.contains("kHandshakeDone")) {
                    ConnectStatistics.getInstance().setTlsHandleShakeSuccessTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("SendRequest uri=/reg")) { //reg start
                    ConnectStatistics.getInstance().setRegStartTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("[idl] success, uri=/reg")) { //reg finish
                    ConnectStatistics.getInstance().setRegSuccessTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("SendRequest uri=/r/OAuthI/refreshToken")) { //refresh token start
                    ConnectStatistics.getInstance().setRefreshTokenStartTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("[idl] success, uri=/r/OAuthI/refreshToken")) {
                    ConnectStatistics.getInstance().setRefreshTokenSuccessTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("[ark][dps]login success cb")) {
                    ConnectStatistics.getInstance().setLoginSuccessTime(SystemClock.elapsedRealtime());
                } else if (msg.contains("enqueue uri=/r/MessageSend/sendByReceiverScope")) { //Send msg start
                    SendStatistics.getInstance().setStartMsgSendTime();
                } else if (msg.contains("[rpc] callback, uri=/r/MessageSend/sendByReceiverScope")) { //send msg finish
                    SendStatistics.getInstance().setEndMsgSendTime();
                }
            } else {
                if (msg.contains("[ark][im]SendMessage")) {  //send msg start
                    SendStatistics.getInstance().setStartSendTime();
                } else if (msg.contains("[ark][im_db]InsertMsg")) {  //insert msg finish
                    SendStatistics.getInstance().setInsertMsgTime();
                } else if (msg.contains("[ark][im][notify] OnAddedMessages")) {
                    SendStatistics.getInstance().setOnAddedMessagesTime();
                } else if (msg.contains("[ark][im]PreprocessSendMsg")) { //preprecess finish
                    SendStatistics.getInstance().setPreProcessSendMsgTime();
                } else if (msg.contains("[ark][im]Prepare-saveToLocal")) {
                    SendStatistics.getInstance().setPrepareSaveToLocalTime();
                } else if (msg.contains("[conv][multi_conv][entry]ProcessLastMsgAdd")) {
                    SendStatistics.getInstance().setProcessLastMsgAddTime();
                } else if (msg.contains("[ark][im_db]UpdateMessageWithLocalId")) {
                    SendStatistics.getInstance().setUpdateMsgWithLocalIdTime();
                } else if (msg.contains("[ark][im]update send result success")) {
                    SendStatistics.getInstance().setNotifySendSuccessTime();
                } else if (msg.contains("[ark][conv]getByCids failed")) { // conv sync failed
                    ImUtils.monitorUT(
                            "ImSyncFailed",
                            new TrackMap("errorCode", "getByCidsFailed")
                                    .addMap("errorMsg", msg)
                    );
                } else if (msg.contains("ListNewest failed")) { // message sync failed
                    ImUtils.monitorUT(
                            "ImSyncFailed",
                            new TrackMap("errorCode", "listNewestFailed")
                                    .addMap("errorMsg", msg)
                    );
                } else if (msg.contains("[conv]GetConversations, absence_cids=")) {
                    // The whole line is handed to the compensation helper, which saves or removes
                    // conversation ids from it; this runs on the log queue thread.
                    ImConvCompensation.getInstance().saveCidsWithIOBlock(msg);
                } else if (msg.contains("[conv][rpc]getByCids,size=")) { //remove from cache
                    ImConvCompensation.getInstance().removeCidsWithIOBlock(msg);
                }
            }
        } catch (Exception e) {
            // malformed log lines are ignored
        }
    }

    @VisibleForTesting
    public static HashMap<String, Boolean> getGaeaConfig() {
        HashMap<String, Boolean> map = new HashMap<>();
        map.put("enable_static_ip_v3_and", ImAbUtils.enableStaticIP());
        map.put("fix_remove_network_listener_and", true);
        map.put("fix_abstract_connection_weak_delegate_and", true);
        map.put("fix_downgrade_static_ip_when_continous_failed_and", true);
        map.put("fix_shared_physical_connection_v2_and", true);
        return map;
    }


    public static void startEngine() {
        // The sync check must come first so any database deletion happens before the engine opens
        // the data path.
        checkAndHandleImDataSync(MemberInterface.getInstance().getCurrentAliId());
        // Config and cache load before engine settings and getGaeaConfig read the experiment
        // values.
        ImAbUtils.initImSDKInitConfigs();
        OrangeCache.load("ImSDKInitConfigs");
        Gaea.Initialize(SourcingBase.getInstance().getApplicationContext());
        ConnectStatistics.getInstance().setEngineStartTime(SystemClock.elapsedRealtime());
        ImLog.d(TAG, "Start create engine");
        DPSEngine.createDPSEngine();
        ImLog.d(TAG, "End  create engine");
        final DPSEngine engine = DPSEngine.getDPSEngine();
        // If creation fails, the method returns without calling EngineInitListeners, so waiting
        // listeners get neither result.
        if (engine == null) {
            ImLog.e(TAG, "Engine create failed");
            return;
        }

        configAIMEngine();
        ImLog.d(TAG, "Engine start...");

        // Set before start so database errors raised during start are reported.
        engine.setListener(new DPSEngineListener() {
            @Override
            public void onDBError(DPSUserId dpsUserId, DPSError error) {
                if (ImLog.debug()) {
                    ImLog.e(TAG, "DB error" + error.toString());
                }
                // The numeric code is mapped to a client code for logging; every DB error is then
                // reported with the user id, code and message.
                DPSErrClientCode code = DPSErrClientCode.forValue(error.code);
                switch (code) {
                    case DB_FULL:
                        ImLog.eMsg(TAG, "DB full");
                        break;
                    case DB_MALFORMED:
                        ImLog.eMsg(TAG, "Need app restart to restore, DB broken");
                        break;
                    case DB_NO_MEMORY:
                        ImLog.eMsg(TAG, "No memory");
                    default:
                        break;
                }
                ImUtils.monitorUT(
                        "ImDBError",
                        new TrackMap("userId", dpsUserId.uid)
                                .addMap("errCode", code.getValue())
                                .addMap("errMsg", error.toString())
                );
                ImLog.tlogLogin(TAG, "DB error" + error);
            }

            @Override
            public void onDBUpgradeStart(DPSUserId userId) {

            }

            @Override
            public void onDBUpgradeProgress(DPSUserId userId, double progress) {

            }
        });
        // Start completes through this callback; on failure sEngineCreated stays false and each
        // listener gets the error text, which is also reported.
        engine.start(new DPSEngineStartListener() {
            @Override
            public void onFailure(DPSError error) {
                if (ImLog.debug()) {
                    ImLog.e(TAG, "Failed to start engine:" + error.toString());
                }
                if (sEngineListeners != null) {
                    for (EngineInitListener listener : sEngineListeners) {
                        listener.onFailure(error.toString());
                    }
                }
                ImUtils.monitorUT(
                        "ImDBError",
                        new TrackMap("errCode", String.valueOf(error.code))
                                .addMap("errMsg", error.toString())
                );
            }

            @Override
            public void onSuccess() {
                // Set before notifying, so listeners that call engineCreated see true.
                sEngineCreated = true;
                if (sEngineListeners != null) {
                    for (EngineInitListener listener : sEngineListeners) {
                        listener.onSuccess();
                    }
                }
                ImLog.d(TAG, "Succeed to start engine");
                // Fetches the server time clock once the engine has started.
                preGetImServerTimeClock();
                ConnectStatistics.getInstance().setEngineStartSuccessTime(SystemClock.elapsedRealtime());
            }
        });
    }

    @VisibleForTesting
    public static void preGetImServerTimeClock() {
        ImTimeUtils.getImServerTimeClock();
    }

    /**
     * The private constructor means only registerScreenReceiver creates it; screen on and off
     * broadcasts reach only receivers registered at runtime, not ones declared in the manifest.
     */
    public static class ScreenReceiver extends BroadcastReceiver {
        private ScreenReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ImTimeUtils.updateLatestScreenOffTime();

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ImTimeUtils.updateLatestScreenOnTime();
            }
        }
    }

    private static void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ScreenReceiver mBatInfoReceiver = new ScreenReceiver();
        // Registered on the application context and not unregistered here, so it lasts for the
        // process.
        SourcingBase.getInstance().getApplicationContext().registerReceiver(mBatInfoReceiver, filter);
    }

    /**
     * Only the engine is released; sEngineCreated, the listeners and the app hooks remain, and the
     * hooks cope with a null engine. A later startEngine creates a new engine.
     */
    public static void stopEngine() {
        ImLog.d(TAG, "Start stop engine");
        DPSEngine.releaseDPSEngine();
        ImLog.d(TAG, "End  stop engine");
    }

    /**
     * Synchronized with getAuthService; the AIM getters are not synchronized and read the id
     * directly. An equal id leaves state unchanged.
     */
    public synchronized void setCurrentLoginInfo(String aliId) {
        if (ImLog.debug()) {
            ImLog.eLogin(TAG, "setCurrentLoginInfo. preAliId=" + mAliId + ",aliId=" + aliId);
        }
        if (!TextUtils.equals(mAliId, aliId)) {
            mAliId = aliId;
        }
    }

    public String getAliId() {
        return mAliId;
    }

    @Nullable
    public synchronized DPSAuthService getAuthService() {
        if (!getServiceEnable()) {
            return null;
        }
        DPSEngine engine = DPSEngine.getDPSEngine();
        if (engine == null) {
            return null;
        }
        DPSManager manager = engine.getDPSManager(ImUtils.getDPSUserId(getAliId()));
        if (manager == null) {
            return null;
        }
        return manager.getAuthService();
    }

    @Nullable
    public AIMConvService getConvService() {
        if (!getServiceEnable()) {
            return null;
        }
        AIMModule module = AIMModule.getModuleInstance(ImUtils.getDPSUserId(getAliId()));
        if (module != null) {
            return module.getConvService();
        }

        if (ImLog.debug()) {
            ImLog.eConv(TAG, "getConvService: aimmodule is null, aliId = " + getAliId());
        }
        return null;
    }

    @Nullable
    public AIMGroupService getGroupService() {
        if (!getServiceEnable()) {
            return null;
        }
        AIMModule module = AIMModule.getModuleInstance(ImUtils.getDPSUserId(getAliId()));
        if (module != null) {
            return module.getGroupService();
        }

        return null;
    }

    @Nullable
    public AIMMsgService getMsgService() {
        if (!getServiceEnable()) {
            return null;
        }
        AIMModule module = AIMModule.getModuleInstance(ImUtils.getDPSUserId(getAliId()));
        if (module != null) {
            return module.getMsgService();
        }
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "getMsgService: aimmodule is null, aliId = " + getAliId());
        }
        return null;
    }

    @Nullable
    public AIMSearchService getSearchService() {
        if (!getServiceEnable()) {
            return null;
        }
        AIMModule module = AIMModule.getModuleInstance(ImUtils.getDPSUserId(getAliId()));
        if (module != null) {
            return module.getSearchService();
        }
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "getSearchService: aimmodule is null, aliId=" + getAliId());
        }
        return null;
    }

    @Nullable
    public AIMTraceService getTraceService() {
        if (!getServiceEnable()) {
            return null;
        }
        AIMModule module = AIMModule.getModuleInstance(ImUtils.getDPSUserId(getAliId()));
        if (module != null) {
            return module.getTraceService();
        }
        if (ImLog.debug()) {
            ImLog.eConv(TAG, "getTraceService: aimmodule is null, aliId = " + getAliId());
        }
        return null;
    }

}
