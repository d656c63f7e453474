// Stand-in gateway (stubs.gateway): the subscription APIs. Each member's membership lives in this
// store (a member nobody set is on the active FREE plan with no credits); plans are what was
// published here. CN subscribe opens a pre-order with a payment-app schema; nothing is ever paid
// here, so the CN payment query answers unpaid. A coupon code redeems the product published for it;
// any other code is refused INVALID_COUPON_CODE. A store purchase is bound to the member (the app
// sends the store's purchase token as "provider" and the bought store product as "paymentMethod"):
// a product a published plan sells puts the member on that plan through Google Play (data "true");
// any other answers "false".
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionApis implements GatewayApi {
    public static final String CURRENT = "mtop.alibaba.intl.buyeragent.user.account.subscription.current";
    public static final String PLANS = "mtop.alibaba.intl.buyeragent.user.account.subscription.plans";
    public static final String QUERY_PAYMENT_CN = "mtop.alibaba.intl.buyeragent.user.account.subscription.cn.payment.query";
    public static final String SUBSCRIBE_CN = "mtop.alibaba.intl.buyeragent.user.account.subscription.cn.subscribe";
    /** The coupon lookup; the name is this build's own. */
    public static final String PROMOTION = "mtop.alibaba.intl.buyeragent.user.account.subscription.promotion.query";
    /** Binds a store purchase; the name is this build's own. */
    public static final String BIND = "mtop.alibaba.intl.buyeragent.user.account.subscription.bind";

    private final Map<String, JSONObject> membershipByUser = new ConcurrentHashMap<>();
    private final JSONArray plans = new JSONArray();
    private final Map<String, String> planByOrder = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> promotionByCoupon = new ConcurrentHashMap<>();

    static void registerAll(GatewayServer gateway) {
        SubscriptionApis apis = new SubscriptionApis();
        for (String name : new String[]{CURRENT, PLANS, QUERY_PAYMENT_CN, SUBSCRIBE_CN, PROMOTION, BIND}) {
            gateway.register(name, apis);
        }
    }

    /** Puts a member on a plan with credits. */
    public void setMembership(String userId, String planName, String planType, int creditTotal, int creditRemaining) {
        JSONObject subscription = new JSONObject();
        subscription.put("planName", planName);
        subscription.put("planType", planType);
        subscription.put("status", "active");
        JSONObject membership = new JSONObject();
        membership.put("subscription", subscription);
        membership.put("creditTotal", creditTotal);
        membership.put("creditRemaining", creditRemaining);
        membershipByUser.put(userId, membership);
    }

    public synchronized void publishPlan(String planId, String planName, String planType, String cycle, String priceStr) {
        JSONObject plan = new JSONObject();
        plan.put("planId", planId);
        plan.put("planName", planName);
        plan.put("planType", planType);
        plan.put("cycle", cycle);
        plan.put("priceStr", priceStr);
        plan.put("productId", planId);
        // A plan the member doesn't have is a new purchase (the value is this build's own).
        plan.put("actionType", "NEW");
        // What the paywall cards show: the currency line, the buy button's words and the features.
        plan.put("currencyStr", "MONTHLY".equals(cycle) ? "USD / month" : "USD / year");
        plan.put("buttonText", "Get " + planName);
        plan.put("features", JSONArray.parseArray("[{\"key\":\"credits\",\"level\":1,\"labels\":[{\"label\":\"Credits\"},"
                + "{\"label\":\"500 / month\"}]},{\"key\":\"deep_search\",\"level\":1,\"labels\":[{\"label\":\"Deep search\"}]}]"));
        plans.add(plan);
    }

    /** A coupon code that redeems the given store product ("UPGRADE" or "NEW" purchase). */
    public void publishCoupon(String couponCode, String productId, String actionType) {
        JSONObject promotion = new JSONObject();
        promotion.put("promotionInfo", productId);
        promotion.put("actionType", actionType);
        promotionByCoupon.put(couponCode, promotion);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        switch (call.api) {
            case CURRENT: {
                JSONObject membership = membershipByUser.get(userId);
                if (membership == null) {
                    JSONObject subscription = new JSONObject();
                    subscription.put("planName", "FREE");
                    subscription.put("planType", "FREE");
                    subscription.put("status", "active");
                    membership = new JSONObject();
                    membership.put("subscription", subscription);
                }
                return membership;
            }
            case PLANS: {
                JSONObject data = new JSONObject();
                synchronized (this) {
                    data.put("plans", new JSONArray(new java.util.ArrayList<Object>(plans)));
                }
                return data;
            }
            case SUBSCRIBE_CN: {
                String planId = call.requireParam("subscriptionPlanId");
                String orderId = UUID.randomUUID().toString().replace("-", "");
                planByOrder.put(orderId, planId);
                JSONObject data = new JSONObject();
                data.put("orderId", orderId);
                data.put("alipayJumpSchema", "alipays://platformapi/startapp?orderId=" + orderId);
                data.put("isAliPay", true);
                return data;
            }
            case PROMOTION: {
                JSONObject promotion = promotionByCoupon.get(call.requireParam("couponCode"));
                if (promotion == null) {
                    throw new GatewayError("INVALID_COUPON_CODE", "coupon code not valid");
                }
                return promotion;
            }
            case BIND: {
                call.requireParam("provider");
                String product = call.requireParam("paymentMethod");
                JSONObject bought = null;
                synchronized (this) {
                    for (Object each : plans) {
                        JSONObject plan = (JSONObject) each;
                        if (product.equals(plan.getString("productId").split("#")[0])) {
                            bought = plan;
                            break;
                        }
                    }
                }
                if (bought != null) {
                    JSONObject kept = membershipByUser.computeIfAbsent(userId, k -> new JSONObject());
                    JSONObject subscription = new JSONObject();
                    subscription.put("planName", bought.getString("planName"));
                    subscription.put("planType", bought.getString("planType"));
                    subscription.put("status", "active");
                    subscription.put("paymentChannel", "GOOGLE_PLAY");
                    kept.put("subscription", subscription);
                }
                JSONObject data = new JSONObject();
                data.put("data", String.valueOf(bought != null));
                return data;
            }
            default: {
                JSONObject data = new JSONObject();
                data.put("paid", false);
                return data;
            }
        }
    }
}
