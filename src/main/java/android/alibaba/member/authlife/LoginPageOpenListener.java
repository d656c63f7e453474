package android.alibaba.member.authlife;

/**
 * Told when a sign-in page opens, with its url.
 */
public interface LoginPageOpenListener {
    void onLoginPageOpen(String url);
}
