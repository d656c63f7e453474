package android.alibaba.member.address.sdk.pojo;

/**
 * One address suggestion of an address search: its main line and the line under it (either may
 * hold simple HTML such as bold marks).
 */
public class AddressSearchResult {
    public String mainText;
    public String secondaryText;
    public String placeId;
}
