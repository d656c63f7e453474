/*
 * Collects timing, count and flag data for one chat screen session in a process-wide singleton and
 * reports it as one "ChatLoadProcess" monitor event. Callers feed timestamps and counts through
 * setters, several of which keep only the first non-zero value until the next reset.
 * reset(chatHash) clears every field and starts a new business trace, and track(chatHash, aliId)
 * turns the stored times into durations measured from enterTime, but only for the chatHash given
 * to the last reset. Two runnables on the main-thread Handler set stability flags once 2 s pass
 * with no further layout change, and these flags freeze the height counters. If a load or create
 * step failed while the user was not logged in, a separate event is sent instead.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.hermesbase.base.HermesInterface;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.track.base.model.TrackMap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.conversation.ChatPerformanceManager;
import com.alibaba.hermes.im.conversation.ConversationPreLoadManager;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.model.track.ImBusinessFullTrack;
import com.alibaba.im.common.model.track.ImFullTrack;
import com.alibaba.im.common.utils.ImEngineStrategy;
import com.alibaba.im.common.utils.OrangeCache;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;

/**
 * One instance is shared by all chat screens, so chatHash tells which screen's session the stored
 * data belongs to, and a late track() from an earlier screen is ignored.
 */
public class ChattingPerformanceTrack {

    private static final String TAG = ChattingPerformanceTrack.class.getSimpleName();

    /**
     * Milliseconds used both as the quiet period of the stability debounce and as the window after
     * entry for the message count snapshots.
     */
    private static final long SHAKE_INTERVAL = 2000L;

    /**
     * Built lazily by getBusinessTrack or replaced by reset; its id joins chatHash and wall-clock
     * millis, e.g. hash 42 and millis 1000 give "42-1000".
     */
    private ImBusinessFullTrack mBusinessTrack;

    /**
     * Holder idiom: INSTANCE is created when this class is first initialised, which happens on the
     * first getInstance call, and JVM class initialisation makes that happen once.
     */
    public static class SingletonInstance {
        private static final ChattingPerformanceTrack INSTANCE = new ChattingPerformanceTrack();

        private SingletonInstance() {}
    }

    public static ChattingPerformanceTrack getInstance() {
        return SingletonInstance.INSTANCE;
    }

    private ChattingPerformanceTrack() {}

    /**
     * Base for most durations, compared against SystemClock.elapsedRealtime elsewhere, so it must
     * be on that clock; zero means no entry was recorded, and track() then sends nothing.
     */
    private long enterTime = 0L;
    private long firstLeaveTime = 0L;
    private long loadEndTime = 0L;

    private long lastHeightChangeTime = 0L;
    private long lastChangeTime = 0L;
    private long startLoadConvTime = 0L;
    private long endLoadConvTime = 0L;

    /**
     * Result codes: track() treats a negative loadMsgResult as a failure; loadConvResult is only
     * reported.
     */
    private int loadConvResult = 0 ;

    private long startLoadMsgTime = 0L;
    private long endLoadMsgTime = 0L;

    private int loadMsgResult = 0;

    /**
     * Both counters grow only while isHeightStable is false, so they count layout changes up to
     * the first 2 s quiet period.
     */
    private int heightChangeCount = 0;
    private int translateHeightChangeCount = 0;
    private long msgConvertConsume = 0L;

    private int msgCount = 0;
    /**
     * The "2s" fields keep the last value reported within SHAKE_INTERVAL of enterTime; the plain
     * fields keep the first non-zero value reported.
     */
    private int msgCount2s = 0;
    private int totalMsgCount = 0;
    private int totalMsgCount2s = 0;

    private long bypassStartTime = 0L;
    private long bypassEndTime = 0L;
    /**
     * Default 2 is what gets reported when no bypass result is ever set.
     */
    private int bypassResult = 2;

