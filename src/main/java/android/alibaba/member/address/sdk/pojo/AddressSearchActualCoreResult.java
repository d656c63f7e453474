package android.alibaba.member.address.sdk.pojo;

/** A picked place's address as flat fields, the way the address form fills itself. */
public class AddressSearchActualCoreResult {
    public String address1;
    public String address2;
    public String countryCode;
    public String countryName;
    public String phoneCode;
    public String provinceCode;
    public String provinceName;
    public String cityCode;
    public String cityName;
    public String zip;
}
