/*
 * Limits and dispatches pre-built network connections for hybrid pages, counting how many each
 * foreground Activity has triggered. preBuildHosts and preBuildForMTop first call
 * findTopActivityConnectCount to get the top Activity's stored count. They refuse once it reaches
 * MAX_PRE_CONNECT_COUNT, hand the work to the IPreBuildConnection set through
 * setPreBuildConnectionImpl, and store the new count in activityConnectCounts. Host lists reach
 * the implementation only through dispatchPreBuildConnection, which swallows any Throwable.
 * schedulePreBuildAfterUcCoreInit and preBuildH5Hosts dispatch their lists without the
 * per-Activity limit.
 */
package android.alibaba.support.hybird.prebuildconnection;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.app.Activity;
import android.nirvana.core.async.TaskFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Pair;

import anet.channel.SessionCenter;
import anet.channel.b;
import anet.channel.entity.ENV;

import com.alibaba.android.sourcingbase.SourcingBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import unnamed.ConnectionMonitor;
import unnamed.ConnectionMonitorData;
import unnamed.ExecutorRegistry;
import unnamed.H5DomainControl;
import unnamed.Logger5;
import unnamed.RequestConstants;
import unnamed.SessionInfo;
import unnamed.NetworkStringUtils;
import unnamed.UrlUtils;

/**
 * 预 connect。
 */
public class HybridPreBuildConnection {
    public static final String LOG_TAG = "HybridPreBuildConnection";

    /**
     * Only preBuildConnection must be implemented; the two MTop defaults run as jobs fired on
     * ExecutorRegistry's network queue, so callers return before any connection is made.
     */
    public interface IPreBuildConnection {
        void preBuildConnection(List<String> hosts, String reason);

        /**
         * Host list used by schedulePreBuildAfterUcCoreInit; returning null or an empty list makes
         * that idle task dispatch nothing.
         */
        default List<String> getPreBuildConnectionListAfterUcInit() {
            List<String> hosts = new ArrayList<>();
            hosts.add("static.cdn.example");
            hosts.add("promo.shop.example");
            return hosts;
        }

        default void preBuildConnectionForDefaultMTop(String method) {
            TaskFactory.forJob(() -> {
                String host = "gateway.shop.example";
                String url = NetworkStringUtils.concatThree("https", "://", host);
                // Requests an online session for the gateway URL from the session center keyed by
                // the runtime's MTop app key, then commits a monitor record with a fixed "200"
                // status and zero time rather than values read from the session.
                SessionCenter.getInstance(new b.a().c(SourcingBase.getInstance().getRuntimeContext().getMtopAppkey()).e(ENV.ONLINE).a()).get(UrlUtils.parse(url), RequestConstants.DEFAULT_TYPE, 0L);
                ConnectionMonitor.commit(ConnectionMonitorData.create(host, method, "200", 0L, "unknown"));
                return null;
            }).fire(ExecutorRegistry.getNetworkQueue());
        }

        default void preBuildConnectionForTradeMTop(String method) {
            TaskFactory.forJob(() -> {
                // Reads the outer class's static flag: the first trade call while it is true turns
                // it off and only registers SessionInfo for the host, and later calls, while the
                // flag stays false, open a session with get as the default variant does.
                if (isPreBuildEnabled()) {
                    setPreBuildEnabled(false);
                    String host = "order-gateway.shop.example";
                    SessionInfo sessionInfo = SessionInfo.create(host, true, false, null, null, null);

                    SessionCenter.getInstance(new b.a().c(SourcingBase.getInstance().getRuntimeContext().getMtopAppkey()).e(ENV.ONLINE).a()).registerSessionInfo(sessionInfo);
                } else {
                    String host = "order-gateway.shop.example";
                    String url = NetworkStringUtils.concatThree("https", "://", host);
                    SessionCenter.getInstance(new b.a().c(SourcingBase.getInstance().getRuntimeContext().getMtopAppkey()).e(ENV.ONLINE).a()).get(UrlUtils.parse(url), RequestConstants.DEFAULT_TYPE, 0L);
                }
                ConnectionMonitor.commit(ConnectionMonitorData.create("order-gateway.shop.example", method, "200", 0L, "unknown"));
                return null;
            }).fire(ExecutorRegistry.getNetworkQueue());
        }
    }

    /**
     * While null, dispatch only logs a warning, and preBuildForMTop skips the connection but still
     * counts it.
     */
    public static IPreBuildConnection preBuildConnectionImpl;

