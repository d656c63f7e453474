package android.alibaba.member.base.models;

/**
 * Who is signed in right now: access token, aliId and loginId.
 */
public class LoginInfo {
    public String accessToken;
    public String aliId;
    public String loginId;
}
