package android.alibaba.member.sdk.pojo;

/**
 * The buyer profile behind the account.
 */
public class BuyerInfoPojo {
    public String aliId;
    public String loginId;
    public String companyName;
    public String country;
}
