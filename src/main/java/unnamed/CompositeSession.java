/*
 * Routes each request to either a primary session or a secondary session built from separate
 * params, and switches non-rating traffic between them by smoothed scores. A self-rescheduling
 * timer reads both sessions' scores from the race manager and caches the positive ones in a map
 * shared across instances. It passes that map to the strategy center and flips useSecondary when
 * one side leads by more than the threshold. The secondary is built only after the primary
 * receives event 512, and setConfig must run first for it to inherit the config. Closing stops
 * both sessions, the timer and the lifecycle listener.
 */
package unnamed;

import android.content.Context;

import anet.channel.RequestCb;
import anet.channel.SessionCenter;
import anet.channel.entity.EventCb;
import anet.channel.request.Cancelable;
import anet.channel.request.Request;
import anet.channel.session.SessionRaceManager;
import anet.channel.statist.RequestStatistic;
import anet.channel.strategy.StrategyCenter;
import anet.channel.util.ALog;
import anet.channel.util.AppLifecycle;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 主备链接融合链接
 */
public class CompositeSession extends Session {

    public static final String TAG = "awcn.CompositeSession";
    /**
     * Static, so every composite session shares these scores, keyed by race-manager session id.
     * Entries are only added or overwritten here, never removed.
     */
    public static Map<Integer, Double> scores = new ConcurrentHashMap<Integer, Double>();
    public Session secondarySession = null; //备用链接
    public SessionParams secondarySessionParams;
    /**
     * Set and cleared only by updateSessionScores, and read by request() only for non-rating
     * traffic.
     */
    public boolean useSecondary = false; //是否使用备用链接;
    /**
     * Incremented on each flip of useSecondary and copied into the statistics of every request.
     */
    public int switchCount = 0; //切流次数

    /**
     * Kept so that a secondary session created later receives the same config; it stays null until
     * setConfig runs.
     */
    public SessionInfo sessionConfig;
    public SessionCenter sessionCenter;

    public CompositeSession(Context context, SessionCenter sessionCenter, SessionParams sessionParams, SessionParams secondarySessionParams) {
        super(context, sessionParams);
        this.sessionCenter = sessionCenter;
        this.secondarySessionParams = secondarySessionParams;
        // Schedules the first score check one interval after construction; it repeats only while
        // updateSessionScores keeps returning true.
        startScoreTimer();
        // Registered here and unregistered in both close paths, so a composite session that is
        // never closed keeps its listener.
        AppLifecycle.g(lifecycleListener);
    }

