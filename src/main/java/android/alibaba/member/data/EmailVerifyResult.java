package android.alibaba.member.data;

/**
 * Pre-check of an email before sign-in: whether it is registered and how it may sign in.
 */
public class EmailVerifyResult {
    public boolean registered;
    public boolean hasPassword;
    public String loginType;
}
