package android.alibaba.member.authlife;

/**
 * Told about the account: sign-in (successful or not), sign-out, access token refresh and when
 * the stored account has been loaded.
 */
public interface AuthLifecycleListener {
    void onAccountLogin(String aliId, String loginId, boolean isLoginSuccess);

    void onAccountLogout(String aliId, String loginId);

    void onRefreshAccessToken(String aliId, String loginId, String accessToken, boolean isSuccess);

    void onPostAccountLoadFinished(boolean isSuccess);
}
