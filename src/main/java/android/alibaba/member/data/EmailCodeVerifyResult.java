package android.alibaba.member.data;

/**
 * Result of checking an email verification code.
 */
public class EmailCodeVerifyResult {
    public int responseCode;
    public String responseMsg;
    public String token;
}
