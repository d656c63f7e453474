/*
 * Each public method hands run() a job that invokes call() with its API name, answer type and
 * name/value pairs. run executes the job on a network worker through TaskFactory, passing a
 * returned value to onSuccess and any thrown exception to onFailure. call builds a version 1.0
 * POST request that needs login and blocks on MtopClient.syncRequest, so it belongs only inside
 * such a job.
 */
package android.alibaba.member.subscription.data.api;

import android.alibaba.member.subscription.data.model.PlansPayload;
import android.alibaba.member.subscription.data.model.SubscriptionCNResult;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;

import java.util.concurrent.Callable;

import unnamed.MembershipInfo;

/**
 * Asks the subscription APIs of the gateway, off the main thread; answers arrive on the main
 * thread, failures as their message.
 */
public class SubscriptionApiImpl implements SubscriptionApi {

    public static final String API_CURRENT = "mtop.alibaba.intl.buyeragent.user.account.subscription.current";
    public static final String API_PLANS = "mtop.alibaba.intl.buyeragent.user.account.subscription.plans";
    public static final String API_QUERY_PAYMENT_CN = "mtop.alibaba.intl.buyeragent.user.account.subscription.cn.payment.query";
    public static final String API_SUBSCRIBE_CN = "mtop.alibaba.intl.buyeragent.user.account.subscription.cn.subscribe";

    private static <T> T call(String api, Class<T> type, Object... params) throws MtopException {
        MtopRequestWrapper request = MtopRequestWrapper.build(api, "1.0", "POST");
        // params alternate name and value. A pair whose value is null is left out, and an odd
        // trailing element is ignored because the loop needs i + 1 in range. Example: ("a", "1",
        // "b", null, "c") sends only a=1. Names must be Strings, or the cast throws.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                request.addRequestParameters((String) params[i], params[i + 1]);
            }
        }
        request.setNeedLogin(true);
        request.appendDefaultParams = false;
        return MtopClient.syncRequest(request, type);
    }

    /**
     * A null exception message reaches onFailure as the text "null" through String.valueOf.
     */
    private static <T> void run(Callable<T> job, Callback<T> callback) {
        TaskFactory.forJob(job)
                .success(callback::onSuccess)
                .error(e -> callback.onFailure(String.valueOf(e.getMessage())))
                .fireNetworkAsync();
    }

    @Override
    public void getCurrent(String teamId, Callback<MembershipInfo> callback) {
        run(() -> call(API_CURRENT, MembershipInfo.class, "teamId", teamId), callback);
    }

    @Override
    public void getPlans(String countryCode, Callback<PlansPayload> callback) {
        run(() -> call(API_PLANS, PlansPayload.class, "countryCode", countryCode), callback);
    }

    @Override
    public void queryPaymentCN(String paymentServiceName, Callback<Boolean> callback) {
        run(() -> {
            com.alibaba.fastjson.JSONObject answer = call(API_QUERY_PAYMENT_CN, com.alibaba.fastjson.JSONObject.class,
                    "paymentServiceName", paymentServiceName);
            // A null answer, or one without a true "paid" flag, gives false rather than a failure.
            return answer != null && answer.getBooleanValue("paid");
        }, callback);
    }

    @Override
    public void subscribeCN(String subscriptionPlanId, String languageCode, String paymentChannel,
                            Callback<SubscriptionCNResult> callback) {
        run(() -> call(API_SUBSCRIBE_CN, SubscriptionCNResult.class, "subscriptionPlanId", subscriptionPlanId,
                "languageCode", languageCode, "paymentChannel", paymentChannel), callback);
    }
}
