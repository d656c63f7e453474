package android.alibaba.member.subscription.data.api;

/** The outcome of binding a store purchase token to the member's account. */
public interface PaymentBindCallback {
    void onSuccess(Integer status);

    void onFailure(String error);
}
