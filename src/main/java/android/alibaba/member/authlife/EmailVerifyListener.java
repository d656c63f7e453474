package android.alibaba.member.authlife;

/**
 * Told how an email verification ended.
 */
public interface EmailVerifyListener {
    void onVerifySuccess();

    void onVerifyFailed(String reason);

    void onVerifyCanceled();
}
