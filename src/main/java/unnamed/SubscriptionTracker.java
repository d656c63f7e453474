/*
 * Static helpers that report subscription and billing steps as analytics events on the
 * Page_subscription page. Each track method first writes a DplLogger line, then sends a click,
 * exposure or custom event through the BusinessTrackInterface singleton. The property map is built
 * from createTrackMap, which seeds trackBiz with pricing_debug_track; trackGetPlans is the one
 * exception and puts that pair by hand. Every event carries traceId, and the from argument, where
 * a method takes one, goes under region. buildErrorMessage only formats text and sends nothing.
 */
package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.UTPageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.text.TextUtils;

import java.util.HashMap;

public final class SubscriptionTracker {
    public static final String TAG = "SubscriptionTrack";
    public static final String PAGE_NAME = "Page_subscription";
    public static final String RESULT_FAIL = "fail";
    public static final String RESULT_CANCEL = "cancel";
    public static final String RESULT_SUCCESS = "success";
    public static final String TRACK_BIZ = "pricing_debug_track";

    // Builds "code:<code>___message:<message>", leaving out the parts that are absent.
    public static String buildErrorMessage(Integer num, String str) {
        StringBuilder sb = new StringBuilder();
        if (num != null) {
            sb.append("code:").append(num);
        }
        if (!TextUtils.isEmpty(str)) {
            sb.append("___").append("message:").append(str);
        }
        // Example: (404, "x") gives code:404___message:x. (404, null) gives code:404, and (null,
        // "x") gives ___message:x with the separator still leading. Null plus an empty message
        // gives the empty string.
        return sb.length() == 0 ? "" : sb.toString();
    }

    /**
     * Builds a fresh map on every call, so the fields chained onto one event never carry into
     * another.
     */
    public static TrackMap createTrackMap() {
        return new TrackMap("trackBiz", TRACK_BIZ);
    }

    /**
     * Unlike most events, result holds the numeric responseCode as passed rather than a success or
     * fail string. debugMessage is sent under error.
     */
    public static void trackAckPurchase(int responseCode, String debugMessage, String from, String orderId, String traceId) {
        DplLogger.logVerbose(TAG, "trackAckPurchase: code=" + responseCode + ", msg=" + debugMessage + ", from=" + from + ", orderId=" + orderId + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        BusinessTrackInterface.getInstance().onCustomEvent(uTPageTrackInfo, ":::accio_pricing.ack_purchase",
                createTrackMap().addMap("result", responseCode).addMap("nodeName", "确认消费").addMap("orderId", orderId).addMap("error", debugMessage).addMap("traceId", traceId).addMap("region", from));
    }

    /**
     * enabled is sent as the text true or false through String.valueOf. source and from stay
     * separate fields, with from stored under region.
     */
    public static void trackAutoReconnectConfig(boolean enabled, String source, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackAutoReconnectConfig: enabled=" + enabled + ", source=" + source + ", from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onCustomEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.auto_reconnect_config",
                        createTrackMap().addMap("nodeName", "自动重连配置").addMap("enabled", String.valueOf(enabled)).addMap("source", source).addMap("region", from).addMap("traceId", traceId));
    }

    /**
     * result is fixed to fail and billingResult goes under errorType. This is the only method here
     * that logs at debug level; all the others log at verbose.
     */
    public static void trackBillingError(String billingResult, String productID, String message, String from, String traceId) {
        DplLogger.logDebug(TAG, "trackBillingError: errorType=" + billingResult + ", productId=" + productID + ", error=" + message + ", from=" + from + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        BusinessTrackInterface.getInstance()
                .onCustomEvent(uTPageTrackInfo, ":::accio_pricing.billing_error", createTrackMap().addMap("result", RESULT_FAIL).addMap("nodeName", "计费错误")
                        .addMap("errorType", billingResult).addMap("productId", productID).addMap("error", message)
                        .addMap("region", from).addMap("traceId", traceId));
    }

    /**
     * result is fixed to retry, and retryAttempt is turned into text, so attempt 2 is sent as "2".
     */
    public static void trackBillingRetry(String retryType, int retryAttempt, String reason, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackBillingRetry: retryType=" + retryType + ", retryAttempt=" + retryAttempt + ", reason=" + reason + ", from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onCustomEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.billing_retry", createTrackMap()
                        .addMap("result", "retry").addMap("nodeName", "计费重试").addMap("retryType", retryType)
                        .addMap("retryAttempt", String.valueOf(retryAttempt)).addMap("reason", reason).addMap("region", from)
                        .addMap("traceId", traceId));
    }

