package android.alibaba.member.sdk.pojo;

/**
 * The session a login hands over: session id, user id (aliId), nick (loginId) and email.
 */
public class LoginSession {
    public String sid;
    public String userId;
    public String aliId;
    public String nick;
    public String email;
    public String authProcessType;
    public String oneTimeToken;
    /** The auto-login token the login answered with. */
    public String loginToken;
}
