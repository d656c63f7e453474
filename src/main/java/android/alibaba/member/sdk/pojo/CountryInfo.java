package android.alibaba.member.sdk.pojo;

/** A country picked in the register country list: the fields MemberInterface.parseCountryInfo copies. */
public class CountryInfo {
    public String areaCode;
    public String checkPattern;
    public String countryCode;
    public String countryFlagBaseUrl;
    public String sortLetters;
    public String countryName;
}
