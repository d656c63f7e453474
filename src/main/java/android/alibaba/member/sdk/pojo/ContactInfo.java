package android.alibaba.member.sdk.pojo;

/**
 * A member's public card: names, company, job title and country.
 */
public class ContactInfo {
    public String aliId;
    public String loginId;
    public String firstName;
    public String lastName;
    public String companyName;
    public String jobTitle;
    public String countryAbbr;
    public String portraitPath;
    public long companyId;
}
