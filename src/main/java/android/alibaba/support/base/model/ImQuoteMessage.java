package android.alibaba.support.base.model;

/**
 * The extra message a chat opened from a quotation carries (the chat's extMsg, custom info type
 * "0"): the quotation it is about.
 */
public class ImQuoteMessage {

    public IMQuoteMessageInfo customRfqInfo;

    public IMQuoteMessageInfo getCustomRfqInfo() {
        return customRfqInfo;
    }

    public void setCustomRfqInfo(IMQuoteMessageInfo customRfqInfo) {
        this.customRfqInfo = customRfqInfo;
    }
}
