/*
 * Runs one account's IM login on the DingPaaS engine. login() checks the cached state, prepares
 * tracking and the network and foreground listeners, then calls loginPaasBc. loginPaasBc creates a
 * DPSManager asynchronously, and its success callback registers the message, trace and auth
 * listeners before it calls auth login. Auth callbacks write mCurConnectionStatus and
 * mConnectErrorCode, which isLogin, isKickOff and isLoggingIn read. Those callbacks also notify
 * status listeners on the calling thread and post connection-listener callbacks to the main
 * thread. Incoming messages are converted, pushed to the push listeners and reported with latency
 * data. imLogout reverses the setup: listeners, auth session, then manager.
 */
package com.alibaba.im.common.login;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.fulltrack.FullTrackMonitorInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import anet.channel.status.NetworkStatusHelper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.utils.AppStartMonitor;
import com.alibaba.dingpaas.aim.AIMFullLinkPointBase;
import com.alibaba.dingpaas.aim.AIMFullLinkPointConv;
import com.alibaba.dingpaas.aim.AIMFullLinkPointMsg;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgChangeListener;
import com.alibaba.dingpaas.aim.AIMMsgListener;
import com.alibaba.dingpaas.aim.AIMMsgSendMediaProgress;
import com.alibaba.dingpaas.aim.AIMMsgService;
import com.alibaba.dingpaas.aim.AIMMsgSourceType;
import com.alibaba.dingpaas.aim.AIMNewMessage;
import com.alibaba.dingpaas.aim.AIMTraceListener;
import com.alibaba.dingpaas.aim.AIMTraceMsgInfo;
import com.alibaba.dingpaas.aim.AIMTraceService;
import com.alibaba.dingpaas.base.DPSAuthListener;
import com.alibaba.dingpaas.base.DPSAuthService;
import com.alibaba.dingpaas.base.DPSConnectionStatus;
import com.alibaba.dingpaas.base.DPSEngine;
import com.alibaba.dingpaas.base.DPSError;
import com.alibaba.dingpaas.base.DPSLogoutListener;
import com.alibaba.dingpaas.base.DPSManager;
import com.alibaba.dingpaas.base.DPSManagerCreateListener;
import com.alibaba.dingpaas.base.DPSSyncData;
import com.alibaba.dingpaas.base.DPSSyncDataExtend;
import com.alibaba.dingpaas.base.DPSSyncPlusAck;
import com.alibaba.dingpaas.base.DPSSyncPlusBizEventListener;
import com.alibaba.dingpaas.base.DPSSyncService;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.dingpaas.base.DPSUtService;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.conversation.recover.ImConvCompensation;
import com.alibaba.im.common.message.MessageTimeAnalyzer;
import com.alibaba.im.common.message.search.parse.IMSearchParseManager;
import com.alibaba.im.common.model.im.ConnectStatistics;
import com.alibaba.im.common.sync.ImSyncManager;
import com.alibaba.im.common.sync.ImSyncPerfHelper;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.ImTimeUtils;
import com.alibaba.im.common.utils.ImTracker;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.openatm.callback.AtmCallback;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImConnectionListener;
import com.alibaba.openatm.callback.ImLoginCallback;
import com.alibaba.openatm.callback.ImPushListener;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImLoginInfo;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.openim.DTImCore;
import com.alibaba.openatm.openim.IMEnvironment;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.openim.monitor.DefaultDPSUtListener;
import com.alibaba.openatm.openim.token.GetTokenManager;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImChannelHelper;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.taobao.tao.log.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;

/**
 * Serves the "dt" channel. It is also its own ImLoginCallback, whose onLoginStart, onSuccess and
 * onError forward to the callback stored by login(). It is also the AIMTraceListener that is
 * registered on the trace service once the manager exists.
 */
public class ImLoginServiceDT implements ImLoginService, ImLoginCallback<Boolean>, AIMTraceListener {

    private static final String TAG = ImLoginServiceDT.class.getSimpleName();

    /**
     * Only logs each change event. It is added to the message service after manager creation
     * succeeds and removed when logout succeeds.
     */
    public class DTMessageChangeListener implements AIMMsgChangeListener {

        private DTMessageChangeListener() {
        }

        @Override
        public void onMsgUserExtensionChanged(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onMsgUserExtensionChanged: ");
        }

        @Override
        public void onMsgLocalExtensionChanged(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onMsgLocalExtensionChanged: ");
        }

        @Override
        public void onMsgExtensionChanged(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onMsgExtensionChanged: ");
        }

        @Override
        public void onMsgReadStatusChanged(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onMsgReadStatusChanged");
        }

        @Override
        public void onMsgStatusChanged(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onMsgStatusChanged: ");
        }

        @Override
        public void onMsgSendMediaProgressChanged(AIMMsgSendMediaProgress aimMsgSendMediaProgress) {
            ImLog.dMsg(TAG, "onMsgSendMediaProgressChanged: ");
        }

        @Override
        public void onMsgRecalled(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onMsgRecalled: ");
        }

        @Override
        public void onMsgUnreadCountChanged(ArrayList<AIMMessage> aimMessages) {
            ImLog.dMsg(TAG, "onMsgUnreadCountChanged.");
        }
    }

    /**
     * Static, so it holds the service explicitly. It forwards newly added messages to onMsgAdded
     * with isAsync true and queues stored messages for search parsing.
     */
    public static class DTPushMessageListener implements AIMMsgListener {

        private final ImLoginServiceDT mImLoginServiceDT;

        private DTPushMessageListener(@NonNull ImLoginServiceDT dt) {
            mImLoginServiceDT = dt;
        }

        @Override
        public void onAddedMessages(ArrayList<AIMNewMessage> arrayList) {
            ImLog.dMsg(TAG, "onAddedMessages: ");
            // Each new message is checked. Messages this client sent (SOURCE_TYPE_SEND) and
            // messages HermesAtmUtils marks as local are skipped. The rest are reported with
            // syncMode "ding".
            for (AIMNewMessage aimNewMessages : arrayList) {
                AIMMessage message = aimNewMessages.getMsg();
                if (aimNewMessages.getType() != AIMMsgSourceType.SOURCE_TYPE_SEND && !HermesAtmUtils.isLocalAIMMessage(message)) {
                    mImLoginServiceDT.onMsgAdded(message, true);
                }
            }
        }

        @Override
        public void onRemovedMessages(ArrayList<AIMMessage> arrayList) {
            ImLog.dMsg(TAG, "onRemovedMessages: ");
        }

        @Override
        public void onStoredMessages(ArrayList<AIMMessage> arrayList) {
            // Every stored batch, self-sent messages included, goes to the account's search parse
            // manager, which writes it to the database asynchronously.
            IMSearchParseManager.getInstance(mImLoginServiceDT.mSelfAliId).saveMessagesToBeParsedToDBAsync(arrayList);
            ImLog.dMsg(TAG, "onStoredMessages: ");
        }
    }

    /**
     * Cached connection state, starting at UNCONNECTED. It is written by loginPaasBc, the auth
     * callbacks, logout success and isLogin. getLoginStatus returns it without asking the SDK.
     */
    ConnectionStatus mCurConnectionStatus = ConnectionStatus.UNCONNECTED;

    /**
     * Assigned when manager creation succeeds and set back to null when logout succeeds. reLogin,
     * isLogin and unInitPaaS treat null as having no session to act on.
     */
    DPSAuthService mAuthService;

    /**
     * Holds "<code> <message>" as built by postOnDisconnect, for example "105 KICK_OFF" after a
     * kick-out.
     */
    private String mLoginFailInfo;

    /**
     * Status seen at the previous handled auth event or notification. postOnLogin reads it to
     * decide whether a reconnect is under way.
     */
    @VisibleForTesting
    ConnectionStatus mPreStatus = mCurConnectionStatus;

    /**
     * Only ever set to true, by ForegroundChangeListener. Once it is set, every later return to
     * foreground calls reLoginIfNeed.
     */
    boolean mHadEnterBackground = false;

    /**
     * Guards addSyncBizEventListener so the biz-event listener is added once per session. It is
     * cleared when logout succeeds.
     */
    private boolean mHasAddSyncBizEventListener = false;

    /**
     * IM server-clock time of the latest AUTHED event. onMsgAdded uses it as the base for
     * msgCostTime when no action after send is known.
     */
    private long mLastLoginSuccessTime = 0;

    /**
     * IM server-clock time at which login() started an attempt. reviseReceiveMsgCostTime measures
     * against it.
     */
    @VisibleForTesting
    long mLastLoginStartTime = 0;