    /**
     * isSuccess becomes success or fail. costTime is sent as decimal text, so 1500 becomes "1500".
     */
    public static void trackBind(boolean isSuccess, String error, long costTime, String from, String orderId, String traceId) {
        DplLogger.logVerbose(TAG, "trackBind: isSuccess=" + isSuccess + ", error=" + error + ", costTime=" + costTime + ", from=" + from + ", orderId=" + orderId + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        String str2 = isSuccess ? RESULT_SUCCESS : RESULT_FAIL;
        BusinessTrackInterface.getInstance().onCustomEvent(uTPageTrackInfo, ":::accio_pricing.bind", createTrackMap().addMap("result", str2).addMap("nodeName", "绑定订阅").addMap("orderId", orderId).addMap("costTime", String.valueOf(costTime)).addMap("error", error).addMap("traceId", traceId).addMap("region", from));
    }

    /**
     * isLogin is not a parameter; it is read from MemberInterface when the click is tracked,
     * giving "1" when logged in and "0" otherwise.
     */
    public static void trackClickCoupon(String homePlanType, String productID, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackClickCoupon: currentPlan=" + homePlanType + ", productId=" + productID + ", from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onClickEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.redeem_clk", createTrackMap().addMap("nodeName", "优惠券点击购买")
                        .addMap("productId", productID).addMap("currentPlan", homePlanType)
                        .addMap("isLogin", MemberInterface.getInstance().isLoggedIn() ? "1" : "0").addMap("region", from)
                        .addMap("traceId", traceId));
    }

