package android.alibaba.member.address.sdk.pojo;

/** The full address of a place picked from the address search. */
public class AddressSearchActualResult {
    public String address1;
    public String address2;
    public Country country;
    public RegionEntity.Region province;
    public RegionEntity.Region city;
    public String zip;

    public static class Country {
        public String code;
        public String name;
        public String phoneCode;
    }
}
