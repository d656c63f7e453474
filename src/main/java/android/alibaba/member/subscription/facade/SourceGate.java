package android.alibaba.member.subscription.facade;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.alibaba.android.sourcingbase.SourcingBase;

import unnamed.MembershipInfo;
import unnamed.SubscriptionCache;
import unnamed.SubscriptionPageOpener;
import unnamed.SubscriptionTracker;
import unnamed.Subscription;

/**
 * 订阅入口的公共 gate: 按 enterprise 空间与缓存的订阅状态决定是否进入订阅流程.
 *
 * <p>包含:
 * <ol>
 *   <li>路由决策 ({@link #resolveRoute})</li>
 *   <li>同步读取缓存的订阅状态 ({@link #loadStatus})</li>
 *   <li>路由结果处理 ({@link #handleRoute} — {@code CONTINUE} 才执行原行为, 其余打开引导并埋点)</li>
 * </ol>
 */
public final class SourceGate {

    /** 路由结果. CONTINUE = 执行原始订阅流程, 其余 = 不进订阅流程. */
    public enum RouteResult {
        /** 执行原始订阅流程 */
        CONTINUE,
        /** Apple 渠道的有效订阅 → App Store 订阅管理 */
        MANAGE_VIA_APP_STORE,
        /** 其他渠道的有效订阅 → 引导到 PC */
        GO_TO_PC,
        /** 预留, 当前不会返回. */
        BLOCKED
    }

    /**
     * 路由决策. 无订阅、免费、已过期或已取消, 或订阅渠道与当前 App 的支付渠道一致时继续原流程;
     * Apple 渠道走 App Store 管理; 其他渠道引导到 PC.
     */
    public static RouteResult resolveRoute(@Nullable MembershipInfo info,
                                           boolean isAccioCn) {
        // 无订阅 / 免费 / 已过期 / 已取消
        if (info == null || info.isFreeUser()) return RouteResult.CONTINUE;
        // Non-free users are assumed to carry a subscription here.
        Subscription sub = info.subscription;
        // Status is compared ignoring case; any other status, including null, goes on to the
        // channel check.
        if ("expired".equalsIgnoreCase(sub.status)
                || "cancelled".equalsIgnoreCase(sub.status)) {
            return RouteResult.CONTINUE;
        }

        // 当前 App 自己的支付渠道: CN 版为 ANDROID_ALIPAY_CN, 其余为 GOOGLE_PLAY
        String channel = sub.paymentChannel;
        // Despite the name, this holds the app's own channel for both the CN and the non-CN build.
        String expectCnChannel = isAccioCn
                ? "ANDROID_ALIPAY_CN"
                : "GOOGLE_PLAY";

        // Calling equals on the constant keeps a null channel from throwing; a null channel ends
        // in GO_TO_PC.
        if (expectCnChannel.equals(channel)) {
            return RouteResult.CONTINUE;
        }
        // Both Apple channels go to App Store management in either build.
        if ("APPLE_PAY".equals(channel)
                || "APPLE_CN".equals(channel)) {
            return RouteResult.MANAGE_VIA_APP_STORE;
        }
        // 其他渠道
        return RouteResult.GO_TO_PC;
    }

    /**
     * 同步读取缓存的订阅状态.
     */
    @Nullable
    public static MembershipInfo loadStatus(Context ctx) {
        // A fresh cache reader on each call; the result may be null, which resolveRoute treats as
        // no subscription.
        return new SubscriptionCache(ctx).getStatus();
    }

    public static String getPaymentChannel(@Nullable MembershipInfo info) {
        // Null-safe: a missing info or subscription gives a null channel, which toAnalyticsChannel
        // tracks as "other".
        return info == null || info.subscription == null ? null : info.subscription.paymentChannel;
    }