    @Override
    public Cancelable request(Request request, RequestCb cb) {
        // Every request is stamped with the race flag and the current switch count before routing,
        // so its statistics show which branch served it.
        request.rs.policyRace = 1;
        boolean isRatingAPIRequest = CompositeSessionConfig.isRatingUrl(request.getHttpUrl());
        request.rs.sessionSwitchCount = switchCount;
        // Rating-URL requests are split randomly whenever a usable secondary exists, ignoring both
        // useSecondary and the enabled switch.
        if (isRatingAPIRequest && secondarySession != null && secondarySession.isAvailable()) {
            request.rs.isRatingAPI = 1;
            // nextInt(100) gives 0..99. With a secondary percent of 30, the values 0..29 (30 out
            // of 100) go to the secondary and 30..99 go to the primary.
            int percent2 = new Random().nextInt(100);
            if (percent2 < CompositeSessionConfig.getSecondaryPercent()) {
                request.rs.isPrimarySession = 0;
                //个人评分API，按比例走副链接
                int sessionId = SessionRaceManager.q(secondarySession);
                if (sessionId != 0) {
                    Double smoothedScore = scores.get(sessionId);
                    if (smoothedScore != null && smoothedScore > 0) {
                        request.rs.policyScore = smoothedScore;
                    }
                }
                // The wrapper forwards every callback and, on a 200 result, feeds the outcome back
                // to the race manager against the session that served it.
                RequestCallbackWrapper wrapper = new RequestCallbackWrapper(cb, request, secondarySession);
                return secondarySession.request(request, wrapper);
            } else {
                request.rs.isPrimarySession = 1;
                //个人评分API，其余走主链接
                int sessionId = SessionRaceManager.q(this);
                if (sessionId != 0) {
                    Double smoothedScore = scores.get(sessionId);
                    if (smoothedScore != null && smoothedScore > 0) {
                        request.rs.policyScore = smoothedScore;
                    }
                }
                RequestCallbackWrapper wrapper = new RequestCallbackWrapper(cb, request, this);
                return super.request(request, wrapper);
            }
        }

        // Non-rating requests use the secondary only when switching is enabled, the timer has
        // chosen it and it is still available. If the secondary is unusable they fall back to the
        // primary even though useSecondary stays true.
        if (CompositeSessionConfig.isEnabled() && useSecondary && secondarySession != null && secondarySession.isAvailable()) {
            request.rs.isSecondSessionMajor = 1; //备用链接主
            request.rs.isPrimarySession = 0;
            //非个人评分API，用副链接
            int sessionId = SessionRaceManager.q(secondarySession);
            if (sessionId != 0) {
                Double smoothedScore = scores.get(sessionId);
                if (smoothedScore != null && smoothedScore > 0) {
                    request.rs.policyScore = smoothedScore;
                }
            }
            ALog.h(TAG, "secondarySession性能更优 请求使用副连接", this.t, "session", this.secondarySession);
            // The callback is passed unwrapped, so this path, unlike the rating-URL path, does not
            // call the race manager's per-request scoring.
            return secondarySession.request(request, cb);
        } else {
            //其余情况用主链接
            request.rs.isPrimarySession = 1;
            request.rs.isSecondSessionMajor = 0;
            int sessionId = SessionRaceManager.q(this);
            if (sessionId != 0) {
                Double smoothedScore = scores.get(sessionId);
                if (smoothedScore != null && smoothedScore > 0) {
                    request.rs.policyScore = smoothedScore;
                }
            }
            // The original callback is not wrapped here either; only rating-URL requests reach the
            // race manager's scoring from this class.
            return super.request(request, cb);
        }
    }

    /**
     * Does nothing without secondary params or while a usable secondary exists. An unusable
     * secondary is closed with a reason first, then replaced by a fresh session.
     */
    public final void createSecondarySession() {
        if (this.secondarySessionParams != null && (this.secondarySession == null || !this.secondarySession.isAvailable())) {
            if (this.secondarySession != null) {
                this.secondarySession.closeWithReason("not_avai_create");
            }
            // The new session copies the center config, the stored session config and the shared
            // options before it connects.
            this.secondarySession = new Session(context, this.secondarySessionParams);
            this.secondarySession.setCenterConfig(sessionCenter.config);
            this.secondarySession.setConfig(this.sessionConfig);
            this.secondarySession.setSharedOptions(this.sharedOptions);
            this.secondarySession.sessionStat.xqcConnEnv = new StringBuilder(this.secondarySession.sessionStat.xqcConnEnv).append("-isContainHttp3=").append(true).toString();
            addEventListener(this.secondarySession);
            // The race tag is copied before connect() so that the new connection's statistics
            // carry the same tag as the primary.
            this.secondarySession.sessionStat.policyRaceTag = this.sessionStat.policyRaceTag;
            this.secondarySession.connect();
        }
    }

    /**
     * Subscribes with the mask 4095 and only logs event types 2, 256 and 512; all other types are
     * ignored.
     */
    public final void addEventListener(anet.channel.c session) {
        session.E(4095, new EventCb() {
            @Override
            public void onEvent(anet.channel.c session, int eventType, SessionEvent sessionEvent) {
                if (session == null) {
                    return;
                }
                if (eventType == 2) {
                    ALog.d(TAG, null, session.t, "Session", session, "EventType", eventType, "Event", sessionEvent);
                } else if (eventType == 256) {
                    ALog.d(TAG, null, session.t, "Session", session, "EventType", eventType, "Event", sessionEvent);

                } else if (eventType == 512) {
                    ALog.d(TAG, null, session.t, "Session", session, "EventType", eventType, "Event", sessionEvent);
                }
            }
        });
    }

