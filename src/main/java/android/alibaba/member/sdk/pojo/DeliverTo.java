package android.alibaba.member.sdk.pojo;

/**
 * Where the member's goods go by default: country and address.
 */
public class DeliverTo {
    public String countryCode;
    public String countryName;
    public String addressId;
}