    /**
     * Parameters land under other keys. status goes as planType and businessType as cycle. The
     * boolean price goes as selectPlanIsNull and the boolean selectPlanIsNull as
     * resultListenerIsNull, each sent as true or false. The log line uses the same labels.
     */
    public static void trackClickSubscription(String homePlanType, String status, String businessType, String traceId, String from, boolean price, boolean selectPlanIsNull) {
        DplLogger.logVerbose(TAG, "trackClickSubscription: currentPlanType=" + homePlanType + ", planType=" + status + ", cycle=" + businessType + ", from=" + from + ", selectPlanIsNull=" + price + ", resultListenerIsNull=" + selectPlanIsNull + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        BusinessTrackInterface.getInstance().onClickEvent(uTPageTrackInfo, ":::accio_pricing.upgrade_pkg_clk", createTrackMap().addMap("currentPlanType", homePlanType).addMap("nodeName", "点击购买套餐").addMap("planType", status).addMap("selectPlanIsNull", String.valueOf(price)).addMap("resultListenerIsNull", String.valueOf(selectPlanIsNull)).addMap("traceId", traceId).addMap("region", from).addMap("cycle", businessType));
    }

    /**
     * Click event with no region; businessType is sent under cycle.
     */
    public static void trackContactUs(String businessType, String traceId) {
        DplLogger.logVerbose(TAG, "trackContactUs: cycle=" + businessType + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onClickEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.contact_us", createTrackMap()
                        .addMap("nodeName", "ContactUs").addMap("traceId", traceId).addMap("cycle", businessType));
    }

    /**
     * Exposure events pass "1" as the third trackExposure argument. This one carries only nodeName
     * and traceId, with the same node label as trackCouponExp but a different event name.
     */
    public static void trackCouponDialogExp(String traceId) {
        DplLogger.logVerbose(TAG, "trackCouponDialogExp: traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .trackExposure(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.coupon_dialog_exp", "1",
                        createTrackMap().addMap("nodeName", "优惠券页面曝光").addMap("traceId", traceId));
    }

    /**
     * Same node label as trackCouponDialogExp, but sent as coupon_page_exp and with region added.
     */
    public static void trackCouponExp(String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackCouponExp: from=" + from + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        BusinessTrackInterface.getInstance().trackExposure(uTPageTrackInfo, ":::accio_pricing.coupon_page_exp", "1", createTrackMap().addMap("region", from).addMap("nodeName", "优惠券页面曝光").addMap("traceId", traceId));
    }

    /**
     * Click event with no region; businessType goes under cycle next to planType.
     */
    public static void trackCycleSwitch(String planType, String businessType, String traceId) {
        DplLogger.logVerbose(TAG, "trackCycleSwitch: planType=" + planType + ", cycle=" + businessType + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onClickEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.billing_cycle_switch", createTrackMap()
                        .addMap("nodeName", "切换周期").addMap("planType", planType).addMap("traceId", traceId)
                        .addMap("cycle", businessType));
    }

    /**
     * Builds a plain HashMap instead of a TrackMap and passes it to onCustomEvent. isCacheHit goes
     * under fromCache, and requestSuccess becomes success or fail.
     */
    public static void trackGetPlans(boolean isCacheHit, boolean requestSuccess, long costTime, String debugMessage, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackGetPlans: fromCache=" + isCacheHit + ", isSuccess=" + requestSuccess + ", costTime=" + costTime + ", error=" + debugMessage + ", from=" + from + ", traceId=" + traceId);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("nodeName", "获取订阅套餐");
        String str = requestSuccess ? RESULT_SUCCESS : RESULT_FAIL;
        hashMap.put("result", str);
        hashMap.put("fromCache", String.valueOf(isCacheHit));
        hashMap.put("costTime", String.valueOf(costTime));
        hashMap.put("error", debugMessage);
        hashMap.put("region", from);
        hashMap.put("traceId", traceId);
        // Put by hand because createTrackMap is not used here; the literal matches TRACK_BIZ.
        hashMap.put("trackBiz", "pricing_debug_track");
        BusinessTrackInterface.getInstance().onCustomEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.get_pkg_info", hashMap);
    }

    /**
     * guidanceType is sent under the key type, with "1" as the exposure argument.
     */
    public static void trackGuidanceShow(String guidanceType, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackGuidanceShow: type=" + guidanceType + ", from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .trackExposure(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.guidance_show", "1", createTrackMap()
                        .addMap("type", guidanceType).addMap("nodeName", "展示引导").addMap("traceId", traceId)
                        .addMap("region", from));
    }

    /**
     * result is the caller's res string as given, not derived from a boolean as in trackBind.
     * billingTime is sent under costTime and message under error.
     */
    public static void trackLaunchBilling(String res, String productID, String orderID, String message, long billingTime, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackLaunchBilling: result=" + res + ", productId=" + productID + ", orderId=" + orderID + ", error=" + message + ", costTime=" + billingTime + ", from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onCustomEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.launch_billing_flow", createTrackMap()
                        .addMap("result", res).addMap("nodeName", "启动购买流程").addMap("productId", productID)
                        .addMap("orderId", orderID).addMap("costTime", String.valueOf(billingTime))
                        .addMap("error", message).addMap("traceId", traceId).addMap("region", from));
    }

