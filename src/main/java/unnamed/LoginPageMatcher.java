package unnamed;

import android.alibaba.support.hybird.service.FreeLoginService;

/**
 * Whether a URL is one of the web login pages (FreeLoginService's list).
 */
public class LoginPageMatcher {
    public static boolean matches(String url) {
        return FreeLoginService.isLoginPageUrl(url);
    }
}