    /**
     * 记录每个 Activity 已预建连接的数量
     */
    public static Map<WeakReference<Activity>, Integer> activityConnectCounts = new ConcurrentHashMap<>();

    /**
     * 每个 Activity 最大允许预建连接的数量
     */
    public static int MAX_PRE_CONNECT_COUNT = 2;

    /**
     * Read only by preBuildConnectionForTradeMTop, which clears it after its first registration.
     */
    public static boolean preBuildEnabled = true;

    public static IPreBuildConnection getPreBuildConnectionImpl() {
        return preBuildConnectionImpl;
    }

    public static boolean isPreBuildEnabled() {
        return preBuildEnabled;
    }

    /**
     * Returns the value passed in, not the previous one.
     */
    public static boolean setPreBuildEnabled(boolean enable) {
        HybridPreBuildConnection.preBuildEnabled = enable;
        return enable;
    }

    /**
     * Returns null when there is no live, unfinished top Activity; otherwise it returns the key to
     * update and the count stored for it, which is 0 when no entry matches.
     */
    public static Pair<WeakReference<Activity>, Integer> findTopActivityConnectCount() {
        WeakReference<? extends Activity> topActivity = ActivityTraceHelper.getInstance().getTopActivity();
        if (topActivity == null) {
            Logger5.debug(LOG_TAG, "topActivity is null, preBuildConnection is canceled");
            return null;
        }
        Activity activity = topActivity.get();
        if (activity == null || activity.isFinishing()) {
            Logger5.debug(LOG_TAG, "topActivity is null or is finished, preBuildConnection is canceled");
            return null;
        }

        // 未记录过的 Activity 以当前栈顶引用作为 key
        WeakReference<Activity> foundRef = (WeakReference<Activity>) topActivity;
        int count = 0;

        boolean notFound = true;
        // WeakReference does not override equals, so entries are matched by the referenced
        // Activity instance, and reusing the stored key makes the later put overwrite that entry
        // instead of adding a second one. Entries whose Activity was collected or is finishing are
        // skipped and not removed here.
        for (Map.Entry<WeakReference<Activity>, Integer> entry : activityConnectCounts.entrySet()) {
            WeakReference<Activity> ref = entry.getKey();
            if (ref != null && ref.get() != null && !ref.get().isFinishing()
                    && ((ref.get())) == activity) {
                foundRef = ref;
                count = entry.getValue();
                notFound = false;
                break;
            }
        }
        if (notFound) {
            count = 0;
        }

        return new Pair<>(foundRef, count);
    }

    /**
     * Any Throwable from the implementation is logged as its string and dropped, so callers carry
     * on, and preBuildHosts still updates its count.
     */
    public static void dispatchPreBuildConnection(List<String> hosts, String reason) {
        try {
            if (preBuildConnectionImpl != null) {
                preBuildConnectionImpl.preBuildConnection(hosts, reason);
            } else {
                Logger5.warn(LOG_TAG, "no preBuildConnectionImpl");
            }
        } catch (Throwable e) {
            Logger5.error(LOG_TAG, e.toString());
        }
    }