    private long msgShowTime = 0L;
    private long createConvStartTime = 0L;
    private long createConvEndTime = 0L;
    /**
     * Default 2 passes the createConvResult < 1 failure check in track(), so an unset result is
     * not treated as a failure.
     */
    private int createConvResult = 2;

    /**
     * Keyed by the orientation string passed to setWhite; track() reads the keys "1000", "2000"
     * and "3000", and the first value per key wins.
     */
    private final HashMap<String, Boolean> isWhiteMap = new HashMap<>();

    private boolean isMsgLoaded = false;

    private String fromPage = "";
    private String fromBizType = "";
    private String schema = "";
    private String cid = "";

    /**
     * Bound to the main looper, so the stability tasks always run on the main thread, whichever
     * thread posted them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ShakeStableTask shakeStableTask = new ShakeStableTask();
    private final HeightStableTask heightStableTask = new HeightStableTask();

    /**
     * Set by the posted tasks or directly by track(), and cleared only by reset.
     */
    private boolean isHeightStable = false;
    private boolean isStable = false;

    private boolean mHasShowQuickActions = false;
    private boolean mHasUpdateFloatCard = false;

    private int chatHash = 0;

    /**
     * Negative when the first show was never recorded, e.g. enterTime 5000 with msgShowTime 0
     * gives -5000.
     */
    private long msgFirstShowDuring() {
        return msgShowTime - enterTime;
    }

