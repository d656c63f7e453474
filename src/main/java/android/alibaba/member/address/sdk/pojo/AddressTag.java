package android.alibaba.member.address.sdk.pojo;

/** A tag the member can give an address (e.g. home, office): its code and shown name. */
public class AddressTag {
    public String code;
    public String name;
}
