/*
 * Builds a login-required POST request to the subscription-bind gateway API at version 1.0, adds
 * the four non-null token fields as parameters and sends it synchronously. The caller gets the raw
 * response wrapper, or null when the client throws.
 */
package unnamed;

import android.alibaba.member.subscription.data.api.PaymentBindMtopInterface;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/**
 * Binds a purchase token through the gateway (the API name is this build's own: the tree names none).
 * Asked off the main thread by {@link PaymentBindHelper}.
 */
public final class PaymentBindMtopInterfaceImpl implements PaymentBindMtopInterface {

    public static final String API_SUBSCRIBE_WITH_TOKEN = "mtop.alibaba.intl.buyeragent.user.account.subscription.bind";

    @Override
    public MtopResponseWrapper subscribeWithToken(String provider, String paymentMethod, String platform, String paymentToken) {
        // Fields passed as null are left out of the request rather than sent empty.
        MtopRequestWrapper request = MtopRequestWrapper.build(API_SUBSCRIBE_WITH_TOKEN, "1.0", "POST");
        addParam(request, "provider", provider);
        addParam(request, "paymentMethod", paymentMethod);
        addParam(request, "platform", platform);
        addParam(request, "paymentToken", paymentToken);
        request.setNeedLogin(true);
        try {
            return MtopClient.syncRequest(request);
        } catch (MtopException e) {
            DplLogger.logError("PaymentBind", "subscribeWithToken failed: " + e.getMessage());
            return null;
        }
    }

    private static void addParam(MtopRequestWrapper request, String key, String value) {
        if (value != null) {
            request.addRequestParameters(key, value);
        }
    }
}
