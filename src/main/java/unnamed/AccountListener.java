package unnamed;

/**
 * Told about the account: sign-in (successful or not), sign-out, access token refresh and when
 * the stored account has been loaded. Each callback does nothing unless overridden.
 */
public abstract class AccountListener implements android.alibaba.member.authlife.AuthLifecycleListener {

    public void onAccountLogin(String aliId, String loginId, boolean isLoginSuccess) {
    }

    public void onAccountLogout(String aliId, String loginId) {
    }

    public void onRefreshAccessToken(String aliId, String loginId, String accessToken, boolean isSuccess) {
    }

    public void onPostAccountLoadFinished(boolean isSuccess) {
    }
}
