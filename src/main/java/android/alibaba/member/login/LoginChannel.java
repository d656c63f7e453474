/*
 * Enumerates the login options, each pairing a lowercase key with a label string, a light icon and
 * an optional dark icon resource. fromKey turns a key back into a channel, and getIconRes picks
 * the dark icon only where one exists. isSns marks GOOGLE, MICROSOFT and ALIBABA, and
 * toSnsPlatform passes a channel's key to SNSPlatform.getPlatform.
 */
package android.alibaba.member.login;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galnetra.android.app.R;
import com.taobao.android.sns4android.SNSPlatform;

public enum LoginChannel {

    GOOGLE("google", R.string.continue_with_google, R.drawable.ic_login_ch_google, 0),
    MICROSOFT("microsoft", R.string.continue_with_microsoft, R.drawable.ic_login_ch_microsoft, 0),
    ALIBABA("alibaba", R.string.continue_with_alibaba, R.drawable.ic_login_ch_alibaba, 0),
    MOBILE("mobile", R.string.continue_with_mobile_cn, R.drawable.ic_login_ch_mobile, R.drawable.ic_login_ch_mobile_on_dark),
    EMAIL("email", R.string.continue_with_email, R.drawable.ic_login_ch_email, R.drawable.ic_login_ch_email_on_dark);

    private final String key;

    @StringRes
    private final int textRes;

    @DrawableRes
    private final int iconRes;

    /**
     * Zero means there is no dark variant, and getIconRes then falls back to iconRes.
     */
    @DrawableRes
    private final int iconOnDarkRes;

    LoginChannel(String key, @StringRes int textRes, @DrawableRes int iconRes, @DrawableRes int iconOnDarkRes) {
        this.key = key;
        this.textRes = textRes;
        this.iconRes = iconRes;
        this.iconOnDarkRes = iconOnDarkRes;
    }

    @Nullable
    public static LoginChannel fromKey(String key) {
        // Null and unknown keys both return null; matching ignores case, so "Google" resolves to
        // GOOGLE.
        if (key == null) return null;
        for (LoginChannel channel : values()) {
            if (channel.key.equalsIgnoreCase(key)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * @param onDark whether current background is dark
     */
    @DrawableRes
    public int getIconRes(boolean onDark) {
        if (onDark && iconOnDarkRes != 0) {
            return iconOnDarkRes;
        }
        return iconRes;
    }

    public String getKey() {
        return key;
    }

    @StringRes
    public int getTextRes() {
        return textRes;
    }

    public boolean isSns() {
        return this == GOOGLE || this == MICROSOFT || this == ALIBABA;
    }

    @Nullable
    public SNSPlatform toSnsPlatform() {
        // The lookup goes by key alone, so it runs for any channel, not only those isSns accepts;
        // the result is marked nullable.
        return SNSPlatform.getPlatform(key);
    }
}
