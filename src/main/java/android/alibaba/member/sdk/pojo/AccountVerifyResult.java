package android.alibaba.member.sdk.pojo;

/**
 * Account status check: a page to open when the account needs attention.
 */
public class AccountVerifyResult {
    public String url;

    public String getUrl() {
        return url;
    }
}
