package android.alibaba.member.subscription.data.model;

/**
 * A CN pre-order: its id and the schema that opens the payment app for it.
 */
public class SubscriptionCNResult {
    public String orderId;
    public String alipayJumpSchema;
    /** The pre-order is paid through Alipay. */
    public boolean isAliPay;
}
