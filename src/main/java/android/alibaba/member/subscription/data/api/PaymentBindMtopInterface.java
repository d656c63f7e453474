package android.alibaba.member.subscription.data.api;

import com.alibaba.intl.android.mtop.MtopResponseWrapper;

/** The server call that binds a store purchase token to the member's subscription. */
public interface PaymentBindMtopInterface {
    /** Synchronous; answers the raw response (null when there is none). */
    MtopResponseWrapper subscribeWithToken(String provider, String paymentMethod, String platform, String paymentToken);
}