    /**
     * Connectivity last seen while not logged in. Compensation runs only when this value flips to
     * connected.
     */
    private boolean mLastNetworkAvailable = true;

    /**
     * Reset to false by each loginPaasBc and set to true on AUTHED, so getHasSucceed reflects only
     * the current attempt.
     */
    private boolean mHasSuccessForCurLogin;

    /**
     * Copy-on-write, so the main-thread loops over it see a stable snapshot while listeners are
     * added or removed.
     */
    private final Set<ImConnectionListener> mCacheConnectionListeners = new CopyOnWriteArraySet();

    /**
     * Main-thread handler. Connection-listener callbacks, push delivery, the delayed connecting
     * check and ForegroundChangeListener's compensation are all posted here.
     */
    final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private final Set<ImPushListener<ImMessage>> mPushListenerSet = new CopyOnWriteArraySet();

    /**
     * Manager listeners receive status 1 when the manager is created and 0 when it is released. A
     * list is used, so one listener added twice is called twice.
     */
    private final List<DPSMangerStatusListener> mDpsManagerStatusListeners = new CopyOnWriteArrayList<>();
    private final List<OnLoginStatusChangeListener> mOnLoginStatusChangeListeners = new CopyOnWriteArrayList<>();
    /**
     * True from manager creation success until releaseDPSManager. addDpsManagerListener reads it
     * to replay status 1 to listeners that register late.
     */
    private boolean mDpsCreated = false;

    /**
     * Replaced only by a non-null callback passed to login(), so a later login(null, ...) keeps
     * the earlier callback. It then receives the result of every later auth event, reconnects
     * included.
     */
    @Nullable
    private AtmCallback<Boolean> mResultCallback;

    /**
     * Non-null exactly while the lifecycle listener is registered, which keeps registration
     * idempotent.
     */
    @VisibleForTesting
    SysUtil.AppLifecycleListener mForegroundCallback;
    private NetworkStatusHelper.INetworkStatusChangeListener mNetworkStatusChangeListener;

    /**
     * Receives connect, disconnect, network and foreground events. It reads live login state
     * through the fetcher installed in login().
     */
    final ConnectStableTrack mConnectStableTrack;

    final String mSelfAliId;

    /**
     * Last connection code, starting at 101. Written values: 100 while connecting or authed, 102
     * on CS_UNCONNECTED, 103 on network loss while logged out, 104 on token failure, 105 on
     * kick-out, 106 on logout, 107 for a parsed token error, or the DPSError code when creation
     * fails. While it is 105, the non-auth status events are ignored.
     */
    int mConnectErrorCode = 101;

    /**
     * Trace fields per message id, collected from trace points. An entry is removed when that
     * message is reported by onMsgAdded; entries for messages that are never reported stay in the
     * map.
     */
    @VisibleForTesting
    final Map<String, Map<String, String>> mMsgTraceMap = new ConcurrentHashMap();
    private DTMessageChangeListener mDTMessageChangeListener;
    private DTPushMessageListener mDTPushMessageListener;

    @VisibleForTesting
    public boolean shouldClearSyncPoint(String aliId) {
        Application application = SourcingBase.getInstance().getApplicationContext();
        return PreferenceHelper.getBoolean2(application, "SP_KEY_LIST_NEWEST_FAILED1" + aliId, false);
    }

    private void clearSyncPoint(String aliId) {
        // Deletes the "sync" entry under <dbPath>/<aliId>@<domain>/sync and reports the elapsed
        // milliseconds with success "true", whether or not the entry existed. It then clears the
        // flag, so one flag set causes one deletion. If anything throws before the flag is
        // cleared, only the error message is reported and the flag stays set for the next login.
        try {
            long startTime = SystemClock.elapsedRealtime();
            File syncDir = new File(IMEnvironment.getDatabasePath() + "/" + aliId + "@" + IMEnvironment.getDomain() + "/sync", "sync");
            if (syncDir.exists()) {
                syncDir.delete();
            }
            long consume = SystemClock.elapsedRealtime() - startTime;
            ImUtils.monitorUT("ImClearImSyncPoint", new TrackMap().addMap("success", "true").
                    addMap("consume", consume));

            Application application = SourcingBase.getInstance().getApplicationContext();

            PreferenceHelper.putBoolean(application, "SP_KEY_LIST_NEWEST_FAILED1" + aliId, false);

        } catch (Throwable throwable) {
            ImUtils.monitorUT("ImClearImSyncPoint", new TrackMap().addMap("error", throwable.getMessage()));
        }
    }

    public ImLoginServiceDT(ImEngine imEngine) {
        // Only captures the account's core and aliId and prepares the tracker and compensation. No
        // connection starts until login().
        mImCore = imEngine.getDTImCore();
        mSelfAliId = imEngine.getAliId();
        mConnectStableTrack = new ConnectStableTrack(mSelfAliId);
        ImConvCompensation.getInstance().init(mSelfAliId);
    }

    @Override
    public DTImCore getDTImCore() {
        return mImCore;
    }

    @Override
    public void login(@Nullable AtmCallback<Boolean> callback, @Nullable TrackFrom trackFrom) {
        // isLogin may also ask the existing auth service and promote the cache, so a session that
        // authed without a seen callback still short-circuits here.
        if (isLogin()) {
            if (callback != null) {
                callback.onSuccess(true, "dt");
            }
            return;
        }
        MessageTimeAnalyzer.getInstance().onLoginStart(mSelfAliId);
        mLastLoginStartTime = ImTimeUtils.getImServerTimeClock();
        ImSyncManager.Companion.getSyncManager(mSelfAliId).setup();

        // Both defaults are needed because startTrack below and loginPaasBc both read
        // getSpanContext(), and loginPaasBc dereferences the TrackFrom without a null check.
        if (trackFrom == null) {
            trackFrom = new TrackFrom(TAG);
        }

        if (trackFrom.getSpanContext() == null) {
            trackFrom.setSpanContext(new HashMap<>());
        }

        FullTrackMonitorInterface.getInstance().startTrack(trackFrom.getSpanContext(), "login", "bc_login");

        // Checked after startTrack, so the empty-id failure is recorded on the track that was just
        // started.
        if (TextUtils.isEmpty(mSelfAliId)) {
            if (callback != null) {
                callback.onError(new ImException("not init or loginId or aliId is null"), "dt");
            }

            TrackMap trackMap = new TrackMap().addMap(trackFrom);
            trackMap.addMap("errMsg", "selfAliId is empty");
            ImUtils.monitorUT("LoginErr", trackMap);
            FullTrackMonitorInterface.getInstance().failTrack(trackFrom.getSpanContext(), "failed", "selfAliId is empty");
            return;
        }
        if (callback != null) {
            mResultCallback = callback;
        }

        ImLoginInfo loginInfo = new ImLoginInfo(mSelfAliId, "dt");
        loginInfo.setFrom(trackFrom);

        // This value is later reported as callTokenGet in the delayed login-result event.
        ImChannelHelper.getInstance().setTokenGetCustomDomain(false);
        // Each fetcher method reads this service's state at call time, so the tracker always sees
        // the current status and code.
        mConnectStableTrack.setLoginStatusFetcher(new ConnectStableTrack.ILoginStatusFetcher() {
            @Override
            public boolean isLogin() {
                return ImLoginServiceDT.this.isLogin();
            }

            @Override
            public ConnectionStatus getLoginStatus() {
                return ImLoginServiceDT.this.getLoginStatus();
            }

            @Override
            public int getErrorCode() {
                return mConnectErrorCode;
            }
        });


        // Registered before connecting, so network and foreground changes during the attempt are
        // observed. Both register methods do nothing when their listener already exists.
        registerNetworkAndForegroundListener();
        // Runs before loginPaasBc, so any deletion finishes before the manager for this account is
        // created.
        if (shouldClearSyncPoint(mSelfAliId)) {
            clearSyncPoint(mSelfAliId);
        }
        loginPaasBc(loginInfo);
    }

    private void registerNetworkAndForegroundListener() {
        //网络状态监听 登录前开始监听
        registerNetworkStateReceiver();
        //前后台监听 登录前开始监听
        registerForegroundChangeListener();
    }

    private void unRegisterNetworkAndForegroundListener() {
        //登出成功取消网络监听
        unregisterNetworkStateReceiver();
        //取消前后台监听
        unRegisterForegroundChangeListener();
    }

