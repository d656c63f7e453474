package android.alibaba.member.sdk.pojo;

/**
 * What a registration hands back: the page to open next.
 */
public class RegisterUserInfo {
    public String nextGoToUrl;
}