    /**
     * 路由结果处理. {@code CONTINUE} 且 context 为 Activity 时执行 {@code continueRunnable};
     * {@code MANAGE_VIA_APP_STORE} / {@code GO_TO_PC} 打开对应引导并埋点; 其余不做处理.
     *
     * @param baseActivity 触发的 context
     * @param channel      订阅的支付渠道
     * @param srcTag       来源标志, 用于埋点
     * @param uuid         trace id, 用于埋点
     * @param continueRunnable 订阅流程入口
     */
    public static void handleRoute(Context baseActivity,
                                   RouteResult result,
                                   String channel,
                                   String srcTag,
                                   String uuid,
                                   Runnable continueRunnable) {
        boolean isActivity = (baseActivity instanceof Activity);
        // CONTINUE with a non-Activity context does nothing: it reaches the default branch, so no
        // page opens and nothing is tracked.
        if (result == RouteResult.CONTINUE && isActivity) {
            continueRunnable.run();
            return;
        }
        switch (result) {
            case MANAGE_VIA_APP_STORE:
                WorkEnvironmentSheet.openAppStoreManagement(baseActivity);
                break;
            case GO_TO_PC:
                WorkEnvironmentSheet.openPcSubscription(baseActivity);
                break;
            // CONTINUE without an Activity, and BLOCKED, return here before tracking.
            default:
                return;
        }
        // Tracking happens only after a guidance sheet has been opened.
        SubscriptionTracker.trackGuidanceShow(toAnalyticsChannel(channel), srcTag, uuid);
    }

    /** 支付渠道 → 埋点用的 channel 值. */
    public static String toAnalyticsChannel(String channel) {
        // Unknown and null channels map to "other".
        if ("APPLE_PAY".equals(channel)
                || "APPLE_CN".equals(channel)) {
            return "apple";
        }
        if ("GOOGLE_PLAY".equals(channel)) {
            return "google";
        }
        if ("STRIPE".equals(channel)) {
            return "stripe";
        }
        if ("ALIPAY_CN".equals(channel)) {
            return "alipay_cn";
        }
        if ("ACP".equals(channel)) {
            return "acp";
        }
        if ("ANDROID_ALIPAY_CN".equals(channel)) {
            return "android_alipay_cn";
        }
        return "other";
    }

    /**
     * 打开订阅页 (可为非 Activity 的 context); 经 enterprise 与路由判定后才进入订阅流程.
     */
    public static void openGoogleSubscription(Context ctx) {
        // The enterprise check comes first; in an enterprise space the cached status is never
        // read.
        if (handleEnterpriseSpace(ctx, "subscription", "")) {
            return;
        }
        MembershipInfo info = loadStatus(ctx);
        RouteResult route = resolveRoute(info, isAccioCn());
        // No trace id is available on this path, so an empty one is tracked.
        handleRoute(ctx, route, getPaymentChannel(info), "openGoogleSubscription", "",
                () -> SubscriptionPageOpener.open(ctx));
    }

    /**
     * 当前为 enterprise 空间时打开 enterprise 空间引导并埋点, 返回 {@code true}
     * (调用方不进订阅流程). 否则返回 {@code false}.
     */
    public static boolean handleEnterpriseSpace(Context ctx, String source, @Nullable String traceId) {
        // Either source is enough; the registry is still consulted when the checker is absent or
        // says no.
        if (!SubscriptionEnterpriseGate.isEnterprise()) return false;
        WorkEnvironmentSheet.openEnterpriseSpace(ctx);
        SubscriptionTracker.trackGuidanceShow("enterprise_space", source, traceId);
        return true;
    }

    /**
     * 订阅入口: enterprise 判定后按路由结果进入订阅页或打开引导.
     *
     * @param activity 触发的 Activity
     */
    public static void openSubscriptionEntry(Activity activity, @Nullable String source,
                                              @Nullable String traceId) {
        // The enterprise space takes priority over any subscription status.
        if (handleEnterpriseSpace(activity, source, traceId)) return;
        MembershipInfo info = loadStatus(activity);
        RouteResult route = resolveRoute(info, isAccioCn());
        handleRoute(activity, route, getPaymentChannel(info), source, traceId,
                () -> SubscriptionEntryHelper.show(activity, source, traceId));
    }

    /** 同 {@link #openSubscriptionEntry}, 并透传 upgradeAnnually. */
    public static void openSubscriptionEntryUpgrade(Activity activity, @Nullable String source,
                                                    @Nullable String traceId, boolean upgradeAnnually) {
        if (handleEnterpriseSpace(activity, source, traceId)) return;
        MembershipInfo info = loadStatus(activity);
        RouteResult route = resolveRoute(info, isAccioCn());
        handleRoute(activity, route, getPaymentChannel(info), source, traceId,
                () -> SubscriptionEntryHelper.showSubscriptionPage(activity, source, traceId, upgradeAnnually));
    }

    /** runtimeContext isAccioCnApp — 运行期决策. */
    public static boolean isAccioCn() {
        // Read on every call, so routing follows the current runtime context.
        return SourcingBase.getInstance().getRuntimeContext().isAccioCnApp();
    }
}
