package unnamed;

import android.alibaba.member.login.LoginChannel;
import android.content.Context;
import android.text.TextUtils;

import com.ali.user.mobile.utils.SharedPreferencesUtil;

import java.util.Locale;

/**
 * The way the device's last sign-in was made, as the login SDK recorded it ("login_type" of the
 * kept session): its platform, and the login channel it belongs to.
 */
public final class LoginHistoryHelper {
    private static final String KEY_LOGIN_TYPE = "login_type";

    private LoginHistoryHelper() {
    }

    /** The last sign-in's type, e.g. "google", "manual" (password), "sms"; "" when none. */
    public static String getLastLoginPlatform(Context context) {
        Object type = context == null ? null : SharedPreferencesUtil.getData(context, KEY_LOGIN_TYPE, "");
        return type == null ? "" : String.valueOf(type);
    }

    /** The channel of the last sign-in, or null when none is recorded or it fits none. */
    public static LoginChannel getLoginRecord(Context context) {
        String type = getLastLoginPlatform(context).toLowerCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        for (LoginChannel channel : LoginChannel.values()) {
            if (type.contains(channel.getKey())) {
                return channel;
            }
        }
        if (isMobile(type)) {
            return LoginChannel.MOBILE;
        }
        if (isPassword(type) || isEmailCode(type)) {
            return LoginChannel.EMAIL;
        }
        return null;
    }

    public static boolean isLastLoginByPwd(Context context) {
        return isPassword(getLastLoginPlatform(context).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isLastLoginByEmailCaptcha(Context context) {
        return isEmailCode(getLastLoginPlatform(context).toLowerCase(Locale.ENGLISH));
    }

    public static boolean isLastLoginByMobileCaptcha(Context context) {
        return isMobile(getLastLoginPlatform(context).toLowerCase(Locale.ENGLISH));
    }

    private static boolean isPassword(String type) {
        return type.equals("manual") || type.contains("pwd") || type.contains("password");
    }

    private static boolean isEmailCode(String type) {
        return type.contains("email");
    }

    private static boolean isMobile(String type) {
        return type.equals("sms") || type.contains("sim") || type.contains("mobile");
    }
}