    /**
     * Custom event with no result field; productID and orderID are sent under productId and
     * orderId.
     */
    public static void trackPaymentRetry(String productID, String orderID, String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackPaymentRetry: productId=" + productID + ", orderId=" + orderID + ", from=" + from + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        BusinessTrackInterface.getInstance().onCustomEvent(uTPageTrackInfo, ":::accio_pricing.payment_retry", createTrackMap().addMap("nodeName", "支付重试").addMap("productId", productID).addMap("orderId", orderID).addMap("region", from).addMap("traceId", traceId));
    }

    /**
     * Exposure with "1" as the third argument, carrying only region, the node label and traceId.
     */
    public static void trackPaywallExpose(String from, String traceId) {
        DplLogger.logVerbose(TAG, "trackPaywallExpose: from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .trackExposure(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.upgrade_modal_exp", "1", createTrackMap()
                        .addMap("region", from).addMap("nodeName", "订阅弹窗").addMap("traceId", traceId));
    }

    /**
     * errorCode is sent as decimal text under isSupport, and the log line labels it isSupport too.
     * isSuccess becomes success or fail.
     */
    public static void trackQueryProduct(boolean isSuccess, String productID, String error, long costTime, String from, int errorCode, String traceId) {
        DplLogger.logVerbose(TAG, "trackQueryProduct: isSuccess=" + isSuccess + ", productId=" + productID + ", error=" + error + ", costTime=" + costTime + ", from=" + from + ", isSupport=" + errorCode + ", traceId=" + traceId);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        String str2 = isSuccess ? RESULT_SUCCESS : RESULT_FAIL;
        BusinessTrackInterface.getInstance().onCustomEvent(uTPageTrackInfo, ":::accio_pricing.billing_query_details", createTrackMap().addMap("result", str2).addMap("nodeName", "查询商品详情").addMap("productId", productID).addMap("costTime", String.valueOf(costTime)).addMap("error", error).addMap("isSupport", String.valueOf(errorCode)).addMap("region", from).addMap("traceId", traceId));
    }

    /**
     * traceId comes first in this signature. There is no region field, and reason is sent under
     * error.
     */
    public static void trackQueryPromotion(String traceId, boolean isSuccess, String reason, long costTime) {
        DplLogger.logVerbose(TAG, "trackQueryPromotion: traceId=" + traceId + ", isSuccess=" + isSuccess + ", error=" + reason + ", costTime=" + costTime);
        UTPageTrackInfo uTPageTrackInfo = new UTPageTrackInfo(PAGE_NAME);
        String str2 = isSuccess ? RESULT_SUCCESS : RESULT_FAIL;
        BusinessTrackInterface.getInstance().onCustomEvent(uTPageTrackInfo, ":::accio_pricing.query_promotion", createTrackMap().addMap("result", str2).addMap("nodeName", "查询折扣码").addMap("traceId", traceId).addMap("costTime", String.valueOf(costTime)).addMap("error", reason));
    }

    /**
     * Sent as a click event through onClickEvent. planType goes under product and reason under
     * error.
     */
    public static void trackSubscriptionFailed(String reason, String planType, String traceId, String from) {
        DplLogger.logVerbose(TAG, "trackSubscriptionFailed: error=" + reason + ", product=" + planType + ", from=" + from + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onClickEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.subscription_failed", createTrackMap()
                        .addMap("nodeName", "订阅失败").addMap("product", planType).addMap("traceId", traceId)
                        .addMap("region", from).addMap("error", reason));
    }

    /**
     * Same fields and key mapping as trackCycleSwitch, under the event name plan_tab_switch.
     */
    public static void trackTabSwitch(String planType, String businessType, String traceId) {
        DplLogger.logVerbose(TAG, "trackTabSwitch: planType=" + planType + ", cycle=" + businessType + ", traceId=" + traceId);
        BusinessTrackInterface.getInstance()
                .onClickEvent(new UTPageTrackInfo(PAGE_NAME), ":::accio_pricing.plan_tab_switch", createTrackMap()
                        .addMap("planType", planType).addMap("nodeName", "切换tab").addMap("traceId", traceId)
                        .addMap("cycle", businessType));
    }
}