    /**
     * Removes the UT listeners from the manager if there is one. It then releases the manager with
     * no completion listener, clears mDpsCreated and notifies status 0. When no engine exists it
     * does nothing, so mDpsCreated and the listeners are left as they were.
     */
    private void releaseDPSManager() {
        DPSEngine dpsEngine = DPSEngine.getDPSEngine();
        if (dpsEngine == null) {
            return;
        }
        DPSManager dpsManager = dpsEngine.getDPSManager(ImUtils.getDPSUserId(mSelfAliId));
        if (dpsManager != null) {
            DPSUtService dpsUtService = dpsManager.getUtService();
            if (dpsUtService != null) {
                dpsUtService.removeAllListeners();
            }
        }
        dpsEngine.releaseDPSManager(ImUtils.getDPSUserId(mSelfAliId), null);
        mDpsCreated = false;
        notifyDpsManagerStatus(0);
    }

    private void notifyDpsManagerStatus(int status) {
        if (mDpsManagerStatusListeners.isEmpty()) {
            return;
        }
        for (DPSMangerStatusListener listener : mDpsManagerStatusListeners) {
            listener.status(status);
        }
    }

    @Override
    public void addDpsManagerListener(DPSMangerStatusListener listener) {
        if (mDpsCreated) {
            listener.status(1);
        }
        mDpsManagerStatusListeners.add(listener);
    }

    @Override
    public void addLoginStatusChangeListener(OnLoginStatusChangeListener listener) {
        if (mOnLoginStatusChangeListeners.contains(listener)) {
            return;
        }
        mOnLoginStatusChangeListeners.add(listener);
    }

    @Override
    public List<OnLoginStatusChangeListener> getAllLoginStatusChangeListeners() {
        return mOnLoginStatusChangeListeners;
    }

    @Override
    public void removeDpsManagerListener(DPSMangerStatusListener listener) {
        mDpsManagerStatusListeners.remove(listener);
    }

    @Override
    public void removeLoginStatusChangeListener(OnLoginStatusChangeListener listener) {
        mOnLoginStatusChangeListeners.remove(listener);
    }

    @Override
    public void registerConnectionListener(ImConnectionListener listener) {
        if (mCacheConnectionListeners.contains(listener) || listener == null) {
            return;
        }
        synchronized (mCacheConnectionListeners) {
            mCacheConnectionListeners.add(listener);
        }
    }

    @Override
    public void unregisterConnectionListener(ImConnectionListener listener) {
        synchronized (mCacheConnectionListeners) {
            mCacheConnectionListeners.remove(listener);
        }
    }

    @Override
    public void registerMessagePushListener(ImPushListener<ImMessage> listener) {
        if (listener != null) {
            mPushListenerSet.add(listener);
        }
    }

    @Override
    public void unregisterMessagePushListener(ImPushListener<ImMessage> listener) {
        if (listener != null) {
            mPushListenerSet.remove(listener);
        }
    }

    private static boolean launchByIcon() {
        return AppStartMonitor.getInstance().isLaunchByIcon();
    }

    @Override
    public void onLoginStart(@NonNull ImLoginInfo loginInfo) {
        trackLoginAfterTime(loginInfo);
    }

    @Override
    public void onSuccess(Boolean result, @NonNull ImLoginInfo loginInfo) {
        AtmCallback<Boolean> callback = mResultCallback;
        if (callback != null) {
            callback.onSuccess(result, "dt");
        }
    }

    @Override
    public void onError(ImException e, @NonNull ImLoginInfo loginInfo) {
        long endTime = SystemClock.elapsedRealtime();
        int errorCode;
        String errorMessage;
        if (e != null) {
            errorCode = e.getErrorCode();
            errorMessage = e.getErrorMessage();
        } else {
            errorCode = -1;
            errorMessage = "";
        }
        AtmCallback<Boolean> callback = mResultCallback;
        if (callback != null) {
            callback.onError(new ImException(errorCode, loginInfo.getErrorMsg()), "dt");
        }
        long time = endTime - loginInfo.getTimeBegin();

        TrackMap trackMap = new TrackMap("result", "failure");
        trackMap.addMap("error", loginInfo.getErrorMsg());
        trackMap.addMap("uniCode", errorCode);
        trackMap.addMap("code", errorCode);
        trackMap.addMap("errMsg", errorMessage);
        trackMap.addMap("time", time);
        trackMap.addMap("selfAliId", loginInfo.getAliId());
        trackMap.addMap("netType", ImUtils.getNetType());
        trackMap.addMap("from", loginInfo.getFrom());
        trackMap.addMap("loginFrom", loginInfo.getLoginFrom());
        trackMap.addMap("imChannel", "dt");
        // Current cached status at failure time, for example UNCONNECTED after a creation failure.
        trackMap.addMap("imNetStatus", getLoginStatus().name());
        trackMap.addMap("accsInApp", ImChannelHelper.getInstance().accsInApp());
        trackMap.addMap("accsConnected", ImChannelHelper.accsConnected());
        trackMap.addMap("accsErrCode", ImChannelHelper.getInstance().accsErrCode());
        trackMap.addMap("accsErrDetail", ImChannelHelper.getInstance().accsErrDetail());
        trackMap.addMap("launchIcon", launchByIcon());
        ImUtils.monitorUT("openIMLogin", trackMap);

        if (ImLog.debug()) {
            ImLog.eLogin(TAG, "openIMLogin onError.  time:" + time + " aliId:" + loginInfo.getAliId()
                    + " imNetStatus:" + getLoginStatus().name() + " code:" + errorCode
                    + " from:" + loginInfo.getFrom());
        }
    }

    private void trackLoginAfterTime(@NonNull ImLoginInfo loginInfo) {
        // Builds the start-of-login snapshot of identity, channel and network. The
        // openIMStartLogin event is sent only in foreground, but the log line and the delayed
        // 60-second check always happen.
        ImChannelHelper channelHelper = ImChannelHelper.getInstance();

        TrackMap trackMap = new TrackMap("imChannel", "dt");

        //baseUserInfo
        trackMap.addMap("selfAliId", loginInfo.getAliId());
        trackMap.addMap("from", loginInfo.getFrom());
        trackMap.addMap("loginFrom", loginInfo.getLoginFrom());

        //env
        trackMap.addMap("accsInApp", channelHelper.accsInApp());
        trackMap.addMap("accsErrCode", channelHelper.accsErrCode());
        trackMap.addMap("accsErrDetail", channelHelper.accsErrDetail());
        trackMap.addMap("launchIcon", launchByIcon());
        trackMap.addMap("hasProxy", loginInfo.hasProxy());

        Application context = SourcingBase.getInstance().getApplicationContext();
        trackMap.addMap("netAvailable", NetworkUtil.isNetworkConnected(context));

        trackMap.addMap("foreground", ImUtils.foreground());

        if (ImUtils.foreground()) {
            ImUtils.monitorUT("openIMStartLogin", trackMap);
        }

        if (ImLog.debug()) {
            ImLog.eLogin("openIMStartLogin", "onLoginStart. trackMap=" + trackMap);
        }
        TLog.loge("MPMSGS.", TAG, "openIMLoginAfterTime begin. selfAliId=" + loginInfo.getAliId()
                + ",from=" + loginInfo.getFrom() + ",launchIcon=" + launchByIcon());
        postTrackIMLoginTimeGap(loginInfo);
    }

