package android.alibaba.member.sdk.pojo;

/**
 * The signed-in member's account, as the account-info API answers it, plus the session fields
 * the member module fills in after login.
 */
public class AccountInfo {
    public String aliId;
    public boolean isAdmin;
    public String allAccountParam;
    public boolean hasCertificated;
    public String memberId;
    /** The virtual account id (0 when the account info did not carry one). */
    public long vaccountId;
    public String loginId;
    public String email;
    public String accessToken;
    public String firstName;
    public String lastName;
    public String gender;
    public String address;
    public String zip;
    public String country;
    public String countryFullName;
    public String phoneCountry;
    public String phoneArea;
    public String phoneNum;
    public String faxCountry;
    public String faxArea;
    public String faxNum;
    public String mobileNO;
    public String portraitPath;
    public String originalPortraitPath;
    public String serverLocation;
    public String department;
    public String jobTitle;
    public String altEmail;
    public String companyName;
    public String serviceType;
    public String personStatus;
    public String businessTypes;
    public String joiningYears;
    public boolean isVMAccount;
    public boolean isGoldSupplier;
    public boolean hasTAService;
    public boolean haveQuotePrivilege;
    public boolean emailUnverified;
    public boolean companyIncompleted;
}
