package android.alibaba.member.address.sdk.pojo;

/**
 * A zip code and the province and city it lies in.
 */
public class RegionEntity {
    public String zip;
    public Region province;
    public Region city;

    /** A division of a country: its code and name. */
    public static class Region {
        public String code;
        public String name;
    }
}
