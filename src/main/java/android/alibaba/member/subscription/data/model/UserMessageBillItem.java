package android.alibaba.member.subscription.data.model;

/** One credit bill of the usage list: what used credits, how many, what was refunded, when, with which model. */
public class UserMessageBillItem {
    public String useScene;
    public String messageId;
    public String consumedCredit;
    /** The refunded credits (the server's field name). */
    public String refoundCredit;
    public long billDate;
    public String modelName;
}