    private void postTrackIMLoginTimeGap(ImLoginInfo loginInfo) {
        // After 60 seconds on the main thread, this reports whether the attempt logged in and then
        // starts the SDK conversation reconciliation. If AUTHED came earlier,
        // onLoginConnectedSuccess has already marked loginInfo as tracked, so only the
        // reconciliation has an effect here.
        TrackFrom trackFrom = loginInfo.getTrackFrom();
        if (trackFrom != null) {
            trackFrom.addNode("postTrackIMLoginTimeGap");
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            trackIMLoginTimeGapResult(loginInfo, isLogin(), getLoginStatus(), trackFrom);
            ImSyncPerfHelper.startSDKConvReconciliation(mSelfAliId);
        }, 60000L);
    }

    @VisibleForTesting
    public void loginPaasBc(@NonNull final ImLoginInfo loginInfo) {
        DPSEngine dpsEngine = DPSEngine.getDPSEngine();
        final Map spanContext = loginInfo.getTrackFrom().getSpanContext();

        if (dpsEngine == null) {
            FullTrackMonitorInterface.getInstance().failTrack(spanContext, "failed", "dpsEngine is null");
            onError(new ImException(-10003, "dpsEngineNotInit"), loginInfo);

            TrackMap trackMap = new TrackMap();
            trackMap.addMap("errMsg", "dpsEngine is null");
            ImUtils.monitorUT("LoginErr", trackMap);
            return;
        }
        // Set before creation starts, so isLoggingIn is true and a kick-out code of 105 no longer
        // suppresses status events for this attempt.
        mCurConnectionStatus = ConnectionStatus.CONNECTING;
        mConnectErrorCode = 100;

        mHasSuccessForCurLogin = false;

        ImLog.dLogin(TAG, "createDPSManager start: selfAliId=" + loginInfo.getAliId());

        FullTrackMonitorInterface.getInstance().startStep(spanContext, "createDPSManager");

        ConnectStatistics.getInstance().setImSDKInitTime(SystemClock.elapsedRealtime());
        // The base URL key is always sent. The two switch keys are included only when their AB
        // flags are on.
        HashMap<String, String> params = new HashMap<>();
        params.put("aladdin_base_url", IMEnvironment.getAladdinBaseUrl());
        if (ImAbUtils.fixDingPaasMsgMergeError()) {
            params.put("merge_rpc_msg_switch", "1"); // 1：开起来；null：关闭
        }
        if (ImAbUtils.fixDingPaasNewMsgReadPointError()) {
            params.put("calc_absent_convs_redpoint_switch", "1"); // 1：开起来；null：关闭
        }
        dpsEngine.createDPSManager(ImUtils.getDPSUserId(loginInfo.getAliId()),
                params, new DPSManagerCreateListener() {
                    @Override
                    public void onSuccess(DPSManager dpsManager) {
                        if (SysUtil.isForeground()) {
                            dpsEngine.onAppWillEnterForeground();
                        } else {
                            dpsEngine.onAppDidEnterBackground();
                        }
                        AIMTraceService aimTraceService = mImCore.getTraceService();
                        if (aimTraceService != null) {
                            aimTraceService.registerTraceListener(ImLoginServiceDT.this);
                        }
                        mImCore.setDPSCreated(true);
                        ConnectStatistics.getInstance().setImSDKInitSuccessTime(SystemClock.elapsedRealtime());
                        mDpsCreated = true;
                        notifyDpsManagerStatus(1);

                        FullTrackMonitorInterface.getInstance().endStep(spanContext, "createDPSManager");
                        ImLog.dLogin(TAG, "createDPSManager success ");
                        dpsManager.getUtService().addListener(new DefaultDPSUtListener());

                        registerDTPushMessageListener();
                        registerDTMessageChangeListener();

                        FullTrackMonitorInterface.getInstance().startStep(spanContext, "auth");

                        mAuthService = dpsManager.getAuthService();
                        // Clearing first leaves exactly one auth listener from this service, even
                        // when a manager is created again for the same account.
                        mAuthService.removeAllListeners();
                        mAuthService.addListener(new DPSAuthListener() {
                            @Override
                            public void onConnectionStatusChanged(DPSConnectionStatus dpsConnectionStatus) {
                                if (ImLog.debug()) {
                                    ImLog.dLogin(TAG, "onConnectionStatusChanged: " + dpsConnectionStatus.name());
                                }
                                ImLog.tlogLogin("MPMSGS", "Others Event=" + dpsConnectionStatus.name() + ",from="
                                        + loginInfo.getFrom());
                                // Records the first status event of any kind. The delayed result
                                // reports it as firstRecTime relative to timeBegin.
                                if (loginInfo.getTimeFirstRec() == 0) {
                                    loginInfo.setTimeFirstRec(SystemClock.elapsedRealtime());
                                }
                                // On AUTHED the code is reset to 100 and the full-track steps are
                                // closed. A failure there is only reported and does not stop the
                                // success path.
                                if (dpsConnectionStatus == DPSConnectionStatus.CS_AUTHED) {
                                    mCurConnectionStatus = ConnectionStatus.AUTHED;
                                    mConnectErrorCode = 100;
                                    try {
                                        FullTrackMonitorInterface.getInstance().endStep(spanContext, "auth");
                                        FullTrackMonitorInterface.getInstance().completeTrack(spanContext);
                                    } catch (Exception e) {
                                        ImUtils.monitorUT("ImFullTrackFinishError",
                                                new TrackMap("err", e.getMessage()));
                                    }

                                    try {
                                        loginInfo.getTrackFrom().addNode("ConnectionAUTHED");
                                    } catch (Exception e) {
                                        ImUtils.monitorUT("ImLoginAddNodeError",
                                                new TrackMap("err", e.getMessage()));
                                    }
                                    onLoginConnectedSuccess(loginInfo, loginInfo.getTrackFrom());
                                } else if (dpsConnectionStatus == DPSConnectionStatus.CS_AUTHING) {
                                    mCurConnectionStatus = ConnectionStatus.AUTHING;
                                    postOnLogin();
                                } else {
                                    if (mConnectErrorCode == 105) {
                                        // 不再状态通知
                                        return;
                                    }
                                    // Disconnect sets code 102 through postOnDisconnect and
                                    // notifies status listeners and connection listeners.
                                    if (dpsConnectionStatus == DPSConnectionStatus.CS_UNCONNECTED) {
                                        mCurConnectionStatus = ConnectionStatus.UNCONNECTED;
                                        mConnectStableTrack.onDisConnect();
                                        postOnDisconnect(102, "");
                                    } else if (dpsConnectionStatus == DPSConnectionStatus.CS_CONNECTING) {
                                        mCurConnectionStatus = ConnectionStatus.CONNECTING;
                                    } else if (dpsConnectionStatus == DPSConnectionStatus.CS_CONNECTED) {
                                        mCurConnectionStatus = ConnectionStatus.CONNECTED;
                                    }
                                    ImLog.tlogLogin("MPMSGS", "Others Event=" + dpsConnectionStatus.name()
                                            + ",from=" + loginInfo.getFrom());
                                }
                                // Runs for AUTHED, AUTHING and every non-suppressed status, so
                                // postOnLogin sees the status from the previous handled event.
                                mPreStatus = mCurConnectionStatus;
                            }

                            @Override
                            public void onDeviceStatus(int type, int deviceType, int status, long time) {
                                if (ImLog.debug()) {
                                    ImLog.dLogin(TAG, "onDeviceStatus. type=" + type + ",deviceType="
                                            + deviceType + ",status=" + status + ",time=" + time);
                                }
                            }

                            @Override
                            public void onGetAuthCodeFailed(int errCode, String errMsg) {
                                ConnectStatistics.getInstance().setGetTokenFailed();
                                FullTrackMonitorInterface.getInstance().failStep(spanContext, "auth",
                                        "getTokenFailed: code = " + errCode + ", msg = " + errMsg);
                                FullTrackMonitorInterface.getInstance().failTrack(spanContext, "failed",
                                        "getTokenFailed: code = " + errCode + ", msg = " + errMsg);
                                if (ImLog.debug()) {
                                    ImLog.eLogin(TAG, "onGetAuthCodeFailed errorCode=" + errCode + ",errorMsg=" + errMsg);
                                }
                                ImUtils.monitorUT("ImGetAuthCodeFailed",
                                        new TrackMap("selfAliId", loginInfo.getAliId()).
                                                addMap("errorCode", errCode).
                                                addMap("errorMsg", errMsg));
                                mCurConnectionStatus = ConnectionStatus.UNCONNECTED;
                                mConnectErrorCode = 104;
                                trackImLoginGetTokenError(loginInfo);
                                boolean errorReported = false;
                                if (!TextUtils.isEmpty(errMsg)) {
                                    try {
                                        // A JSON parse failure is swallowed, so errorReported
                                        // stays false and the raw error goes to the callback
                                        // below.
                                        JSONObject obj = new JSONObject(errMsg);
                                        String errorCode = obj.optString("errCode");
                                        String errMsgNew = obj.optString("tips");
                                        if (ImLog.debug()) {
                                            ImLog.eLogin(TAG, "errorCode:" + errorCode + ",tips=" + errMsgNew);
                                        }
                                        if (TextUtils.equals(errorCode, "1000")) {
                                            postOnDisconnect(107, errMsg);
                                            onError(new ImException(107, errMsg), loginInfo);
                                            errorReported = true;

                                            trackImLoginError(loginInfo, 107, errMsg);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                                if (!errorReported && mResultCallback != null) {
                                    mResultCallback.onError(new ImException(errCode, errMsg), "dt");
                                }
                            }

                            @Override
                            public void onKickout(String s) {
                                GetTokenManager.INSTANCE.invalidate(mSelfAliId);
                                mCurConnectionStatus = ConnectionStatus.UNCONNECTED;
                                postOnDisconnect(105, "KICK_OFF");
                                trackImLoginKickOff(loginInfo.getTrackFrom());
                                MessageTimeAnalyzer.getInstance().onLogout(mSelfAliId);
                            }

                            @Override
                            public void onMainServerCookieRefresh(String s) {
                                if (ImLog.debug()) {
                                    ImLog.dLogin(TAG, "onMainServerCookieRefresh");
                                }
                            }

                            @Override
                            public void onLocalLogin() {
                            }
                        });
                        // Guarded by mHasAddSyncBizEventListener, so a second creation in the same
                        // session adds nothing.
                        addSyncBizEventListener(dpsManager);
                        // Set right before auth login, so the failure time and the delayed
                        // costTime and firstRecTime are measured from this moment.
                        loginInfo.setTimeBegin(SystemClock.elapsedRealtime());
                        onLoginStart(loginInfo);
                        mAuthService.login();
                    }

                    @Override
                    public void onFailure(DPSError dpsError) {
                        FullTrackMonitorInterface.getInstance().failStep(spanContext, "createDPSManager", dpsError.toString());
                        FullTrackMonitorInterface.getInstance().failTrack(spanContext, "failed", dpsError.toString());
                        mCurConnectionStatus = ConnectionStatus.UNCONNECTED;
                        Pair<Integer, String> paasCode = new Pair<>(dpsError.code, dpsError.toString());
                        int code = paasCode.first;
                        String errMessage = paasCode.second;
                        if (ImLog.debug()) {
                            ImLog.eLogin(TAG, "onFailure reason=" + dpsError + ","
                                    + mLoginFailInfo);
                        }
                        postOnDisconnect(code, errMessage);
                        // 创建或者登录失败
                        onError(new ImException(code, errMessage), loginInfo);
                        trackImLoginError(loginInfo, code, errMessage);
                    }
                });
    }

    private void postOnLogin() {
        // A previous AUTHED means this is a reconnect. The connecting notice then waits 2500 ms
        // and fires only if the service is still connecting or authing. Example: AUTHED, then
        // AUTHING, then AUTHED within one second; the delayed check sees AUTHED and only logs. A
        // first login notifies on the next main-loop turn.
        if (ConnectionStatus.AUTHED.equals(mPreStatus)) {
            mUiHandler.postDelayed(() -> {
                if (isLoggingIn()) {
                    notifyConnecting("onReConnectingDelay");
                } else {
                    ImLog.tlogLogin(TAG, "notifyLoginStatusChanged not call. onReConnectingDelay. paasStatus=" + mCurConnectionStatus.name());
                }
            }, 2500);
        } else {
            mUiHandler.post(() -> notifyConnecting("onReConnecting"));
        }

    }

    private void notifyLoginStatusChanged(ConnectionStatus connectionStatus, TrackFrom from) {
        // Records the current status as previous before notifying. The listeners come from the
        // login service that ImEngine returns for this aliId, not from this object's field. They
        // are called on the current thread with the given status and the current
        // mConnectErrorCode.
        mPreStatus = mCurConnectionStatus;
        List<OnLoginStatusChangeListener> statusChangeListeners = ImEngine.withAliId(mSelfAliId).getLoginService().getAllLoginStatusChangeListeners();

        if (statusChangeListeners == null || statusChangeListeners.isEmpty()) {
            trackNotifyLoginStatusChanged(connectionStatus, from, false);
        } else {
            for (OnLoginStatusChangeListener listener : statusChangeListeners) {
                if (listener != null) {
                    if (ImLog.debug()) {
                        ImLog.eLogin(TAG, "notifyLoginStatusChanged status=" + connectionStatus
                                + ",aliId=" + mSelfAliId
                                + ",trackFrom=" + from
                                + ",loginStatus = " + mCurConnectionStatus.name()
                                + ",errorCode = " + mConnectErrorCode
                                + ",preStatus =" + mPreStatus.name()
                        );
                    }
                    listener.onLoginStatusChanged(connectionStatus, mConnectErrorCode, mSelfAliId, "dt");
                }
            }
            trackNotifyLoginStatusChanged(connectionStatus, from, true);
        }
    }

    private static void trackNotifyLoginStatusChanged(ConnectionStatus connectionStatus, TrackFrom from, boolean hasListeners) {
        // With no listeners, an extra debug line is written. The release log is written in both
        // cases.
        if (!hasListeners && ImLog.debug()) {
            ImLog.eLogin(TAG, "notifyLoginStatusChanged listeners Empty." + ",trackFrom=" + from);
        }
        TLog.loge("[ATM", "MPMSGS", "notifyLoginStatusChanged. status=" + connectionStatus
                + ",trackFrom=" + from);
    }

    private void trackImLoginError(ImLoginInfo loginInfo, Integer errorCode, String errMessage) {
        // A null code is logged and reported as "0".
        String finalCode = errorCode != null ? String.valueOf(errorCode) : "0";
        TLog.loge("[ATM", "MPMSGS", "trackImLoginError. from=" + loginInfo.getTrackFrom()
                + ",code=" + finalCode);
        TrackMap trackMap = new TrackMap("case", "paasLoginOnEvent");
        trackMap.addMap("type", 102);
        trackMap.addMap("finalCode", finalCode);
        trackMap.addMap("finalErrMsg", errMessage);
        trackMap.addMap(loginInfo.getTrackFrom());
        trackMap.addMap("hasAccountLogin", MemberInterface.getInstance().hasAccountLogin(loginInfo.getAliId()));
        trackMap.addMap("imChannel", "dt");

        ImUtils.monitorUT("ImLoginMonitor", trackMap);
    }

    private void trackImLoginKickOff(@NonNull TrackFrom trackFrom) {
        if (ImLog.debug()) {
            ImLog.eLogin(TAG, "onEvent KICK_OFF ");
        }
        TLog.loge("[ATM", "MPMSGS", "trackImLoginKickOff. from=" + trackFrom);
        TrackMap trackMap = new TrackMap("case", "paasLoginOnEvent");
        trackMap.addMap("type", 105);
        trackMap.addMap(trackFrom);
        trackMap.addMap("imChannel", "dt");

        ImUtils.monitorUT("ImLoginMonitor", trackMap);
    }

    private void trackImLoginGetTokenError(ImLoginInfo loginInfo) {
        if (ImLog.debug()) {
            ImLog.eLogin(TAG, "onEvent GET_TOKEN_FAILED ");
        }
        TLog.loge("[ATM", "MPMSGS", "trackImLoginGetTokenError. from=" + loginInfo.getTrackFrom());
        TrackMap trackMap = new TrackMap("case", "paasLoginOnEvent");
        trackMap.addMap("type", 104);
        trackMap.addMap(loginInfo.getTrackFrom());
        trackMap.addMap("hasAccountLogin", MemberInterface.getInstance().hasAccountLogin(loginInfo.getAliId()));
        trackMap.addMap("imChannel", "dt");

        ImUtils.monitorUT("ImLoginMonitor", trackMap);
    }

    private void onLoginConnectedSuccess(ImLoginInfo loginInfo, TrackFrom trackFrom) {
        // Marks success and the time, then notifies AUTHED synchronously. On the main thread it
        // reports the login result, which marks loginInfo tracked so the 60-second timer adds
        // nothing, and then tells every connection listener it reconnected. It finishes by
        // informing the caller callback and the stability tracker.
        mHasSuccessForCurLogin = true;
        mLastLoginSuccessTime = ImTimeUtils.getImServerTimeClock();
        notifyLoginStatusChanged(ConnectionStatus.AUTHED, trackFrom);
        ImTracker.mConnectedDuring = SystemClock.elapsedRealtime();
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                trackIMLoginTimeGapResult(loginInfo, true, ConnectionStatus.AUTHED, trackFrom);
                for (ImConnectionListener callback : mCacheConnectionListeners) {
                    callback.onReConnected(2);
                }
            }
        });
        if (loginInfo != null) {
            onSuccess(true, loginInfo);
        }
        mConnectStableTrack.onConnected();
    }

    private void notifyConnecting(String from) {
        // Called from postOnLogin on the main thread, so the connection listeners are called there
        // too.
        notifyLoginStatusChanged(ConnectionStatus.CONNECTING, new TrackFrom(from));
        for (ImConnectionListener callback : mCacheConnectionListeners) {
            callback.onReConnecting(2);
        }
    }

    private void postOnDisconnect(int errorCode, String errMessage) {
        // Stores the code and the fail info, picks a trace label and notifies status listeners
        // synchronously. Code 0 is labelled logout, 105 kick-off and anything else generic. The
        // connection listeners then get onDisconnect with the same code on the main thread.
        // Example: a kick-out gives mLoginFailInfo "105 KICK_OFF" and the label
        // "onDisconnectKickOff".
        mConnectErrorCode = errorCode;
        mLoginFailInfo = mConnectErrorCode + " " + errMessage;
        if (mConnectErrorCode == 0) {
            notifyLoginStatusChanged(ConnectionStatus.UNCONNECTED, new TrackFrom("onDisconnectLogOut"));
        } else if (mConnectErrorCode == 105) {
            notifyLoginStatusChanged(ConnectionStatus.UNCONNECTED, new TrackFrom("onDisconnectKickOff"));
        } else {
            notifyLoginStatusChanged(ConnectionStatus.UNCONNECTED, new TrackFrom("onDisconnect"));
        }
        mUiHandler.post(() -> {
            for (ImConnectionListener connectionListener : mCacheConnectionListeners) {
                connectionListener.onDisconnect(errorCode, errMessage, 2);
            }
        });
    }

    @Override
    public void reLogin() {
        if (!isLogin() && mAuthService != null) {
            MessageTimeAnalyzer.getInstance().onLoginStart(mSelfAliId);
            mAuthService.login();
        }
    }

    @Override
    public void reLoginIfNeed() {
        if (isKickOff() && ImAbUtils.showTipsDialogWhenKickOut()) {
            return;
        }
        reLogin();
    }

    private void unInitPaaS(@Nullable final ImCallback<Boolean> callback, TrackFrom trackFrom) {
        // Without an auth service, only the callback hears of it. On logout success the token, the
        // auth listeners, the message listeners and the manager are released, code 106 and
        // UNCONNECTED are stored, and the biz-event guard is reset for the next login. On failure,
        // all of that state stays in place.
        if (mAuthService == null) {
            if (callback != null) {
                callback.onError(new ImException("unInitPaaS authService null"), "unInitPaaS authService null");
            }
            return;
        }
        mAuthService.logout(new DPSLogoutListener() {
            @Override
            public void onSuccess() {
                GetTokenManager.INSTANCE.invalidate(mSelfAliId);
                mAuthService.removeAllListeners();
                mAuthService = null;
                unregisterDTPushMessageListener();
                unRegisterDTMessageChangeListener();
                mConnectErrorCode = 106;
                mCurConnectionStatus = ConnectionStatus.UNCONNECTED;
                if (callback != null) {
                    callback.onSuccess(true);
                }
                MessageTimeAnalyzer.getInstance().onLogout(mSelfAliId);
                releaseDPSManager();
                mHasAddSyncBizEventListener = false;
                if (ImLog.debug()) {
                    ImLog.eLogin(TAG, "onLogoutSuccess " + mSelfAliId);
                }
                TLog.loge("[ATM", "MPMSGS", "unInitPaaS onLogoutSuccess. aliId=" + mSelfAliId);
            }

            @Override
            public void onFailure(DPSError dpsError) {
                String errInfo = "onFailure errorCode=" + dpsError.code + ",errorInfo="
                        + dpsError.reason;
                if (callback != null) {
                    callback.onError(new ImException(dpsError.code, errInfo), errInfo);
                }
                if (ImLog.debug()) {
                    ImLog.eLogin(TAG, errInfo);
                }

                ImUtils.monitorUT("ImLogoutError", new TrackMap("errMsg", errInfo).addMap(trackFrom));
                TLog.loge("[ATM", "MPMSGS", "unInitPaaS " + errInfo);
            }
        });
    }

    @Override
    public void imLogout(final ImCallback<Boolean> callback, TrackFrom trackFrom) {
        unRegisterNetworkAndForegroundListener();
        mConnectErrorCode = 106;
        notifyLoginStatusChanged(ConnectionStatus.UNCONNECTED, trackFrom);
        unInitPaaS(callback, trackFrom);
    }

    @Override
    public ConnectionStatus getLoginStatus() {
        return mCurConnectionStatus;
    }

    /**
     * 主动调用 client 端链接状态是 {@link ConnectionStatus}
     * 走的监听逻辑是 onConnectionStatusChanged  (通过dps库监听分发回来的)
     */
    @Override
    public boolean isLogin() {
        // When the cache is not AUTHED, the auth service is asked directly, and a CS_AUTHED answer
        // promotes the cache. The cache is never lowered here.
        if (mCurConnectionStatus != ConnectionStatus.AUTHED) {
            DPSAuthService authService = mAuthService;
            if (authService == null) {
                return false;
            }
            if (authService.getConnectionStatus() == DPSConnectionStatus.CS_AUTHED) {
                mCurConnectionStatus = ConnectionStatus.AUTHED;
            }
        }
        return mCurConnectionStatus == ConnectionStatus.AUTHED;
    }

    /**
     * 是否被踢
     */
    @Override
    public boolean isKickOff() {
        // True from a kick-out until another code is stored, for example 100 by the next
        // loginPaasBc or 106 by logout.
        return mConnectErrorCode == 105;
    }

    /**
     * 是否正在登录中
     */
    @Override
    public boolean isLoggingIn() {
        // Both connecting states count. CONNECTED without auth does not.
        return mCurConnectionStatus == ConnectionStatus.CONNECTING || mCurConnectionStatus == ConnectionStatus.AUTHING;
    }

    /**
     * 是否登录成功过
     */
    @Override
    public boolean getHasSucceed() {
        // Refers to the current attempt only, because loginPaasBc resets it.
        return mHasSuccessForCurLogin;
    }

    /**
     * 获取登录失败的原因
     */
    @Override
    public String getLoginFailInfo() {
        return mLoginFailInfo;
    }

    /**
     * 获取登录失败的错误码
     */
    @Override
    public int getConnectionErrorCode() {
        return mConnectErrorCode;
    }

    private void addSyncBizEventListener(DPSManager dpsManager) {
        // Registers a listener for biz type 40 under the tag "icbuSearchService". It answers false
        // to retry failures and acknowledges every too-long notice that carries an ack object.
        if (dpsManager == null) {
            return;
        }
        if (mHasAddSyncBizEventListener) {
            return;
        }
        mHasAddSyncBizEventListener = true;
        mSyncService = dpsManager.getSyncService();
        mSyncService.addSyncBizEventListener(40,
                new DPSSyncPlusBizEventListener() {
                    @Override
                    public String onGetTag() {
                        return "icbuSearchService";
                    }

                    @Override
                    public boolean onDispatchRetryFailed(ArrayList<DPSSyncData> arrayList) {
                        return false;
                    }

                    @Override
                    public void onTooLong2(DPSSyncDataExtend dpsSyncDataExtend, DPSSyncPlusAck dpsSyncPlusAck) {
                        if (ImLog.debug()) {
                            ImLog.eLogin(TAG, "onTooLong2 extend=" + dpsSyncDataExtend + ",ack=" + dpsSyncPlusAck);
                        }
                        if (dpsSyncPlusAck != null) {
                            dpsSyncPlusAck.onSuccess();
                        }
                    }
                });
    }

    @Override
    public void onCommitBasePoint(AIMFullLinkPointBase pointBase) {
    }

    @Override
    public void onCommitConvPoint(AIMFullLinkPointConv pointConv) {
    }

    @Override
    public void onCommitMsgPoint(AIMFullLinkPointMsg pointMsg) {
        // Only trace points whose traceType is "1" and subTraceType is "2" are handled. Their ext
        // fields are merged into each listed message's trace entry, and the step is reported.
        if ("1".equals(pointMsg.basePoint.traceType) && "2".equals(pointMsg.basePoint.subTraceType)) {
            ArrayList<AIMTraceMsgInfo> msgInfos = pointMsg.msgInfos;
            HashMap<String, String> extMap = pointMsg.getBasePoint().ext;
            // An empty ext map adds nothing per message, but the step event below is still
            // reported.
            if (msgInfos != null && extMap != null && extMap.size() > 0) {
                for (AIMTraceMsgInfo msgInfo : msgInfos) {
                    processMsgInfo(msgInfo, extMap);
                }
            }
            updateMsgReceiveFullTrace(pointMsg);
        }
    }

    @VisibleForTesting
    public void processMsgInfo(AIMTraceMsgInfo msgInfo, HashMap<String, String> extMap) {
        String msgId = msgInfo.getMsgId();
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        Map<String, String> traceInfoMap = mMsgTraceMap.get(msgId);
        if (traceInfoMap == null) {
            traceInfoMap = new ConcurrentHashMap<>();
            mMsgTraceMap.put(msgId, traceInfoMap);
        }
        traceInfoMap.putAll(extMap);
    }

    @VisibleForTesting
    public void updateMsgReceiveFullTrace(@NonNull AIMFullLinkPointMsg pointMsg) {
        if (pointMsg.msgInfos == null) {
            return;
        }
        // The table is rebuilt on each call; it is a fixed lookup from step id to event name.
        Map<String, String> stepPointMap = new HashMap() {
            {
                put("100", "msgParseSyncData");
                put("200", "msgBeforeSaveDB");
                put("210", "msgExistBulkMerge");
                put("220", "msgAbsentGetConv");
                put("221", "msgAbsentBulkMerge");
                put("300", "msgAfterSaveDB");
            }
        };
        String eventType = stepPointMap.get(pointMsg.basePoint.stepId);
        if (TextUtils.isEmpty(eventType)) {
            return;
        }
        String businessIds = "";
        for (AIMTraceMsgInfo aimTraceMsgInfo : pointMsg.msgInfos) {
            if (businessIds.length() == 0) {
                businessIds = aimTraceMsgInfo.msgId;
            } else {
                businessIds = businessIds + " " + aimTraceMsgInfo.msgId;
            }
        }
        if (TextUtils.isEmpty(businessIds)) {
            return;
        }
        boolean isOk = "1000".equals(pointMsg.basePoint.code);
        ImUtils.monitorUT(
                eventType,
                new TrackMap()
                        .addMap("businessLine", "msg")
                        .addMap("operateType", "reach")
                        .addMap("selfAliId", mSelfAliId)
                        .addMap("result", isOk)
                        .addMap("businessId", businessIds)
                        .addMap("traceId", pointMsg.basePoint.tcId)
        );
    }

    @Override
    public void onMsgAdded(List<AIMMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }
        for (AIMMessage message : messages) {
            DPSUserId sender = message.getSender();
            // 跳过自己发送的消息
            if (sender != null && TextUtils.equals(sender.getUid(), mSelfAliId)) {
                continue;
            }
            onMsgAdded(message, false);
        }
    }

    private void onMsgAdded(AIMMessage msg, boolean isAsync) {
        // Converts the message on the calling thread and times the conversion. It delivers the one
        // converted object to all push listeners on the main thread, then reports latency and
        // trace data to monitoring.
        long startTime = SystemClock.elapsedRealtime();
        ImMessage paasMessage = PaasMessageUtils.convertMessageByAIM(mSelfAliId, msg, null);
        long convertMsgCost = SystemClock.elapsedRealtime() - startTime;

        mUiHandler.post(() -> {
            for (ImPushListener<ImMessage> pushListener : mPushListenerSet) {
                if (ImLog.debug()) {
                    ImLog.dMsg("MessagePush", "onMessageArrive. cId=" + paasMessage.getConversationId()
                            + ",content=" + paasMessage.getMessageElement().content()
                            + ",clientId=" + paasMessage.getClientId()
                            + ",msgId=" + paasMessage.getId()
                            + ",sendStatus=" + paasMessage.getSendStatus().name()
                    );
                }
                pushListener.onPush(paasMessage);
            }
        });

        long imServerTimeClock = ImTimeUtils.getImServerTimeClock();
        TrackMap trackMap = new TrackMap("conversationId", paasMessage.getConversationId()).addMap("msgCount", "1");
        trackMap.addMap("selfAliId", mSelfAliId);
        trackMap.addMap("messageId", paasMessage.getId());
        trackMap.addMap("serverTimeStamp", imServerTimeClock);
        trackMap.addMap("currentTime", System.currentTimeMillis());
        trackMap.addMap("imChannel", "dt");
        trackMap.addMap("msgTime", paasMessage.getSendTimeInMillisecond());
        trackMap.addMap("loginStatus", isLogin());
        trackMap.addMap("isBg", !ImUtils.foreground());
        trackMap.addMap("lastBgTime", ImTimeUtils.getLatestBackgroundTime());
        trackMap.addMap("lastForegroundTime", ImTimeUtils.getLatestForegroundTime());
        trackMap.addMap("lastScreenOnTime", ImTimeUtils.getLatestScreenOnTime());
        trackMap.addMap("lastScreenOffTime", ImTimeUtils.getLatestScreenOffTime());
        trackMap.addMap("syncMode", isAsync ? "ding" : "icbu");

        // 过滤掉对话里自己发的消息统计时延
        if (!(ImUtils.messageSentByMySelf(paasMessage, mSelfAliId))) {
            String sender = msg.getSender() != null ? msg.getSender().getUid() : "";
            int lastActionAfterSend = MessageTimeAnalyzer.getInstance().
                    getLastActionAfterMsgSendTime(mSelfAliId, paasMessage.getSendTimeInMillisecond());
            if (ImLog.debug()) {
                ImLog.e(TAG, "MessageTimeAnalyzer onMsgAdded: " + lastActionAfterSend);
            }

            // Example: a costTime of 8000 ms sets both success flags below to true, 30000 ms sets
            // only the 60-second flag, and 70000 ms sets neither.
            long costTime = reviseReceiveMsgCostTime(lastActionAfterSend, paasMessage);
            trackMap.addMap("isSelf", false)
                    .addMap("senderAliId", sender)
                    .addMap("receiverAliId", mSelfAliId)
                    .addMap("msgConvertTime", convertMsgCost)
                    .addMap("costTime", costTime)
                    .addMap("successRate10", costTime <= 10 * 1000)
                    .addMap("successRate60", costTime <= 1000 * 60)
                    .addMap("lastActionAfterMsgSend", lastActionAfterSend);

            // Removing the entry attaches each message's trace fields once and frees its map
            // entry.
            Map<String, String> msgTraceInfo = mMsgTraceMap.remove(paasMessage.getId());
            if (msgTraceInfo != null && msgTraceInfo.size() > 0) {
                trackMap.addMapAll(msgTraceInfo);
            }

            long msgCostTime = costTime;
            // When the analyzer returns 0, the delay is measured from the last AUTHED time
            // instead.
            if (lastActionAfterSend == 0) {
                msgCostTime = ImTimeUtils.getImServerTimeClock() - mLastLoginSuccessTime;
            }

            trackMap.addMap("msgCostTime", msgCostTime);
        } else {

            String aliId = "NULL";
            ArrayList<DPSUserId> receivers = msg.getReceivers();
            if ((receivers != null) && (receivers.size() > 0)) {
                aliId = receivers.get(0).getUid();
            }
            trackMap.addMap("isSelf", true)
                    .addMap("senderAliId", mSelfAliId)
                    .addMap("receiverAliId", aliId);
        }

        ImUtils.monitorUT("atm_new_messages_received", trackMap);
    }

    @VisibleForTesting
    public long reviseReceiveMsgCostTime(int lastAction, @NonNull ImMessage paasMessage) {
        long costTime = MessageTimeAnalyzer.getInstance()
                .getMsgReceiveCostTime(mSelfAliId, paasMessage.getSendTimeInMillisecond());

        // 最后一个操作为-1 且消息早于本次登录开始时，以登录开始时间修正耗时
        if (lastAction == -1 && paasMessage.getSendTimeInMillisecond() < mLastLoginStartTime) {
            costTime = ImTimeUtils.getImServerTimeClock() - mLastLoginStartTime;
        }

        return costTime;
    }

    /**
     * 注册消息变化监听
     */
    private synchronized void registerDTMessageChangeListener() {
        // The listener object is created once and kept after unregistering. The same instance is
        // passed to addMsgChangeListener each time this runs.
        ImLog.dMsg(TAG, "registerDTMessageChangeListener: 0");
        AIMMsgService msgService = mImCore.getMsgService();
        if (msgService == null) {
            return;
        }
        if (mDTMessageChangeListener == null) {
            mDTMessageChangeListener = new DTMessageChangeListener();
        }
        ImLog.dMsg(TAG, "registerDTMessageChangeListener: 1");
        msgService.addMsgChangeListener(mDTMessageChangeListener);
    }

    private synchronized void unRegisterDTMessageChangeListener() {
        // Removes the listener but keeps the field, so a later register reuses the same object.
        AIMMsgService msgService = mImCore.getMsgService();
        if (msgService == null) {
            return;
        }
        if (mDTMessageChangeListener != null) {
            ImLog.dMsg(TAG, "unRegisterDTMessageChangeListener: ");
            msgService.removeMsgChangeListener(mDTMessageChangeListener);
        }
    }

    /**
     * 注册新消息监听
     */
    private synchronized void registerDTPushMessageListener() {
        // The listener is added only when it is newly created. The unregister method clears the
        // field, so the next session adds a fresh one.
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "registerPaasPushMessageListener 0");
        }
        AIMMsgService msgService = mImCore.getMsgService();
        if (msgService == null) {
            return;
        }
        if (mDTPushMessageListener == null) {
            mDTPushMessageListener = new DTPushMessageListener(this);
            msgService.addMsgListener(mDTPushMessageListener);
        }
        ImLog.dMsg(TAG, "registerDTPushMessageListener: 1");
    }

    private synchronized void unregisterDTPushMessageListener() {
        // Returns early when nothing is registered or no message service exists; in that case the
        // field stays set.
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "unregisterPaasPushMessageListener");
        }
        if (mDTPushMessageListener == null) {
            return;
        }
        AIMMsgService msgService = mImCore.getMsgService();
        if (msgService == null) {
            return;
        }
        msgService.removeMsgListener(mDTPushMessageListener);
        mDTPushMessageListener = null;
    }

    @VisibleForTesting
    public void registerForegroundChangeListener() {
        if (mForegroundCallback == null) {
            mForegroundCallback = new ForegroundChangeListener(this);
            SysUtil.registerLifecycleListener(mForegroundCallback);
        }
    }

    @VisibleForTesting
    public void unRegisterForegroundChangeListener() {
        if (mForegroundCallback != null) {
            SysUtil.unregisterLifecycleListener(mForegroundCallback);
            mForegroundCallback = null;
        }
    }

    private void registerNetworkStateReceiver() {
        // Any status other than NO counts as connected, and the stability tracker hears every
        // change. Only while not logged in does a loss set code 103 and a change update
        // mLastNetworkAvailable. Example: logged out, the status goes NO (code 103, last false)
        // and then back while in foreground, which triggers compensation once.
        if (mNetworkStatusChangeListener == null) {
            mNetworkStatusChangeListener = status -> {
                boolean connected = status != NetworkStatusHelper.NetworkStatus.NO;
                mConnectStableTrack.onNetworkChange(connected);
                if (!isLogin()) {
                    if (!connected) {
                        mConnectErrorCode = 103;
                    }

                    if (mLastNetworkAvailable != connected) {
                        mLastNetworkAvailable = connected;
                        if (connected && SysUtil.isForeground()) {
                            ImConvCompensation.getInstance().compensation(mSelfAliId);
                        }
                    }
                }
            };
            NetworkStatusHelper.a(mNetworkStatusChangeListener);
        }
    }

    private void unregisterNetworkStateReceiver() {
        if (mNetworkStatusChangeListener != null) {
            NetworkStatusHelper.w(mNetworkStatusChangeListener);
            mNetworkStatusChangeListener = null;
        }
    }

    public void trackIMLoginTimeGapResult(ImLoginInfo loginInfo, boolean loginStatus, ConnectionStatus preStatus, TrackFrom from) {
        // After a kick-out or logout (code 105 or 106) with no login, only the after-logout case
        // is reported. A null loginInfo is reported and replaced by a new ImLoginInfo for the
        // current account. Every path through here passes timeGap 60000, including the AUTHED
        // path.
        if (!loginStatus && (mConnectErrorCode == 105 || mConnectErrorCode == 106)) {
            trackImLoginAfterLogout(loginInfo != null ? loginInfo.getFrom() : "UNKNOWN");
            return;
        }
        if (loginInfo == null) {
            ImUtils.monitorUT("IMLoginAfterTimeResult", new TrackMap("case", "ImLoginInfoNull").addMap("loginStatus", loginStatus)
                    .addMap("paasStatus", preStatus.name()).addMap("errorCode", mConnectErrorCode)
                    .addMap(from));
            loginInfo = new ImLoginInfo(MemberInterface.getInstance().getCurrentAccountAliId(), "dt");
        }
        trackIMLoginTimeGapResult(loginInfo, loginStatus, preStatus, 60000);
    }

    private static void trackImLoginAfterLogout(String from) {
        TLog.loge("[ATM", "MPMSGS", "paasLoginAfterLogout. from=" + from);
        TrackMap trackMap = new TrackMap("case", "paasLoginAfterLogout");
        trackMap.addMap("from", from);
        trackMap.addMap("imChannel", "dt");
        ImUtils.monitorUT("ImLoginMonitor", trackMap);
    }

    private static void trackImLoginDuplicate(String from) {
        TLog.loge("[ATM", "MPMSGS", "paasLoginDuplicate. from=" + from);
        TrackMap trackMap = new TrackMap("case", "paasDuplicate");
        trackMap.addMap("from", from);
        trackMap.addMap("imChannel", "dt");
        ImUtils.monitorUT("ImLoginMonitor", trackMap);
    }

    private void trackIMLoginTimeGapResult(ImLoginInfo loginInfo, boolean loginStatus,
                                           ConnectionStatus preStatus, int timeGap) {
        if (loginInfo.isTracked()) {
            return;
        }
        loginInfo.tracked();

        long firstRecTime = loginInfo.getTimeFirstRec() - loginInfo.getTimeBegin();
        long costTime = SystemClock.elapsedRealtime() - loginInfo.getTimeBegin();
        Application context = SourcingBase.getInstance().getApplicationContext();
        TrackMap trackMap = new TrackMap("imChannel", loginInfo.getImChannel());
        ImChannelHelper channelHelper = ImChannelHelper.getInstance();

        // A failed attempt with no network connection is reported with loginStatus true and
        // connectNetwork "0".
        if (!loginStatus) {
            if (!NetworkUtil.isNetworkConnected(context)) {
                trackMap.addMap("connectNetwork", "0");
                loginStatus = true;
            }

            if (!NetworkStatusHelper.q()) {
                trackMap.addMap("isNetworkAvailable", false);
            }
        }

        trackMap.addMap(loginInfo.getTrackFrom());
        boolean launchByIcon = launchByIcon();

        //time
        if (firstRecTime >= 0) {
            trackMap.addMap("firstRecTime", firstRecTime);
            trackMap.addMap("costTime", costTime);
        }

        //connectInfo
        trackMap.putAll(ConnectStatistics.getConnectStatistics());
        trackMap.addMap("imNetStatus", preStatus.name());
        trackMap.addMap("errorCode", mConnectErrorCode);
        trackMap.addMap("callTokenGet", channelHelper.tokenGetCustomDomain());
        trackMap.addMap("isVPNOn", loginInfo.hasProxy());

        //dump env
        trackMap.addMap("localCountryCode", AppInfoUtils.getSystemCountry(context));
        trackMap.addMap("paasLoginingAb", channelHelper.isPaasLoginingAb());

        // The event goes out only in foreground. The log line below is written in both cases.
        if (ImUtils.foreground()) {
            ImUtils.monitorUT("openIMLoginAfterTime",
                    trackMap.addMap("selfAliId", loginInfo.getAliId())
                            .addMap("curAliId", MemberInterface.getInstance().getCurrentAccountAliId())
                            .addMap("from", loginInfo.getFrom())
                            .addMap("loginFrom", loginInfo.getLoginFrom())
                            .addMap("timeGap", timeGap)
                            .addMap("loginStatus", loginStatus)
                            .addMap("launchIcon", launchByIcon)
                            .addMap("foreground", ImUtils.foreground())
                            .addMap("isAutoLogin", "HermesAuthLifeCycle_AccountLoadFinished".equals(loginInfo.getFrom()))
                            .addMap("longLinkAddressOption", ImAbUtils.getIMLongLinkAddressOption())
                            .addMap("preInitImSDK", ImAbUtils.preInitImSDK().intValue())
                            .addMap("getServiceAfterDPSCreated", ImAbUtils.getImServiceAfterDPSCreated())
                            .addMap("fixDingPaasMsgMergeError", ImAbUtils.fixDingPaasMsgMergeError()));
        }

        TLog.loge("[ATM", "MPMSGS", "openIMLoginAfterTime end. trackMap=" + trackMap);
        if (ImLog.debug() && timeGap == 60000) {
            ImLog.eLogin(TAG, "loginAfterTime. trackMap=" + trackMap);
        }
    }

    /**
     * Assigned the first time addSyncBizEventListener runs in a session.
     */
    DPSSyncService mSyncService;
    /**
     * Taken from the engine in the constructor. It supplies the trace and message services and the
     * DPS-created flag.
     */
    private final DTImCore mImCore;

}
