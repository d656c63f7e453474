package android.alibaba.member.sdk.pojo;

/**
 * A country or region a phone number can belong to: its code (e.g. "US") and display name.
 */
public class CountryCodeInfo {
    public String countryCode;
    public String countryName;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }
}
