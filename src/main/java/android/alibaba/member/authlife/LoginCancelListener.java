package android.alibaba.member.authlife;

/**
 * Told when the user leaves the sign-in page without signing in.
 */
public interface LoginCancelListener {
    void onLoginCancel();
}
