package android.alibaba.support.base.model;

/**
 * The wholesale order a chat was opened from: its ids.
 */
public class ImWholesaleMessageInfo {
    public String orderId;
    public String orderEncryId;
}