    /**
     * One-shot schedule: repetition comes from periodicCheckTask calling this again. For example,
     * an interval of 5 seconds gives a delay of 5000 ms.
     */
    public final void startScoreTimer() {
        int scoreIntervalSeconds = CompositeSessionConfig.getScoreIntervalSeconds();
        int delay = scoreIntervalSeconds * 1000;
        ScheduleUtils.schedule(periodicCheckTask, delay, TimeUnit.MILLISECONDS);
    }

    public final void stopScoreTimer() {
        ScheduleUtils.cancel(periodicCheckTask);
    }

    /**
     * 定期执行任务
     */
    public Runnable periodicCheckTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling stops for good as soon as updateSessionScores returns false, that is
            // once this session is unavailable or closed.
            if (updateSessionScores()) {
                //重启定时器，用于后续检查
                startScoreTimer();
            }
        }
    };

    /**
     * 只计算评分、不重启定时器的任务
     */
    public Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Runs one score update without rescheduling; the background callback removes any
            // pending run of it.
            updateSessionScores();
        }
    };

    /**
     * 定期检查主备session 评分，用于决策是否切流
     */
    public final boolean updateSessionScores() {
        // Returning false here is what ends the periodic timer chain.
        if (!this.isAvailable() || this.closed) {
            return false;
        }
        // Scores are read only while a usable secondary exists; otherwise nothing is computed, but
        // the method still returns true so the timer keeps polling.
        try {
            if (secondarySession != null && secondarySession.isAvailable()) {
                // -1 marks a missing score; only positive scores are cached or compared.
                double secondarySessionSmoothedScore = -1;
                int sessionId = SessionRaceManager.q(secondarySession);
                if (sessionId != 0) {
                    secondarySessionSmoothedScore = SessionRaceManager.o().k(sessionId);
                    if (secondarySessionSmoothedScore > 0) {
                        scores.put(sessionId, secondarySessionSmoothedScore);
                    }
                }
                double session0SmoothedScore = -1;
                sessionId = SessionRaceManager.q(this);
                if (sessionId != 0) {
                    session0SmoothedScore = SessionRaceManager.o().k(sessionId);
                    if (session0SmoothedScore > 0) {
                        scores.put(sessionId, session0SmoothedScore);
                    }
                }

                // The whole static map, including other instances' entries, is handed to the
                // strategy center under the secondary's host.
                if (!scores.isEmpty()) {
                    ((anet.channel.strategy.c) StrategyCenter.getInstance()).h(secondarySession.getHost(), scores);
                }

                if (CompositeSessionConfig.isEnabled()) {
                    // Switching has hysteresis, and each branch fires only if it would change the
                    // flag. For example, with a threshold of 10, a secondary score of 80 and a
                    // primary score of 65 give a difference of 15 > 10, so useSecondary becomes
                    // true. It flips back only once the primary exceeds the secondary by more than
                    // 10.
                    if (secondarySessionSmoothedScore > 0 && session0SmoothedScore > 0
                            && secondarySessionSmoothedScore - session0SmoothedScore > CompositeSessionConfig.getScoreThreshold()
                            && !useSecondary) {
                        ALog.h(TAG, "compositeSession 副链接评分更优，切换session.", this.t, "secondaryscore", secondarySessionSmoothedScore, "mainScore", session0SmoothedScore, "secondarySession", secondarySession);
                        useSecondary = true;
                        ++switchCount;
                    } else if (secondarySessionSmoothedScore > 0 && session0SmoothedScore > 0
                            && session0SmoothedScore - secondarySessionSmoothedScore > CompositeSessionConfig.getScoreThreshold()
                            && useSecondary) {
                        ALog.h(TAG, "compositeSession 主链接评分更优, 切换session.", this.t, "secondaryscore", secondarySessionSmoothedScore, "mainScore", session0SmoothedScore, "mainSession", this);
                        useSecondary = false;
                        ++switchCount;
                    }
                }
            }
        } catch (Throwable e) {
            // Failures are logged and swallowed, and true is still returned, so one failed
            // computation does not stop the timer.
            ALog.h(TAG, "smoothScore计算异常", null, e);
        }
        return true;
    }

    /**
     * Closes the primary, then the secondary, then stops the timer and unregisters the listener.
     * closeWithReason follows the same order and passes the reason on to the secondary.
     */
    @Override
    public void close() {
        ALog.h(TAG, "CompositeSession close", this.t, "session", this);
        super.close();
        if (this.secondarySession != null) {
            this.secondarySession.close();
        }
        stopScoreTimer();
        AppLifecycle.h(lifecycleListener);
    }

    @Override
    public void closeWithReason(String reason) {
        ALog.h(TAG, "CompositeSession close, " + reason, this.t, "session", this);
        super.closeWithReason(reason);
        if (this.secondarySession != null) {
            this.secondarySession.closeWithReason(reason);
        }
        stopScoreTimer();
        AppLifecycle.h(lifecycleListener);
    }

    @Override
    public String toString() {
        if (this.secondarySession != null) {
            // Both sessions are shown, separated by " | ", once a secondary exists.
            return super.toString() + " | " + this.secondarySession.toString();
        } else {
            return super.toString();
        }
    }

    @Override
    public void onEvent2(int eventId, SessionEvent sessionEvent) {
        super.onEvent2(eventId, sessionEvent);
        // The super handler runs first; only event 512 then creates, or recreates, the secondary.
        if (eventId == 512) {
            //主链接收到该事件后，建立备链接
            createSecondarySession();
        }
    }

    @Override
    public void setConfig(SessionInfo config) {
        super.setConfig(config);
        // Stored so that createSecondarySession can hand the same config to the secondary.
        this.sessionConfig = config;
    }

    /**
     * Pass-through callback that tolerates a null target and records a score for successful
     * requests on the session it was built with.
     */
    public class RequestCallbackWrapper implements RequestCb {
        public RequestCb callback;
        public Request request;
        public anet.channel.c session;

        public RequestCallbackWrapper(RequestCb cb, Request request, anet.channel.c session) {
            this.callback = cb;
            this.request = request;
            this.session = session;
        }

        @Override
        public void onDataReceive(BodyChunk chunk, boolean isFinished) {
            if (callback != null) {
                callback.onDataReceive(chunk, isFinished);
            }
        }

        @Override
        public void onFinish(int code, String message, RequestStatistic stat) {
            if (callback != null) {
                callback.onFinish(code, message, stat);
            }
            // Scoring runs only for code 200 and after the downstream onFinish. Scoring errors are
            // logged instead of being thrown into the caller.
            if (code == 200) {
                try {
                    //记录请求结果评分。
                    SessionRaceManager.o().f(request, session, stat);
                } catch (Throwable throwable) {
                    ALog.e(TAG, "calcAndStoreOneRequestScore error", t, throwable);
                }
            }
        }

        @Override
        public void onResponseCode(int code, Map<String, List<String>> headers) {
            if (callback != null) {
                callback.onResponseCode(code, headers);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    @Override
    public boolean matchesSession(anet.channel.c session) {
        return super.matchesSession(session);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    /**
     * Going to background only removes pending checkTask runs; the periodic timer keeps running,
     * and foreground does nothing.
     */
    public AppLifecycle.AppLifecycleListener lifecycleListener = new AppLifecycle.AppLifecycleListener() {
        @Override
        public void background() {
            ScheduleUtils.removeCallbacks(checkTask);
        }

        @Override
        public void forground() {
        }

    };
}
