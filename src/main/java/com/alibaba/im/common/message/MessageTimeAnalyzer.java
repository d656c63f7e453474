/*
 * Keeps, for each logged-in account, a bounded history of online and offline events stamped with
 * the IM server clock: login, logout, network up or down, app killed, background idle and back to
 * foreground. It uses that history to estimate how long a received message waited before the
 * device could get it. Lifecycle, network and memory-trim callbacks registered by the singleton
 * constructor feed onEventChanged. That method filters repeats of the same online/offline type,
 * appends to the account's deque and rewrites the whole history to SharedPreferences as
 * "action:time;" pairs. onLoginStart must run before an account's events are recorded, because
 * recording needs the account's deque in the shared map; it also restores saved history and adds
 * an app-killed marker taken from a periodic heartbeat timestamp. Queries first prune events at or
 * before the message send time, then read the earliest remaining event.
 */
package com.alibaba.im.common.message;

import android.alibaba.track.base.model.TrackMap;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import anet.channel.status.NetworkStatusHelper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.utils.ImTimeUtils;
import com.alibaba.im.common.utils.SysUtil;
import com.alibaba.intl.android.network.util.NetworkUtil;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.taobao.orange.OrangeConfig;
import com.taobao.tao.log.TLog;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.PreferenceHelper;

/**
 * 目前只计算 receive cost time
 */
public final class MessageTimeAnalyzer {
    private static final String TAG = "MessageTimeAnalyzer";
    private static final String CACHE_FILE_NAME = "im_msg_receive_cost_time_cache";
    private static final String CACHE_KEY_LAST_TLOG_TIME = "CACHE_KEY_LAST_TLOG_TIME";
    private static final String CACHE_KEY_RECENT_ONLINE_OFFLINE_EVENT = "CACHE_KEY_RECENT_ONLINE_OFFLINE_EVENT1";

    private static final String OFFLINE_TRACK_EVENT_NAME = "atm_offline";

    /**
     * Upper bound on events kept per account; updateRecentEventTime drops the oldest entries from
     * the head of the deque beyond this.
     */
    private static final int MAX_TIMES_CACHE = 100;
    /**
     * Milliseconds the app must stay in background before it counts as idle (offline); also the
     * window after returning to foreground in which trackOffline suppresses reports.
     */
    private static final long GAP_BACKGROUND_TO_IDLE = 10000;
    /**
     * Heartbeat period in ms used by startKilledRecord when the remote "sk_interval" value is not
     * all digits.
     */
    private static final long DEFAULT_INTERVAL_CHECK_KILLED_RECORD = 5000;
    /**
     * A single shared thread runs the heartbeat task.
     */
    private static final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    @VisibleForTesting
    ConcurrentSkipListMap<String, ConcurrentLinkedDeque<EventTime>> mRecentEventTimeMap;
    /**
     * Last seen connectivity, so that only real changes reported by the network status callback
     * turn into events.
     */
    private boolean mLastNetworkAvailable;
    /**
     * Server-clock time the app last went to background, -1 until known; offline events are
     * backdated to it when the app is background-idle.
     */
    long mLastBgTime = -1;
    /**
     * Server-clock time the app last came to foreground, -1 until it first does.
     */
    long mLastForegroundTime = -1;
    /**
     * Handle to the heartbeat task; null means no heartbeat is running, and startKilledRecord
     * relies on this to avoid scheduling twice.
     */
    ScheduledFuture<?> mKilledRecordFuture;