    private boolean mEnterIsLogin = false;
    private boolean mFirstMsgShowIsLogin = false;

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setFromPageAndBizType(String fromPage, String bizType) {
        this.fromPage = fromPage;
        this.fromBizType = bizType;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void heightChangeCountAdd() {
        if (!isHeightStable) {
            this.heightChangeCount ++;
        }
    }

    public void translateHeightChangeCountAdd() {
        if (!isHeightStable) {
            this.translateHeightChangeCount ++;
        }
    }

    /**
     * Debounce: each call reposts the task, so isHeightStable turns true 2 s after the last
     * change; changes at 0, 1500 and 3000 ms make it stable at 5000 ms.
     */
    public void setLastHeightChangeTime(long lastHeightChangeTime) {
        if (!isHeightStable) {
            this.lastHeightChangeTime = lastHeightChangeTime;
            mHandler.removeCallbacks(heightStableTask);
            mHandler.postDelayed(heightStableTask, SHAKE_INTERVAL);
        }
    }

    /**
     * Same debounce as setLastHeightChangeTime, but drives lastChangeTime and isStable.
     */
    public void setLastChangeTime(long lastChangeTime){
        if (!isStable) {
            this.lastChangeTime = lastChangeTime;
            mHandler.removeCallbacks(shakeStableTask);
            mHandler.postDelayed(shakeStableTask, SHAKE_INTERVAL);
        }
    }

    /**
     * Keeps the first non-zero value; a zero argument leaves the field open for a later call.
     */
    public void setMsgConvertConsume(long msgConvertConsume) {
        if (this.msgConvertConsume == 0L) {
            this.msgConvertConsume = msgConvertConsume;
        }
    }

    /**
     * With enterTime 10000, a call with 0 at 10500 and then 7 at 11500 gives msgCount2s 7 and
     * msgCount 7, because 0 does not fill msgCount. If enterTime is still 0, the elapsed time is
     * large and the 2 s snapshot is skipped.
     */
    public void setMsgCount(int msgCount) {
        if (SystemClock.elapsedRealtime() - enterTime <= SHAKE_INTERVAL) {
            this.msgCount2s = msgCount;
        }

        if (this.msgCount == 0) {
            this.msgCount = msgCount;
        }
    }

    /**
     * Same two-snapshot rule as setMsgCount, applied to the total count.
     */
    public void setTotalMsgCount(int totalMsgCount) {

        if (SystemClock.elapsedRealtime() - enterTime <= SHAKE_INTERVAL) {
            this.totalMsgCount2s = totalMsgCount;
        }

        if (this.totalMsgCount == 0) {
            this.totalMsgCount = totalMsgCount;
        }
    }

    /**
     * Only the first call counts; it also records the login state of aliId at that moment, which
     * track() pairs with the login state at entry.
     */
    public void setMsgShowTime(String aliId,long msgShowTime) {
        if (this.msgShowTime == 0L) {
            this.msgShowTime = msgShowTime;
            mFirstMsgShowIsLogin = ImEngine.withAliId(aliId).getLoginService().isLogin();
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "setMsgShowTime=" + msgShowTime + ",cost=" + msgFirstShowDuring());
            }
        }
    }

    public void setStartLoadMsgTime(long startLoadMsgTime) {
        if (this.startLoadMsgTime == 0L) {
            this.startLoadMsgTime = startLoadMsgTime;
        }
    }

    public void setEndLoadMsgTime(long endLoadMsgTime) {
        if(this.endLoadMsgTime == 0L) {
            this.endLoadMsgTime = endLoadMsgTime;
        }
    }

    /**
     * The bypass and create-conversation setters below overwrite on every call, so the last value
     * before track() is the one reported.
     */
    public void setBypassStart(long startTime) {
        this.bypassStartTime = startTime;
    }

    public void setBypassEndTime(long endTime) {
        this.bypassEndTime = endTime;
    }

    public void setBypassResult(int bypassResult) {
        this.bypassResult = bypassResult;
    }

    public void setCreateConvStartTime(long startTime){
        this.createConvStartTime = startTime;
    }

    public void setCreateConvEndTime(long endTime) {
        this.createConvEndTime = endTime;
    }

    public void setCreateConvResult(int createConvResult ) {
        this.createConvResult = createConvResult;
    }

    public void setLoadConvResult(int loadConvResult) {
        this.loadConvResult = loadConvResult;
    }

    public void setLoadMsgResult(int loadMsgResult) {
        this.loadMsgResult = loadMsgResult;
    }

    public boolean getHasShowQuickActions() {
        return  mHasShowQuickActions;
    }

    public boolean getHasUpdateFloatCard() {
        return mHasUpdateFloatCard;
    }

    public void setHasUpdateFloatCard(boolean mHasUpdateFloatCard) {
        this.mHasUpdateFloatCard = mHasUpdateFloatCard;
    }

    public void setHasShowQuickActions(boolean mHasShowQuickActions) {
        this.mHasShowQuickActions = mHasShowQuickActions;
    }

    /**
     * Replaces any existing trace, so trace items collected so far are dropped from this holder.
     */
    public void generateBusinessTrack(int chatHash) {
        mBusinessTrack = new ImBusinessFullTrack("chat", chatHash + "-" + System.currentTimeMillis());
    }

    @NonNull
    public ImFullTrack getBlockChatTrack() {
        return getBusinessTrack().getTraceItem(ChattingPerformanceTrack.OperateType.BLOCK_CHAT);
    }

    /**
     * Creates the trace on demand using the chatHash stored by the last reset, or 0 before any
     * reset, so callers never get null.
     */
    @NonNull
    public ImBusinessFullTrack getBusinessTrack() {
        if (mBusinessTrack == null) {
            generateBusinessTrack(chatHash);
        }
        return mBusinessTrack;
    }

    @NonNull
    public ImFullTrack getMsgLoadTrack() {
        return getBusinessTrack().getTraceItem(ChattingPerformanceTrack.OperateType.LOAD_MESSAGES);
    }

    @NonNull
    public ImFullTrack getSendMsgTrack() {
        return getBusinessTrack().getTraceItem(ChattingPerformanceTrack.OperateType.SEND_MESSAGE);
    }

    @NonNull
    public ImFullTrack getTmPassTrack() {
        return getBusinessTrack().getTraceItem(OperateType.TM_PASS);
    }

    /**
     * The operate name picks the trace item; the OperateType constants are the names used by the
     * helpers above.
     */
    @NonNull
    public ImFullTrack getTraceItem(String operate) {
        return getBusinessTrack().getTraceItem(operate);
    }

    /**
     * The conversation load start and end keep their first value only, so reloads in the same
     * session do not change the reported duration.
     */
    public void setStartLoadConvTime(long startTime){
        if (this.startLoadConvTime == 0L) {
            this.startLoadConvTime = startTime;
        }
    }

    public void setEndLoadConvTime(long endTime){
        if (this.endLoadConvTime == 0L) {
            this.endLoadConvTime = endTime;
        }
    }

    /**
     * Starts both 2 s stability timers even if no layout change follows, so a screen without
     * changes is marked stable 2 s after entry. It does not clear the flags itself; reset does
     * that.
     */
    public void setEnterTime(String aliId,long enterTime) {
        this.enterTime = enterTime;
        mEnterIsLogin = ImEngine.withAliId(aliId).getLoginService().isLogin();
        mHandler.postDelayed(heightStableTask,SHAKE_INTERVAL);
        mHandler.postDelayed(shakeStableTask,SHAKE_INTERVAL);
    }

    /**
     * Uses elapsedRealtime now; later calls are ignored until reset, and track() calls it to fill
     * in the leave time if it is still unset.
     */
    public void setFirstLeaveTime(){
        if (firstLeaveTime == 0L) firstLeaveTime = SystemClock.elapsedRealtime();
    }

    /**
     * isMsgLoaded is set on every call, but loadEndTime keeps the first value; once loaded,
     * setWhite ignores input and track() applies its negative-duration checks.
     */
    public void setMsgLoaded(long loadEndTime ){
        isMsgLoaded = true;
        if (this.loadEndTime == 0L) {
            this.loadEndTime = loadEndTime;
        }
    }

    /**
     * Static nested class that reaches the singleton through getInstance instead of an outer
     * reference; the private constructor means only the field instances exist.
     */
    public static class HeightStableTask implements Runnable {

        private HeightStableTask(){}

        @Override
        public void run() {
            getInstance().isHeightStable = true;
        }
    }

    public static class ShakeStableTask implements Runnable {

        private ShakeStableTask() {}

        @Override
        public void run() {
            getInstance().isStable = true;
        }
    }

    /**
     * Ignored after messages load; for each orientation only the first value is stored, so later
     * calls cannot flip it.
     */
    public void setWhite(boolean isWhite,String orientation) {
        if (isMsgLoaded) return;

        if (!isWhiteMap.containsKey(orientation)) {
            isWhiteMap.put(orientation,isWhite);
        }
    }

    /**
     * The key is "3000" when the V2 switch is on, else "2000"; a missing key counts as false.
     */
    private boolean getWhite() {
        String orangeKey = ImAbUtils.getChatLoadWhiteV2() ? "3000" : "2000" ;
        Boolean isWhite = isWhiteMap.get(orangeKey);
        return isWhite != null && isWhite;
    }

    @VisibleForTesting
    public boolean getWhiteSecond() {
        Boolean isWhite = isWhiteMap.get("1000");
        return isWhite != null && isWhite;
    }

    /**
     * False below Android M, and false for the "inquiryProductSwitch" biz type, which is logged
     * separately as ChatLoadProcessNoTrack.
     */
    public boolean needTrack() {
        if (ImEngineStrategy.lessThanAndroidM()) {
            return false;
        }
        if ("inquiryProductSwitch".equals(fromBizType)) {
            ImUtils.monitorUT("ChatLoadProcessNoTrack", new TrackMap("fromBizType",fromBizType)
                    .addMap("fromPage", fromPage)
                    .addMap("schema",schema)
                    .addMap("msgFirstShowDuring", msgFirstShowDuring()));
            return false;
        }
        return true;
    }

    /**
     * True if the user was logged out either at entry or at first message show.
     */
    private boolean isLoadMsgEnterOrShowNotLogin() {
        return !mEnterIsLogin || !mFirstMsgShowIsLogin;
    }

    /**
     * Must run at the start of each chat session; it removes pending stability tasks so a timer
     * from the previous session cannot mark the new one stable.
     */
    public void reset(int chatHash) {
        generateBusinessTrack(chatHash);
        this.chatHash = chatHash;
        if (ImLog.debug()) ImLog.dMsg(TAG,"reset");
        mHasUpdateFloatCard = false;
        mHasShowQuickActions = false;
        isMsgLoaded = false;
        enterTime = 0L;
        firstLeaveTime = 0L;
        loadEndTime = 0L;
        lastChangeTime = 0L;
        lastHeightChangeTime = 0L;
        startLoadConvTime = 0L;
        endLoadConvTime = 0L;
        startLoadMsgTime = 0L;
        endLoadMsgTime = 0L;
        msgConvertConsume = 0L;
        heightChangeCount = 0;
        translateHeightChangeCount = 0;
        isWhiteMap.clear();
        fromPage = "";
        fromBizType = "";
        schema  = "";
        cid = "";
        isHeightStable = false;
        isStable = false;
        mHandler.removeCallbacks(heightStableTask);
        mHandler.removeCallbacks(shakeStableTask);
        msgCount = 0;
        totalMsgCount = 0;
        msgCount2s = 0;
        totalMsgCount2s = 0;
        bypassStartTime = 0L;
        bypassEndTime = 0L;
        bypassResult = 2;
        loadConvResult = 0;
        loadMsgResult = 0;
        createConvResult = 2;
        createConvStartTime = 0L;
        createConvEndTime = 0L;
        msgShowTime = 0L;
        mEnterIsLogin = false;
        mFirstMsgShowIsLogin = false;
    }

    /**
     * Cached after the first read; null means not read yet, and the value then stays fixed for the
     * life of the process.
     */
    private static Boolean sCheckAccountStatus;
    // 是否开启检查账号状态
    public static boolean checkAccountStatusAb(){
        if (sCheckAccountStatus != null) {
            return sCheckAccountStatus;
        }
        sCheckAccountStatus = ImAbUtils.enableByOrangeConfigUnrelated("sendImageConfigs", "checkAccountStatus1", false);
        return sCheckAccountStatus;
    }

    public void track(int chatHash, String aliId) {
        // Clears the trace cache before the hash check, so even a stale call clears it.
        if (mBusinessTrack != null) {
            mBusinessTrack.clearCache();
        }
        // A track() from a screen other than the last reset one is dropped here.
        if (this.chatHash != chatHash) return;
        // Freezes the counters and cancels the timers, so layout events after reporting cannot
        // change the session data.
        isHeightStable = true;
        isStable = true;
        mHandler.removeCallbacks(heightStableTask);
        mHandler.removeCallbacks(shakeStableTask);
        if (!needTrack()) {
            return;
        }
        if (enterTime == 0L) return;

        // Zero when no height change was counted; otherwise last change minus entry, e.g. enter
        // 1000 and last change 1800 give 800.
        long heightStableDuring = this.heightChangeCount + this.translateHeightChangeCount == 0 ? 0L : this.lastHeightChangeTime - this.enterTime;
        long duringTime = this.lastChangeTime - this.enterTime;

        long loadConvDuring = endLoadConvTime - startLoadConvTime;

        // A negative value means an end time was not recorded, e.g. start 3000 with end 0 gives
        // -3000. The session is skipped only when messages loaded; otherwise the negative value is
        // reported.
        if (loadConvDuring < 0L && isMsgLoaded )
            return;

        long loadMsgDuring = endLoadMsgTime - startLoadMsgTime;

        if (loadMsgDuring < 0L && isMsgLoaded)
            return;

        long msgFistShowDuring = msgFirstShowDuring();

        if (msgFistShowDuring < 0L && isMsgLoaded) return;

        long loadEndDuring = loadEndTime - enterTime;

        if (loadEndDuring < 0L && isMsgLoaded) return;

        boolean hasSelfAliId = !TextUtils.isEmpty(aliId);
        // A failed message load while logged out goes to its own event, and ChatLoadProcess is not
        // sent.
        if (loadMsgResult < 0 && isLoadMsgEnterOrShowNotLogin() ) {
            ImUtils.monitorUT("ImChatLoadMsgResultFailedNoLogin",new TrackMap("hasSelfAliId", String.valueOf(hasSelfAliId))
            .addMap("msgFirstShowDuring", msgFistShowDuring)
            .addMap("enterIsLogin", mEnterIsLogin)
            .addMap("firstMsgShowIsLogin", mFirstMsgShowIsLogin));
            return;
        }

        // A createConvResult below 1 counts as a failure here; like the load case, it is diverted
        // only when a login snapshot was false.
        if (createConvResult < 1 && isLoadMsgEnterOrShowNotLogin()) {
            ImUtils.monitorUT("ImChatCreateConvFailedNoLogin",new TrackMap("hasSelfAliId", String.valueOf(hasSelfAliId))
                    .addMap("msgFirstShowDuring", msgFistShowDuring)
                    .addMap("enterIsLogin", mEnterIsLogin)
                    .addMap("firstMsgShowIsLogin", mFirstMsgShowIsLogin));
            return;
        }

        // If the user has not left yet, the leave time becomes now, so firstStayDuring covers the
        // time up to this report.
        setFirstLeaveTime();

        boolean useWhiteV2 = ImAbUtils.getChatLoadWhiteV2();
        TrackMap trackMap = new TrackMap();
        trackMap.addMap("heightStableDuring",heightStableDuring)
                .addMap("loadConvDuring",loadConvDuring)
                .addMap("loadConvResult",loadConvResult)
                .addMap("loadMsgDuring",loadMsgDuring)
                .addMap("loadMsgResult",loadMsgResult)
                .addMap("during", duringTime)
                .addMap("msgConvertConsume",this.msgConvertConsume)
                .addMap("heightChangeCount", this.heightChangeCount)
                .addMap("translateHeightChangeCount", this.translateHeightChangeCount)
                .addMap("isWhite", getWhite())
                .addMap("isWhite1", getWhiteSecond())
                .addMap("useWhiteV2", useWhiteV2)
                .addMap("sourcePage", fromPage)
                .addMap("fromBizType", fromBizType)
                .addMap("fromPageBizType", fromPage +"__" + fromBizType)
                .addMap("schema",schema)
                .addMap("isPreLoad",  ConversationPreLoadManager.getInstance().isPreload(cid))
                .addMap("isOpenPreload", ChatPerformanceManager.getInstance().isOpenChatPreLoad())
                .addMap("preLoadDelay",ChatPerformanceManager.getInstance().getPreLoadMessageDelay())
                .addMap("preLoadConvCount",ChatPerformanceManager.getInstance().getPreLoadConversationCount())
                .addMap("preLoadMsgCount",ChatPerformanceManager.getInstance().getPreLoadMsgCount())
                .addMap("cid",this.cid)
                .addMap("isMsgLoaded",this.isMsgLoaded)
                .addMap("msgCount2s", this.msgCount2s)
                .addMap("totalMsgCount2s",this.totalMsgCount2s)
                .addMap("msgCount",this.msgCount)
                .addMap("totalMsgCount", this.totalMsgCount)
                .addMap("bypassDuring", this.bypassEndTime - this.bypassStartTime)
                .addMap("bypassResult", this.bypassResult)
                .addMap("msgFirstShowDuring", msgFistShowDuring)
                .addMap("createConvDuring", createConvEndTime - createConvStartTime)
                .addMap("createConvResult", this.createConvResult)
                .addMap("loadEndDuring", this.loadEndTime - this.enterTime)
                .addMap("firstStayDuring", this.firstLeaveTime - this.enterTime)
                .addMap("enableSyncWhenImDisconnected", ImAbUtils.enableSyncWhenImDisconnected())
                .addMap("enterIsLogin", mEnterIsLogin)
                .addMap("isLogin", mFirstMsgShowIsLogin)
                .addMap("hasSelfAliId", hasSelfAliId)
                .addMap("chatLoadLocalWhenFirst", ImAbUtils.chatLoadLocalWhenFirst())
                .addMap("loginGetCIdAfterTm", ImAbUtils.getLoginGetCIdAfterTm())
                .addMap("chatChainExeBeforeOnCreate", ImAbUtils.getChatChainExeBeforeOnCreate(fromPage))
                .addMap("checkAccountStatusAb", ChattingPerformanceTrack.checkAccountStatusAb())
                .addMap("requestTmBeforeChat",ImAbUtils.getRequestTmBeforeChat())
                .addMap("requestTmBeforeChatValidTime",HermesInterface.getInstance().getRequestTmBeforeChatValidTime())
                .addMap("chatChainExeBeforeFromList", ImAbUtils.getChatChainExeBeforeFromList())
                .addMap("cardParseRefactor",ImAbUtils.cardRefactorEnable())
                .addMap("sdkNetworkType",NetworkUtil.getNetworkType(SourcingBase.getInstance().getApplicationContext()))
                .addMap("updateChatCardDelay",ImBizAbUtils.getUpdateChatCardDelay())
                .addMap("forbidOpenChatIfSchemeError",ImBizAbUtils.forbidOpenChatIfSchemeError())
                .addMap("isLoginAsyncEnabled", isLoginAsyncEnabled())
                .addMap("isListConversationsAsyncEnabled", isListConversationsAsyncEnabled())
                .addMap("compressVideoSequential", ImAbUtils.compressVideoSequential())
                .addMap("getVideoPrecache", ImAbUtils.getVideoPrecache());
        // The login session check is added only for slow first shows, over 1000 ms.
        if (msgFistShowDuring > 1000L) {
            trackMap.addMap("checkLoginSessionValid", MemberInterface.getInstance().checkLoginSessionValid());
        }
        if (useWhiteV2) {
            trackMap.addMap("fixTrackChatWhiteV2", ImBizAbUtils.fixTrackChatWhiteV2());
        }
        // The main event is sent only after all the early returns above have passed.
        ImUtils.monitorUT("ChatLoadProcess", trackMap);
        if (ImLog.debug()) {
            ImLog.dMsg(TAG,
                    "ChatLoadProcess msgFistShowDuring=" + msgFistShowDuring
                            + ",fromPage=" + fromPage + ",schema=" + schema);
        }
    }
    
    /**
     * Reads the config on every call, with false as the default when the key is absent.
     */
    private boolean isListConversationsAsyncEnabled() {
        return OrangeCache.load("ImSDKInitConfigs").getBoolean("listConversationsAsyncEnabled", false);
    }
    
    private boolean isLoginAsyncEnabled() {
        return OrangeCache.load("ImSDKInitConfigs").getBoolean("loginAsyncEnabled", false);
    }
    
    /**
     * Operate names used as keys for trace items in the business trace.
     */
    public interface OperateType {
        String INIT_PRE_RUNTIME_ENV = "initPreRuntimeEnv";
        String INIT_RUNTIME_ENV = "initRuntimeEnv";
        String CREATE_CONVERSATION = "createConversation";
        String TM_PASS = "tmPass";
        String BLOCK_CHAT = "blockChat";
        String LOAD_CONVERSATION = "loadConversation";
        String LOAD_MESSAGES = "loadMessages";
        String LOAD_MORE_MESSAGES = "loadMoreMessages";
        String LOAD_NEW_MESSAGES = "loadNewMessages";
        String SEND_MESSAGE = "sendMessage";
        String SHOW_CHAT_ITEMS = "showChatItems";
        String CONVERT_MESSAGES = "convertMessages";
    }
}
