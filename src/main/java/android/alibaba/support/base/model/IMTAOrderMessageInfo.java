package android.alibaba.support.base.model;

/**
 * The order a chat was opened from: its ids, whether it is being created, and a text to send.
 */
public class IMTAOrderMessageInfo {
    public String orderId;
    public String orderEncryId;
    public boolean onCreation;
    public String content;
}
