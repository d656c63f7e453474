package android.alibaba.support.base.model;

/**
 * The extra message a chat opened from a trade-assurance order carries (custom info type "1").
 */
public class IMTAOrderMessage {

    public IMTAOrderMessageInfo customOrderInfo;

    public IMTAOrderMessageInfo getCustomOrderInfo() {
        return customOrderInfo;
    }
}
