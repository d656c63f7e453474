package android.alibaba.support.base.model;

/**
 * The extra message a chat opened from a wholesale order carries (custom info type "9").
 */
public class IMWholesaleMessage {

    public ImWholesaleMessageInfo customOrderInfo;

    public ImWholesaleMessageInfo getCustomOrderInfo() {
        return customOrderInfo;
    }
}