    /**
     * Waits 3000 ms on the main thread, then adds an idle handler to that same thread's queue, so
     * the default host list is dispatched the first time the main looper goes idle after the
     * delay.
     */
    public static void schedulePreBuildAfterUcCoreInit() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger5.debug(LOG_TAG, "add preBuildConnectionAfterUcCoreInit task in queueIdle ");
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        Logger5.debug(LOG_TAG, "run preBuildConnectionAfterUcCoreInit in queueIdle");
                        if (getPreBuildConnectionImpl() != null) {
                            List<String> preBuildConnectionListAfterUcInit = getPreBuildConnectionImpl().getPreBuildConnectionListAfterUcInit();
                            if (preBuildConnectionListAfterUcInit != null && preBuildConnectionListAfterUcInit.size() > 0) {
                                dispatchPreBuildConnection(preBuildConnectionListAfterUcInit, "after-uc-core-init");
                            }
                        }
                        // Returning false removes the idle handler, so it runs once.
                        return false;
                    }
                });
            }
        }, 3000L);
    }

    /**
     * Not subject to the per-Activity limit or the blacklist filter; a null or empty domain list
     * dispatches nothing.
     */
    public static void preBuildH5Hosts() {
        List<String> preBuildConnectDomains = H5DomainControl.getInstance().getPreBuildConnectDomains();
        if (preBuildConnectDomains != null && preBuildConnectDomains.size() > 0) {
            dispatchPreBuildConnection(preBuildConnectDomains, "h5-before");
        }
    }

    /**
     * Reports the outcome as a returned message rather than by throwing.
     */
    public static String preBuildHosts(List<String> hosts, String reason) {
        if (hosts == null || hosts.size() == 0) {
            Logger5.debug(LOG_TAG, "preBuildConnection hosts is empty");
            return "preBuildConnection hosts is empty";
        }

        Pair<WeakReference<Activity>, Integer> pair = findTopActivityConnectCount();
        if (pair == null) {
            Logger5.debug(LOG_TAG, "topActivity is null or is finished, preBuildConnection is canceled");
            return "topActivity is null or is finished, preBuildConnection is canceled";
        }
        int count = pair.second;
        WeakReference<Activity> foundRef = pair.first;

        if (count >= MAX_PRE_CONNECT_COUNT) {
            Logger5.debug(LOG_TAG, "trigger MAX_PRE_CONNECT_COUNT limit");
            return "trigger MAX_PRE_CONNECT_COUNT limit";
        }

        List<String> targetHosts = new ArrayList<>();
        // Takes at most the remaining quota from the front of the list, before filtering. With
        // MAX_PRE_CONNECT_COUNT 2, a stored count of 1 and hosts [a, b, c], only a is kept; if a
        // is blacklisted the result is "targetHosts is empty" and the count is unchanged, since b
        // is never tried.
        for (int i = 0; i < MAX_PRE_CONNECT_COUNT - count && i < hosts.size(); i++) {
            targetHosts.add(hosts.get(i));
        }

        targetHosts = (List<String>) targetHosts.stream().filter(it -> !H5DomainControl.getInstance().isPreBuildConnectBlackDomain(it)).collect(Collectors.toList());
        if (targetHosts == null || targetHosts.size() <= 0) {
            Logger5.debug(LOG_TAG, "targetHosts is empty");
            return "targetHosts is empty";
        }

        dispatchPreBuildConnection(targetHosts, reason);
        // Counts only hosts that passed the filter, so blacklisted entries do not use up the
        // Activity's quota.
        activityConnectCounts.put(foundRef, count + targetHosts.size());
        String ret = "do preconnect by " + targetHosts;
        Logger5.debug(LOG_TAG, ret);
        return ret;
    }

    /**
     * 预连接 mtop
     */
    public static String preBuildForMTop(String type, String method) {
        // type must be non-null, since equals is called on it; "default" and "trade" each use one
        // unit of the Activity's quota, and any other value returns "unknown type" without storing
        // a count.
        Pair<WeakReference<Activity>, Integer> pair = findTopActivityConnectCount();
        if (pair == null) {
            Logger5.debug(LOG_TAG, "topActivity is null or is finished, preBuildConnection is canceled");
            return "topActivity is null or is finished, preBuildConnection is canceled";
        }
        int count = pair.second;
        WeakReference<Activity> foundRef = pair.first;

        if (count >= MAX_PRE_CONNECT_COUNT) {
            Logger5.debug(LOG_TAG, "trigger MAX_PRE_CONNECT_COUNT limit");
            return "trigger MAX_PRE_CONNECT_COUNT limit";
        }

        // default mtop
        if (type.equals("default")) {
            if (preBuildConnectionImpl != null) {
                preBuildConnectionImpl.preBuildConnectionForDefaultMTop(method);
            }
            // Stored even when no implementation is registered, so a quota unit is used without
            // any connection attempt.
            activityConnectCounts.put(foundRef, count + 1);
            Logger5.debug(LOG_TAG, "do preconnect by default mtop");
            return "do preconnect by default mtop";
        }

        // trade mtop
        if (type.equals("trade")) {
            if (preBuildConnectionImpl != null) {
                preBuildConnectionImpl.preBuildConnectionForTradeMTop(method);
            }
            activityConnectCounts.put(foundRef, count + 1);
            Logger5.debug(LOG_TAG, "do preconnect by trade mtop");
            return "do preconnect by trade mtop";
        }
        Logger5.debug(LOG_TAG, "do preconnect by mtop failed, unknown type");
        return "unknown type";
    }

    public static void setPreBuildConnectionImpl(IPreBuildConnection preBuildConnectionImpl) {
        HybridPreBuildConnection.preBuildConnectionImpl = preBuildConnectionImpl;
    }

}