    /**
     * The instance is created by the holder class on first call, and that same step registers the
     * listeners.
     */
    public static MessageTimeAnalyzer getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * The map must exist before the listeners are registered, because their callbacks iterate it.
     */
    private MessageTimeAnalyzer() {
        mRecentEventTimeMap = new ConcurrentSkipListMap<>();
        mLastNetworkAvailable = NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext());
        registerNetworkChangeReceiver();
        registerForegroundChangeListener();
        registerComponentCallbacks();
    }

    private void registerComponentCallbacks() {
        SourcingBase.getInstance().getApplicationContext().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Levels above TRIM_MEMORY_UI_HIDDEN are treated as the app idling in background
                // and recorded as offline at the last background time; if that time is still -1,
                // onEventChanged replaces it with the current clock.
                if (level > TRIM_MEMORY_UI_HIDDEN) {
                    onEventChanged(EventType.ACTION_BACKGROUND_IDLE, mLastBgTime);
                    TLog.loge("MPMSGS", TAG, "onTrimMemory level = " + level);
                }
            }

            @Override
            public void onConfigurationChanged(@NonNull Configuration newConfig) {

            }

            @Override
            public void onLowMemory() {

            }
        });
    }

    private void registerForegroundChangeListener() {
        // Seeds the background time when the analyzer is created while the app is already in
        // background, so isBackgroundIdle has a starting point.
        if (!SysUtil.isForeground()) {
            mLastBgTime = ImTimeUtils.getImServerTimeClock();
        }
        SysUtil.registerLifecycleListener(new SysUtil.AppLifecycleListener() {
            @Override
            public void background() {
                mLastBgTime = ImTimeUtils.getImServerTimeClock();
            }

            @Override
            public void foreground() {
                long foregroundTime = ImTimeUtils.getImServerTimeClock();
                mLastForegroundTime = foregroundTime;
                // Only a stay of at least 10 s counts. For example, background at 1000 and
                // foreground at 12000 gives 11000, so an offline event is reported at 1000 and an
                // online event at the current time; shorter stays report nothing.
                if (mLastBgTime > 0 && foregroundTime - mLastBgTime >= GAP_BACKGROUND_TO_IDLE) {
                    onEventChanged(EventType.ACTION_BACKGROUND_IDLE, mLastBgTime);
                    onEventChanged(EventType.ACTION_FOREGROUND_ACTIVE);
                }
            }
        });
    }

    private void registerNetworkChangeReceiver() {
        mLastNetworkAvailable = NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext());
        NetworkStatusHelper.a(networkStatus -> {
            boolean availableNow = (networkStatus != NetworkStatusHelper.NetworkStatus.NO);
            // Repeated callbacks with the same availability are ignored, so only transitions
            // become events.
            if (mLastNetworkAvailable == availableNow) {
                return;
            }
            mLastNetworkAvailable = availableNow;
            if (availableNow) {
                onEventChanged(EventType.ACTION_NETWORK_AVAILABLE);
            } else {
                // Loss of network goes through onNetworkUnavailable so that its time can be
                // backdated.
                onNetworkUnavailable();
            }
        });
    }

    @VisibleForTesting
    public boolean isBackgroundIdle() {
        // True only in background after at least 10 s. With mLastBgTime still -1 the gap is the
        // clock value plus one, so any background state counts as idle.
        return !SysUtil.isForeground() && (ImTimeUtils.getImServerTimeClock() - mLastBgTime) >= GAP_BACKGROUND_TO_IDLE;
    }

    @VisibleForTesting
    public boolean isOnline() {
        // Online means connected and not background-idle; needFilter uses this to drop online
        // events that arrive while the device is effectively offline.
        return NetworkUtil.isNetworkConnected(SourcingBase.getInstance().getApplicationContext()) && !isBackgroundIdle();
    }

    @VisibleForTesting
    public void loadRecentEventTimeFromLocal(String selfAliId) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            eventTimes = new ConcurrentLinkedDeque<>();
            mRecentEventTimeMap.put(selfAliId, eventTimes);
        }
        eventTimes.clear();
        String eventTimePairs = PreferenceHelper.getString(SourcingBase.getInstance().getApplicationContext(), CACHE_FILE_NAME, CACHE_KEY_RECENT_ONLINE_OFFLINE_EVENT + selfAliId);
        if (TextUtils.isEmpty(eventTimePairs)) {
            return;
        }
        String[] eventTimePairStrings = eventTimePairs.split(";");
        if (eventTimePairStrings.length == 0) {
            return;
        }
        for (String eventTimePairString : eventTimePairStrings) {
            String[] eventTimePair = eventTimePairString.split(":");
            if (eventTimePair.length < 2) {
                continue;
            }
            try {
                int action = Integer.parseInt(eventTimePair[0]);
                long time = Long.parseLong(eventTimePair[1]);
                eventTimes.add(new EventTime(action, time));
            } catch (Exception e) {
                // malformed entry, skip it
            }
        }
    }

    @VisibleForTesting
    public boolean checkLatestEventIsSame(String selfAliId, int eventType) {
        if (TextUtils.isEmpty(selfAliId)) {
            return false;
        }
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            return false;
        }
        EventTime lastTime = eventTimes.peekLast();
        if (lastTime == null) {
            return false;
        }
        return eventType == lastTime.getEvent();
    }

    @VisibleForTesting
    public void onEventChanged(int action) {
        onEventChanged(action, ImTimeUtils.getImServerTimeClock());
    }

    @VisibleForTesting
    public void onEventChanged(int action, long time) {
        if (mRecentEventTimeMap.size() == 0) {
            return;
        }
        for (String selfAliId : mRecentEventTimeMap.keySet()) {
            onEventChanged(selfAliId, action, time);
        }
    }

    @VisibleForTesting
    public synchronized void onEventChanged(String selfAliId, int action, long time) {
        if (ImLog.debug()) {
            ImLog.e(TAG, "onEventChanged: aliId = " + selfAliId + ", action = " + action + ", actionTime = " + time);
        }
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        if (needFilter(selfAliId, action)) {
            return;
        }
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            return;
        }
        if (time <= 0) {
            time = ImTimeUtils.getImServerTimeClock();
        }
        int event = EventType.getEventTypeByAction(action);
        if (event == EventType.TYPE_OFFLINE) {
            // An offline event detected while background-idle is backdated to the time the app
            // went to background, so the offline period is counted from there.
            if (isBackgroundIdle() && mLastBgTime > 0) {
                time = mLastBgTime;
            }
            trackOffline(selfAliId, action, time);
        }
        // Appended at the tail, after which the capped history is persisted.
        eventTimes.add(new EventTime(action, time));
        updateRecentEventTime(selfAliId);
    }

    private void trackOffline(String selfAliId, int action, long time) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        // Reads the account's latest event time from its conversation service; a value of 0 ends
        // the method without reporting.
        long latestEventTime = ImEngine.withAliId(selfAliId).getImConversationService().getLatestEventTime();
        if (ImLog.debug()) {
            ImLog.e(TAG, "trackOffline lastEventTime: " + latestEventTime);
        }
        if (latestEventTime == 0) {
            return;
        }
        // Offline shortly after returning to foreground is not reported. Foreground at 50000 and
        // offline at 55000 differ by 5000, which is within 10000, so the method returns.
        if (time > mLastForegroundTime && time - mLastForegroundTime <= GAP_BACKGROUND_TO_IDLE) {
            if (ImLog.debug()) {
                ImLog.e(TAG, "trackOffline lastForegroundTime: " + mLastForegroundTime);
            }
            return;
        }
        // Reports the offline event with both lifecycle times, so the offline moment can be
        // compared with the latest conversation event time.
        ImUtils.monitorUT(OFFLINE_TRACK_EVENT_NAME, new TrackMap("selfAliId", selfAliId)
                .addMap("msgSendTime", latestEventTime)
                .addMap("action", action)
                .addMap("foreground", ImUtils.foreground())
                .addMap("lastBgTime", mLastBgTime)
                .addMap("lastForegroundTime", mLastForegroundTime)
                .addMap("offlineTime", time));
    }

    @VisibleForTesting
    public void onNetworkUnavailable() {
        // If the network drops within 1000 ms of coming to foreground, for example foreground at
        // 20000 and drop at 20500, the offline time is backdated to the last background time.
        // Before any foreground, mLastForegroundTime is -1 and no backdating happens.
        long time = ImTimeUtils.getImServerTimeClock();
        if (time - mLastForegroundTime <= 1000 && mLastBgTime > 0) {
            time = mLastBgTime;
        }
        onEventChanged(EventType.ACTION_NETWORK_UNAVAILABLE, time);
    }

    @VisibleForTesting
    public void updateRecentEventTime(String selfAliId) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        // Rewrites the whole history on each call; an empty or missing deque writes an empty
        // string, which clears this account's saved history.
        StringBuilder stringBuilder = new StringBuilder();
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes != null && !eventTimes.isEmpty()) {
            // Drops the oldest entries from the head until at most 100 remain, so the saved string
            // stays bounded.
            while (eventTimes.size() > MAX_TIMES_CACHE) {
                eventTimes.poll();
            }
            for (EventTime eventTime : eventTimes) {
                stringBuilder.append(eventTime.action);
                stringBuilder.append(":");
                stringBuilder.append(eventTime.time);
                stringBuilder.append(";");
            }
        }
        if (ImLog.debug()) {
            ImLog.d(TAG, "updateRecentEventTime: selfAliId = " + selfAliId + ", eventTimes = " + stringBuilder.toString());
        }
        PreferenceHelper.putString(SourcingBase.getInstance().getApplicationContext(), CACHE_FILE_NAME, CACHE_KEY_RECENT_ONLINE_OFFLINE_EVENT + selfAliId, stringBuilder.toString());
    }

    public void onLoginStart(String selfAliId) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        // An account that is already tracked is left untouched, so repeated login starts do not
        // reload or duplicate events.
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes != null) {
            return;
        }
        // Order matters: loading clears and recreates the deque, the killed marker must follow the
        // restored history, and the login event comes last so it closes the offline gap left by
        // the kill.
        loadRecentEventTimeFromLocal(selfAliId);
        addLastKilledAction(selfAliId);
        onEventChanged(selfAliId, EventType.ACTION_LOGIN, ImTimeUtils.getImServerTimeClock());
        // The heartbeat starts only for the first tracked account; later accounts share it.
        if (mRecentEventTimeMap.size() == 1) {
            startKilledRecord();
        }
    }

    private void addLastKilledAction(String selfAliId) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        // Reads the last heartbeat that startKilledRecord stored for this account, which
        // approximates when the previous process stopped; a value of -1 skips the marker.
        long time = PreferenceHelper.getLong(SourcingBase.getInstance().getApplicationContext(), CACHE_FILE_NAME, CACHE_KEY_LAST_TLOG_TIME + selfAliId);
        if (time == -1) {
            return;
        }
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            eventTimes = new ConcurrentLinkedDeque<>();
            mRecentEventTimeMap.put(selfAliId, eventTimes);
        }
        // The marker is added directly, bypassing needFilter and trackOffline, and only when the
        // history is empty or ends with an online event. It is written to preferences on the next
        // updateRecentEventTime.
        if (eventTimes.size() == 0) {
            eventTimes.add(new EventTime(EventType.ACTION_APP_KILLED, time));
        } else {
            EventTime lastEvent = eventTimes.peekLast();
            if (lastEvent != null && lastEvent.getEvent() != EventType.TYPE_OFFLINE) {
                eventTimes.add(new EventTime(EventType.ACTION_APP_KILLED, time));
            }
        }
    }

    private void startKilledRecord() {
        if (mKilledRecordFuture != null) {
            return;
        }
        // The period comes from the remote config key "sk_interval" under this tag and falls back
        // to 5000 ms when the value is not all digits.
        String interval = OrangeConfig.getInstance().getConfig(TAG, "sk_interval", "");
        long intervalLong = ImUtils.isDigitsOnly(interval) ? Long.parseLong(interval) : DEFAULT_INTERVAL_CHECK_KILLED_RECORD;
        // Each tick writes one timestamp for every tracked account in a single apply. When
        // background-idle it writes the background time instead, so the saved value stays at the
        // moment the app went idle.
        mKilledRecordFuture = mExecutorService.scheduleAtFixedRate(() -> {
            if (mRecentEventTimeMap.size() > 0) {
                SharedPreferences.Editor editor = PreferenceHelper.getEditor(SourcingBase.getInstance().getApplicationContext(), CACHE_FILE_NAME);
                if (editor == null) {
                    return;
                }
                long currentTimeStamp = ImTimeUtils.getImServerTimeClock();
                if (isBackgroundIdle() && mLastBgTime > 0) {
                    currentTimeStamp = mLastBgTime;
                }
                for (String selfAliId : mRecentEventTimeMap.keySet()) {
                    editor.putLong(CACHE_KEY_LAST_TLOG_TIME + selfAliId, currentTimeStamp);
                }
                editor.apply();
            }
        }, intervalLong, intervalLong, TimeUnit.MILLISECONDS);
    }

    private void stopKilledRecord() {
        // Cancels with interruption and clears the handle, so a later first login can start a new
        // heartbeat.
        if (mKilledRecordFuture != null) {
            mKilledRecordFuture.cancel(true);
            mKilledRecordFuture = null;
        }
    }

    /**
     * Logout is recorded before the account is removed, because recording needs its deque; the
     * saved history stays in preferences for the next login. The heartbeat stops once no account
     * is tracked.
     */
    public void onLogout(String selfAliId) {
        if (TextUtils.isEmpty(selfAliId)) {
            return;
        }
        onEventChanged(selfAliId, EventType.ACTION_LOGOUT, ImTimeUtils.getImServerTimeClock());
        mRecentEventTimeMap.remove(selfAliId);
        if (mRecentEventTimeMap.size() == 0) {
            stopKilledRecord();
        }
    }

    /**
     * Drops an event whose online/offline type matches the last stored one, and drops any online
     * event while isOnline is false, such as a FOREGROUND_ACTIVE arriving while the network is
     * down.
     */
    public boolean needFilter(String selfAliId, int action) {
        int eventType = EventType.getEventTypeByAction(action);
        if (checkLatestEventIsSame(selfAliId, eventType)) {
            return true;
        }
        if (eventType == EventType.TYPE_ONLINE) {
            return !isOnline();
        }
        return false;
    }

    /**
     * Mutates the shared history. It removes every event at or before msgSendTime, and among later
     * events removes an offline one whose predecessor in the deque, kept or removed, was offline.
     * Starting from ONLINE, events LOGIN@100, NETWORK_UNAVAILABLE@200, APP_KILLED@300 and
     * LOGIN@400 with msgSendTime 150 leave NETWORK_UNAVAILABLE@200 and LOGIN@400.
     */
    public void filterEvent(String selfAliId, long msgSendTime) {
        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            return;
        }
        if (eventTimes.size() == 0) {
            return;
        }
        int lastEventValue = EventType.TYPE_ONLINE;

        int size = eventTimes.size();
        Iterator<EventTime> eventIterator = eventTimes.iterator();
        while (eventIterator.hasNext()) {
            EventTime lastEventTime = eventIterator.next();
            if (lastEventTime.time > msgSendTime) {
                if (lastEventValue == EventType.TYPE_OFFLINE && lastEventTime.getEvent() == EventType.TYPE_OFFLINE) {
                    //前一个为离线，当前也为离线，要过滤掉当前的
                    eventIterator.remove();
                }
            } else {
                //发送时间大于等于当前event time的都过滤掉
                eventIterator.remove();
            }
            lastEventValue = lastEventTime.getEvent();
        }
        // Persists only when something was removed.
        if (size != eventTimes.size()) {
            updateRecentEventTime(selfAliId);
        }
    }

    /**
     * Returns the action of the earliest event left after pruning, which is the first change after
     * the message was sent, or -1 when the id is empty or nothing remains.
     */
    public int getLastActionAfterMsgSendTime(String selfAliId, long msgSendTime) {
        if (ImLog.debug()) {
            ImLog.d(TAG, "getLastActionAfterMsgSendTime: aliId = " + selfAliId + ", msgSendTime = " + msgSendTime);
        }
        if (TextUtils.isEmpty(selfAliId)) {
            return -1;
        }
        filterEvent(selfAliId, msgSendTime);

        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            return -1;
        }
        if (eventTimes.size() == 0) {
            return -1;
        }
        Iterator<EventTime> eventIterator = eventTimes.iterator();
        if (eventIterator.hasNext()) {
            return eventIterator.next().action;
        }
        return -1;
    }

    /**
     * Returns 0 for an empty id; when no events remain after the send time, the cost is simply now
     * minus the send time.
     */
    public long getMsgReceiveCostTime(String selfAliId, long msgSendTime) {
        if (ImLog.debug()) {
            ImLog.d(TAG, "getMsgReceiveCostTime: aliId = " + selfAliId + ", msgSendTime = " + msgSendTime);
        }
        if (TextUtils.isEmpty(selfAliId)) {
            return 0;
        }
        filterEvent(selfAliId, msgSendTime);


        ConcurrentLinkedDeque<EventTime> eventTimes = mRecentEventTimeMap.get(selfAliId);
        if (eventTimes == null) {
            return ImTimeUtils.getImServerTimeClock() - msgSendTime;
        }
        if (eventTimes.size() == 0) {
            return ImTimeUtils.getImServerTimeClock() - msgSendTime;
        }
        Iterator<EventTime> eventIterator = eventTimes.iterator();
        // After pruning, every event is later than msgSendTime, so the skip is only a guard, and
        // the first event alone decides. For example, send 1000 with events
        // NETWORK_UNAVAILABLE@800 and NETWORK_AVAILABLE@3000 and now 6000: pruning keeps
        // NETWORK_AVAILABLE@3000, which is online, so the cost is 6000 - 3000 = 3000.
        while (eventIterator.hasNext()) {
            EventTime lastEventTime = eventIterator.next();
            if (lastEventTime.time <= msgSendTime) {
                continue;
            }
            if (lastEventTime.getEvent() == EventType.TYPE_OFFLINE) {
                //发送后第一个是离线，直接取当前时间减去发送时间
                return ImTimeUtils.getImServerTimeClock() - msgSendTime;
            }
            //发送后第一个是在线，从上线时间开始计算
            return ImTimeUtils.getImServerTimeClock() - lastEventTime.time;
        }
        //发送时间距当前时间
        return ImTimeUtils.getImServerTimeClock() - msgSendTime;
    }

    /**
     * Action codes are persisted as numbers in the saved history, so changing a value alters how
     * stored entries are read. The TYPE_ values are what filtering and the cost computation
     * compare.
     */
    public static final class EventType {
        public static final int ACTION_LOGIN = 0;
        public static final int ACTION_LOGOUT = 1;
        public static final int ACTION_NETWORK_AVAILABLE = 2;
        public static final int ACTION_NETWORK_UNAVAILABLE = 3;
        public static final int ACTION_APP_KILLED = 6;
        public static final int ACTION_FOREGROUND_ACTIVE = 7;
        public static final int ACTION_BACKGROUND_IDLE = 8;

        public static final int TYPE_OFFLINE = 0;
        public static final int TYPE_ONLINE = 1;

        /**
         * Any unknown action code falls through to online.
         */
        public static int getEventTypeByAction(int action) {
            switch (action) {
                case ACTION_LOGOUT: //登出，离线
                case ACTION_NETWORK_UNAVAILABLE: //网络不可用，离线
                case ACTION_APP_KILLED: //被杀，离线
                case ACTION_BACKGROUND_IDLE: //后台闲置，离线
                    return TYPE_OFFLINE;
                case ACTION_LOGIN: //登录，在线
                case ACTION_NETWORK_AVAILABLE: //网络可用，在线
                case ACTION_FOREGROUND_ACTIVE: //进入前台，在线
                default:
                    return TYPE_ONLINE;
            }
        }
    }

    /**
     * Holder class: the JVM initializes it on first use, and that initialization builds the
     * instance once.
     */
    public static class Singleton {
        private final static MessageTimeAnalyzer INSTANCE = new MessageTimeAnalyzer();

        private Singleton() {
        }
    }

    /**
     * One history entry holding the raw action code and its server-clock time; the online/offline
     * type is derived from the action on each call.
     */
    public static final class EventTime {
        public int action;
        public long time;

        public EventTime(int action, long time) {
            this.action = action;
            this.time = time;
        }

        /**
         * Stamps the entry with the current server clock.
         */
        public EventTime(int action) {
            this.action = action;
            this.time = ImTimeUtils.getImServerTimeClock();
        }

        public int getEvent() {
            return EventType.getEventTypeByAction(action);
        }
    }
}
